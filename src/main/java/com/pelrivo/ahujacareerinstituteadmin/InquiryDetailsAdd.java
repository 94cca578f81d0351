/*
 * Shows a form for adding or editing a student inquiry, checks its fields and posts it to the
 * server. On create, the activity waits for an active network, then init starts GetClassList to
 * load the class spinner in the background, fills the fields from an "inquiryData" extra when one
 * is passed, and wires the input filters, watchers and date picker. The save menu item runs a
 * fixed chain of checks and, only if all pass, starts SaveInquiryDetails, which builds a JSON body
 * from the current view values and closes the screen when the server reports a true status. Both
 * tasks read the base URL, branch and user from the "CCPreferences" shared preferences and sign
 * each request with headers from WsseToken.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivo.ahujacareerinstituteadmin.views.MobileNumberView;
import com.pelrivo.ahujacareerinstituteadmin.views.ParentsNumber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryDetailsAdd extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText firstName, middleName, lastName, parentsName, studentNumber, parentsEmail;
    private EditText discussedWith, inquiryDetails, studentEmail;
    private Spinner classSpinner;
    private TextView followUpDate;

    private MobileNumberView mobileNumberView;

    private EditText address, remarks;
    private DateSet dateSet;
    /**
     * classId and className are parallel lists filled by GetClassList. Position 0 holds the
     * placeholder, and each later position pairs a server id with its name, so an index into one
     * list is valid in the other.
     */
    private ArrayList<String> classId;
    private ArrayList<String> className;
    /**
     * Positional copy of an existing inquiry passed in the intent. Index 0 is the inquiry id and
     * later indexes map to form fields in init. It stays empty for a new inquiry.
     */
    private ArrayList<String> inquiryData = new ArrayList<>();
    /**
     * Sent as "Id" in the save body. It stays empty for a new inquiry and takes the passed id when
     * editing, so the same request serves both cases.
     */
    private String inquiryId = "";

    /**
     * Today's date parts, captured once in onCreate. They build currentDate and are the date the
     * follow-up picker opens on.
     */
    private int day, month, year;
    private Calendar calendar;
    /**
     * Shared parser for the follow-up text and today's date. Both strings must be a day, a full
     * month name and a four-digit year joined by hyphens, or parse throws.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMMM-yyyy");
    /**
     * selectedDate is parsed from the follow-up field on every save tap. currentDate is today with
     * no time part and is set once in init.
     */
    private Date selectedDate;
    private Date currentDate;

    /**
     * selectedId is the server id of the chosen class and is sent as "class". selectedPosition is
     * that class's index in the parallel lists. Both stay 0 until the spinner reports a selection.
     */
    private int selectedId, selectedPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inquiry_details_add);

        // DateSet must exist before init runs, because init and the picker both use it to convert
        // year-month-day strings.
        dateSet = new DateSet();
        toolbar = findViewById(R.id.inquiry_details_add_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Inquiry");

        mobileNumberView = findViewById(R.id.inquiry_details_add_parentsMobileNumber);
        // With no extras this is a new inquiry, so the number view is given null. The editing path
        // fills the view later, in init.
        if (getIntent().getExtras() == null) {
            mobileNumberView.setParentsNumber(null);
        }

        firstName = findViewById(R.id.inquiry_details_add_firstName);
        middleName = findViewById(R.id.inquiry_details_add_middleName);
        lastName = findViewById(R.id.inquiry_details_add_lastName);
        parentsName = findViewById(R.id.inquiry_details_add_parentsName);
        studentNumber = findViewById(R.id.inquiry_details_add_studentNumber);
        studentEmail = findViewById(R.id.inquiry_details_add_studentEmail);
        parentsEmail = findViewById(R.id.inquiry_details_add_parentsEmail);
        address = findViewById(R.id.inquiry_details_add_address);
        discussedWith = findViewById(R.id.inquiry_details_add_discussedWith);
        inquiryDetails = findViewById(R.id.inquiry_details_add_inquiryDetails);
        remarks = findViewById(R.id.inquiry_details_add_remarks);
        followUpDate = findViewById(R.id.inquiry_details_add_followupDate);
        classSpinner = findViewById(R.id.inquiry_details_add_class);

        // Calendar months are zero-based, so every string built from month below adds one.
        calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        // All network work and all listener wiring wait until a connection is found. Until then
        // the form is shown but not wired.
        checkConnection();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs init only when some active network exists. Otherwise it shows a dialog whose Retry
     * button calls this method again, and each retry that still finds no network shows a fresh
     * dialog.
     */
    private void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            init();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });
            builder.show();
        }
    }

    private void init() {
        // The class list loads asynchronously, so the spinner has no items until GetClassList
        // finishes. The rest of init runs at once.
        new GetClassList().execute();

        try {
            // Builds an unpadded year-month-day string and has DateSet convert it to the display
            // form, then parses that. The result is today at midnight, so on save a follow-up set
            // to today is not "before" it and passes.
            String date = year + "-" + (month + 1) + "-" + day;
            String currentDateToString = dateSet.DateToToFormatymdTodmy(date, 0);
            currentDate = simpleDateFormat.parse(currentDateToString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getIntent().getExtras() != null) {
            // Fields are read by position. Indexes 0 to 8 and 10 to 14 are used here; index 9, the
            // class id, is selected by GetClassList once the spinner has its classes.
            inquiryData = getIntent().getExtras().getStringArrayList("inquiryData");
            inquiryId = inquiryData.get(0);
            firstName.setText(inquiryData.get(1));
            middleName.setText(inquiryData.get(2));
            lastName.setText(inquiryData.get(3));
            parentsName.setText(inquiryData.get(4));
            studentNumber.setText(inquiryData.get(5));
            // Parent numbers arrive as one string joined by a comma and a space, so "A, B" splits
            // into two entries. An empty string still yields one empty entry, so the size check
            // passes and the view gets one blank number.
            List<String> parentsNumberList = new ArrayList<>(Arrays.asList(inquiryData.get(6).split(", ")));
            if (parentsNumberList.size() != 0) {
                List<ParentsNumber> parentsNumbers = new ArrayList<>();
                for (int i = 0; i < parentsNumberList.size(); i++) {
                    ParentsNumber parentsNumber = new ParentsNumber();
                    parentsNumber.parentsNumber = parentsNumberList.get(i);
                    parentsNumbers.add(parentsNumber);
                }
                mobileNumberView.setParentsNumber(parentsNumbers);
            }
            studentEmail.setText(inquiryData.get(7));
            parentsEmail.setText(inquiryData.get(8));
            address.setText(inquiryData.get(10));
            discussedWith.setText(inquiryData.get(11));
            inquiryDetails.setText(inquiryData.get(12));
            remarks.setText(inquiryData.get(13));
            followUpDate.setText(inquiryData.get(14));
        }

        // Keeps an inserted chunk only when every character is a letter, a dot or a space.
        // Otherwise the whole chunk is dropped, so pasting "Ann2" inserts nothing. Empty sources,
        // as in deletions, pass unchanged.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return source;
                }

                if (source.toString().matches("[a-zA-Z. ]+")) {
                    return source;
                }
                return "";
            }
        };

        // Same rule with a wider set that adds ampersand, hash, at sign, brackets, comma, slash,
        // quotes, semicolon and colon. Digits are still refused, so a house number cannot be typed
        // into these fields.
        InputFilter punctuationFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return source;
                }

                if (source.toString().matches("[a-zA-Z.&#@(),/\"';: ]+")) {
                    return source;
                }
                return "";
            }
        };

        // setFilters replaces the view's whole filter array, so any length limit set on these
        // fields in the layout no longer applies.
        firstName.setFilters(new InputFilter[]{filter});
        middleName.setFilters(new InputFilter[]{filter});
        lastName.setFilters(new InputFilter[]{filter});
        parentsName.setFilters(new InputFilter[]{filter});
        discussedWith.setFilters(new InputFilter[]{filter});
        address.setFilters(new InputFilter[]{punctuationFilter});
        inquiryDetails.setFilters(new InputFilter[]{punctuationFilter});
        // Remarks take the strict name filter, not the wider punctuation filter used for address
        // and details.
        remarks.setFilters(new InputFilter[]{filter});


        // The adapter is built from className, so the position indexes className and classId
        // alike, even when two names repeat. The placeholder gives id 0. The callback only fires
        // once GetClassList has set the adapter, when both lists exist.
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                selectedId = Integer.parseInt(classId.get(selectedPosition));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows an error while the typed text is not a valid address. The listener clears the
        // error itself only when the field becomes empty.
        studentEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    studentEmail.setError(null);
                } else {
                    if (!isValidEmailAddress(s)) {
                        studentEmail.setError("Please enter valid email address.");
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same live check as for the student email, applied to the parent email.
        parentsEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    parentsEmail.setError(null);
                } else {
                    if (!isValidEmailAddress(s)) {
                        parentsEmail.setError("Please enter valid email address.");
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The error is cleared only at exactly 0 or 10 characters. Any other length, including
        // more than ten, shows it.
        studentNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0 || s.length() == 10) {
                    studentNumber.setError(null);
                } else {
                    studentNumber.setError("Please enter valid mobile number");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        followUpDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's date from the fields read in onCreate, not on
                // a follow-up date already chosen.
                new DatePickerDialog(InquiryDetailsAdd.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String date;
                        // These parameters shadow the fields of the same names. Month is
                        // zero-based, so one is added before DateSet converts the date into the
                        // form that save parses back with simpleDateFormat.
                        String originalDate = year + "-" + (month + 1) + "-" + dayOfMonth;
                        date = dateSet.DateToToFormatymdTodmy(originalDate, 0);
                        followUpDate.setText(date);
                        followUpDate.setTextColor(Color.BLACK);
                    }
                }, year, month, day).show();
            }
        });
    }

    /**
     * Null gives false. Anything else must fully match Android's Patterns.EMAIL_ADDRESS, so an
     * empty string also gives false, and callers allow empty fields by checking the length
     * separately.
     */
    public Boolean isValidEmailAddress(CharSequence email) {
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a rebuilt menu from holding the save item twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.save_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_save_data) {
            try {
                // Parsed before any check. If the text does not fit the format, for example when
                // it is empty, the exception is only logged and selectedDate keeps its previous
                // value. The empty-text check below runs before the date comparison.
                selectedDate = simpleDateFormat.parse(followUpDate.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Checks run in this order and stop at the first failure, so one tap shows one
            // problem. Text fields get an inline error and focus, while the parent numbers, class,
            // follow-up date and past-date checks show a toast.
            if (firstName.getText().toString().equals("")
                    || firstName.getText().length() == 0) {
                firstName.setError("Enter first name");
                firstName.requestFocus();
            } else if (middleName.getText().toString().equals("")
                    || middleName.getText().length() == 0) {
                middleName.setError("Enter middle name");
                middleName.requestFocus();
            } else if (lastName.getText().toString().equals("")
                    || lastName.getText().length() == 0) {
                lastName.setError("Enter last name");
                lastName.requestFocus();
            } else if (parentsName.getText().toString().equals("")
                    || parentsName.getText().length() == 0) {
                parentsName.setError("Enter parent name");
                parentsName.requestFocus();
            } else if (studentNumber.getText().length() > 0 && studentNumber.getText().length() < 10) {
                studentNumber.setError("Please enter valid mobile number");
                studentNumber.requestFocus();
            } else if (mobileNumberView.getParentNumbers().size() == 0) {
                Toast.makeText(this, "Please enter parent mobile number", Toast.LENGTH_LONG).show();
            } else if (!isValidEmailAddress(studentEmail.getText().toString()) && studentEmail.getText().length() > 0) {
                studentEmail.setError("Please enter valid email address.");
                studentEmail.requestFocus();
            } else if (!isValidEmailAddress(parentsEmail.getText().toString()) && parentsEmail.getText().length() > 0) {
                parentsEmail.setError("Please enter valid email address.");
                parentsEmail.requestFocus();
            } else if (classSpinner.getSelectedItem() == null || classSpinner.getSelectedItem().toString().equals("Select Class")) {
                Toast.makeText(this, "Select class name", Toast.LENGTH_LONG).show();
            } else if (discussedWith.getText().toString().equals("") || discussedWith.getText().length() == 0) {
                discussedWith.setError("Enter name for the discussed with");
                discussedWith.requestFocus();
            } else if (inquiryDetails.getText().toString().equals("") || inquiryDetails.getText().length() == 0) {
                inquiryDetails.setError("Enter inquiry details");
                inquiryDetails.requestFocus();
            } else if (followUpDate.getText().toString().equals("")) {
                Toast.makeText(this, "Please select Follow Up date.", Toast.LENGTH_LONG).show();
            } else if (selectedDate.before(currentDate)) {
                Toast.makeText(this, "You cannot select previous date.", Toast.LENGTH_LONG).show();
            } else if (hasInvalidParentMobileNumber()) {
                Toast.makeText(this, "Please enter valid parent mobile number", Toast.LENGTH_LONG).show();
            } else {
                // A new task is made on each valid tap, because an AsyncTask runs only once.
                new SaveInquiryDetails().execute();
            }

            return true;

        } else if (id == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key and simply leaves the screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true as soon as any parent number has fewer than ten characters, and false when all
     * have ten or more. For example, "98765" returns true. Only the length is tested, not the
     * digits.
     */
    private Boolean hasInvalidParentMobileNumber() {
        for (int i = 0; i < mobileNumberView.getParentNumbers().size(); i++) {
            if (mobileNumberView.getParentNumbers().get(i).parentsNumber.length() < 10
                    || mobileNumberView.getParentNumbers().get(i).parentsNumber.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the classes for the stored branch and fills the spinner. doInBackground returns the
     * raw body, or "Default" when any exception is thrown, and onPostExecute branches on that
     * value.
     */
    private class GetClassList extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be closed by touching outside it, so it stays up until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(InquiryDetailsAdd.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(InquiryDetailsAdd.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StringBuilder stringBuilder = new StringBuilder();

            try {
                SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                // The path is appended to the stored base URL as plain text, so the base must end
                // with a slash for the two to join.
                URL url = new URL(baseUrl+"api/classeslist");
                HttpURLConnection httpURLConnection;
                httpURLConnection = (HttpURLConnection) url.openConnection();

                //Setting headers and method for data
                WsseToken wsseToken = new WsseToken(InquiryDetailsAdd.this);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                //Building form body with branchId as parameter
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", String.valueOf(sharedPreferences.getString("BranchId", null)));
                String query = builder.build().getEncodedQuery();

                // Getting the output stream opens the connection, so the later connect call has no
                // further effect.
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                httpURLConnection.connect();
                int HttpResult = httpURLConnection.getResponseCode();
                // getInputStream throws for error statuses of 400 and above, which lands in the
                // catch and returns "Default". The else branch therefore only sees other non-200
                // codes and returns an empty string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } else {
                    Log.d("ClassListStatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }
                return stringBuilder.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before branching, so every outcome closes the dialog.
            progressDialog.dismiss();

            //Checking if couldn't fetch data from webservice
            if (s.equals("Default")) {
                Toast.makeText(InquiryDetailsAdd.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

                //If fetched data successful, setting data to form
            } else {
                try {
                    classId = new ArrayList<>();
                    className = new ArrayList<>();
                    // The placeholder goes in first so server entries start at index 1 in both
                    // lists, keeping ids and names aligned.
                    classId.add(0, "0");
                    className.add(0, "Select Class");

                    JSONObject jsonObject = new JSONObject(s);
                    //If status is true, filling the class list
                    if (jsonObject.getBoolean("status")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("classlist");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectData = jsonArray.getJSONObject(i);
                            // Ids are stored as strings and parsed back to int when a class is
                            // selected.
                            classId.add(i + 1, String.valueOf(jsonObjectData.getInt("id")));
                            className.add(i + 1, jsonObjectData.getString("name"));
                        }

                        ArrayAdapter<String> classNameAdapter = new ArrayAdapter<String>(InquiryDetailsAdd.this, android.R.layout.simple_spinner_dropdown_item, className);
                        classSpinner.setAdapter(classNameAdapter);
                        if (inquiryData.size() > 9 && classId.contains(inquiryData.get(9))) {
                            classSpinner.setSelection(classId.indexOf(inquiryData.get(9)));
                        }

                        //If status is false, show error
                    } else {
                        Toast.makeText(InquiryDetailsAdd.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, including an empty one, is passed with the stored
                    // username to AccessDenied.Check.
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(InquiryDetailsAdd.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(InquiryDetailsAdd.this, s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Builds the save request from the current view values and posts it. A true status shows the
     * server's message and closes the screen, and a false status shows the message and stays.
     */
    private class SaveInquiryDetails extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(InquiryDetailsAdd.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(InquiryDetailsAdd.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // details holds the form fields. jsonArray holds any parent numbers after the first.
            JSONObject details = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            try {
                details.put("firstName", firstName.getText().toString());
                details.put("middleName", middleName.getText().toString());
                details.put("lastName", lastName.getText().toString());
                details.put("parentName", parentsName.getText().toString());
                details.put("studentNumber", studentNumber.getText().toString());
                // Only the first parent number goes into details. Validation has already ensured
                // at least one exists.
                details.put("parentNumber", mobileNumberView.getParentNumbers().get(0).parentsNumber);
                details.put("studentEmail", studentEmail.getText().toString());
                details.put("parentEmail", parentsEmail.getText().toString());
                details.put("class", String.valueOf(selectedId));
                details.put("address", address.getText().toString());
                // Key names, spelling included, are exactly what the request sends, so changing
                // them changes the payload.
                details.put("discusssionWith", discussedWith.getText().toString());
                details.put("inquiryDiscription", inquiryDetails.getText().toString());
                details.put("remark", remarks.getText().toString());
                details.put("followUp", followUpDate.getText().toString());

                // With two numbers the array holds the second. With three it holds the second and
                // third. Any other count leaves it empty. For example, A, B and C give details
                // "parentNumber" A and an array of B and C.
                if (mobileNumberView.getParentNumbers().size() == 2) {
                    jsonArray.put(0, mobileNumberView.getParentNumbers().get(1).parentsNumber);
                } else if (mobileNumberView.getParentNumbers().size() == 3) {
                    jsonArray.put(0, mobileNumberView.getParentNumbers().get(1).parentsNumber);
                    jsonArray.put(1, mobileNumberView.getParentNumbers().get(2).parentsNumber);
                }


            } catch (JSONException e) {
                // A failure here is only logged, and the request is still sent with whatever
                // details were put before it.
                e.printStackTrace();
            }


            StringBuilder stringBuilder = new StringBuilder();

            try {
                SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                URL url = new URL(baseUrl+"api/addinquiries");
                HttpURLConnection httpURLConnection;
                httpURLConnection = (HttpURLConnection) url.openConnection();

                //Setting headers and method for data
                WsseToken wsseToken = new WsseToken(InquiryDetailsAdd.this);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);
                // connect is called before the body is written. The body goes out afterwards
                // through the same connection's output stream.
                httpURLConnection.connect();

                //Building JSON body and writing it through DataOutputStream
                JSONObject jsonObject = new JSONObject();
                // The top-level body holds Id, which is empty for a new inquiry, then userId,
                // branchId and the inquiry object. parentNumber is added only when extra numbers
                // exist.
                jsonObject.put("Id", inquiryId);
                jsonObject.put("userId", String.valueOf(sharedPreferences.getString("userId", null).toString()));
                jsonObject.put("branchId", String.valueOf(sharedPreferences.getString("BranchId", null)));
                jsonObject.put("inquiry", details);
                if (jsonArray.length() > 0) {
                    jsonObject.put("parentNumber", jsonArray);
                }

                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                wr.writeBytes(jsonObject.toString());
                wr.flush();
                wr.close();

                // As in GetClassList, an error status makes getInputStream throw, so the task
                // returns "Default".
                int HttpResult = httpURLConnection.getResponseCode();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } else {
                    Log.d("SaveInquiryDetails", String.valueOf(httpURLConnection.getResponseCode()));
                }
                return stringBuilder.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Logs the raw response, including the "Default" sentinel.
            Log.d("Data", s);

            progressDialog.dismiss();

            //Checking if couldn't fetch data from webservice
            if (s.equals("Default")) {
                Toast.makeText(InquiryDetailsAdd.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    //If status is true (data record saved)
                    if (jsonObject.getBoolean("status")) {
                        Toast.makeText(InquiryDetailsAdd.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        // Leaving the screen right after the toast returns the user to the
                        // previous screen once the record is saved.
                        onBackPressed();
                    } else {
                        Toast.makeText(InquiryDetailsAdd.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON, including an empty one, is passed with the username
                    // to AccessDenied.Check.
                    SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(InquiryDetailsAdd.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(InquiryDetailsAdd.this, s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Plain holder for one number string, with an empty constructor and one that sets the value.
     * The save and edit paths above use ParentsNumber from the views package instead.
     */
    public class ParentNumber {
        public String parentNumber;

        public ParentNumber() {
        }

        public ParentNumber(String parentNumber) {
            this.parentNumber = parentNumber;
        }
    }
}
