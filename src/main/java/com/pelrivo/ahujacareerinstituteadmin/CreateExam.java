/*
 * Builds the screen where an admin creates a test for the current branch and academic year, then
 * sends it to the server. On start, LoadClass fills the class spinner. Picking a class runs
 * LoadSubject, which fetches the same list again and keeps only that class's subjects. Picking a
 * subject stores its id, which the batch button passes to LoadBatchList to open a multi-select
 * batch dialog. The save menu item validates the form and runs SaveExam, which posts every field
 * plus the batch ids held by batchAdapter. So the steps must run in order: class, then subject,
 * then batch, then save.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateExam extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Form fields read by the save validation and by SaveExam; batchName is only filled by the
     * batch dialog's Done button, never typed directly.
     */
    EditText testName, academicYear, testDate, batchName, topicName, totalMarks, passingMarks;
    RadioButton normalExam, negativeExam, gradeExam;
    ImageButton selectBatch, selectDate;
    TextView marksText, outOfText;
    /**
     * academicYearId comes from preferences and is sent unchanged. selectedSubjectId is written by
     * the subject spinner and read both when loading batches and when saving. selectedSubject
     * holds the shown subject name.
     */
    String academicYearId, selectedSubjectId, selectedSubject;
    Spinner className, subjectName;
    Spinner startTime, endTime;
    /**
     * Holds the exam type code sent as examType: "1" for normal, "2" for negative, "3" for grade.
     * It stays empty until init sees the normal button checked or the user taps a type button; the
     * save checks only act on the three codes.
     */
    String examTypeStatus = "";
    DateSet dateSet = new DateSet();
    /**
     * Parses strings built from calendar parts as day-month-year joined by dashes; single-digit
     * day and month values are accepted when parsing.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    Date currentDate, selectedDate;
    Calendar calendar;
    DatePickerDialog datePickerDialog;
    /**
     * Today's day, month and year, taken once in onCreate. cMonth is Calendar's zero-based month
     * and is used as the date picker's starting value.
     */
    int cDay, cMonth, cYear;
    CreateExamClassAdapter classAdapter;
    CreateExamSubjectAdapter subjectAdapter;
    /**
     * Replaced each time the batch dialog opens and each time its select-all box is toggled. Both
     * the Done button and SaveExam read the chosen batches from whichever instance is current;
     * closing the dialog without Done puts back the instance that was current when it opened.
     */
    CreateExamAdapter batchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_create);

        // Every value this screen needs from outside comes from these shared preferences:
        // BranchName, BranchCurrentYearID, BranchCurrentYear, and, inside the tasks, BaseUrl,
        // BranchId and username.
        SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.exam_create_toolbar);
        setSupportActionBar(toolbar);
        // Turns on the toolbar's up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Test (" + preferences.getString("BranchName", null) + ")");
        testName = findViewById(R.id.create_exam_testName);
        academicYear = findViewById(R.id.create_exam_academicYear);
        testDate = findViewById(R.id.create_exam_selectDate);
        startTime = findViewById(R.id.create_exam_startTime);
        endTime = findViewById(R.id.create_exam_endTime);
        passingMarks = findViewById(R.id.create_exam_passing_marks);
        totalMarks = findViewById(R.id.create_exam_total_marks);
        batchName = findViewById(R.id.create_exam_batchName);
        topicName = findViewById(R.id.create_exam_topicName);
        normalExam = findViewById(R.id.create_exam_type_normal);
        negativeExam = findViewById(R.id.create_exam_type_negative);
        gradeExam = findViewById(R.id.create_exam_type_grade);
        outOfText = findViewById(R.id.create_exam_outOftext);
        marksText = findViewById(R.id.create_exam_marks);
        className = findViewById(R.id.create_exam_selectClass);
        subjectName = findViewById(R.id.create_exam_subjectName);
        selectBatch = findViewById(R.id.create_exam_selectBranch);
        selectDate = findViewById(R.id.create_exam_Date);

        // The academic year id is kept for the save request, while the text field only shows the
        // year's display value.
        academicYearId = preferences.getString("BranchCurrentYearID", null);
        academicYear.setText(preferences.getString("BranchCurrentYear", null));

        calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January reads as 0 here.
        cDay = calendar.get(Calendar.DAY_OF_MONTH);
        cMonth = calendar.get(Calendar.MONTH);
        cYear = calendar.get(Calendar.YEAR);

        try {
            // The month is shifted back to one-based before parsing. For example, day 5 with month
            // index 2 becomes "5-3-" followed by the year. A parse failure is only logged and
            // leaves currentDate null.
            currentDate = sdf.parse(cDay + "-" + (cMonth + 1) + "-" + cYear);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // checkConnection only shows a dialog and does not block, so init runs and starts loading
        // classes even when no network is found.
        checkConnection();
        init();
    }

    /**
     * Starts the class load and wires every listener; it is called once from onCreate. The type
     * buttons, date picker, spinners and batch button all write the fields that the save step
     * later reads.
     */
    public void init() {
        new LoadClass().execute();

        // Matches examTypeStatus to a normal button that is already checked in the layout, so the
        // marks checks apply even if the user never taps a type button.
        if (normalExam.isChecked()) {
            examTypeStatus = "1";
            marksText.setVisibility(View.VISIBLE);
            passingMarks.setVisibility(View.VISIBLE);
            outOfText.setVisibility(View.VISIBLE);
            totalMarks.setVisibility(View.VISIBLE);
        }


        normalExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching the exam type always clears both marks fields, so values typed for one
                // type are never carried over to another.
                totalMarks.setText("");
                passingMarks.setText("");
                examTypeStatus = "1";
                marksText.setVisibility(View.VISIBLE);
                passingMarks.setVisibility(View.VISIBLE);
                outOfText.setVisibility(View.VISIBLE);
                totalMarks.setVisibility(View.VISIBLE);
            }
        });

        negativeExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalMarks.setText("");
                passingMarks.setText("");
                examTypeStatus = "2";
                marksText.setVisibility(View.VISIBLE);
                passingMarks.setVisibility(View.VISIBLE);
                outOfText.setVisibility(View.VISIBLE);
                totalMarks.setVisibility(View.VISIBLE);
            }
        });

        gradeExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalMarks.setText("");
                passingMarks.setText("");
                // Grade exams hide the marks fields; the save path also blanks them, so empty
                // totalMarks and passingMark values are sent.
                examTypeStatus = "3";
                marksText.setVisibility(View.GONE);
                passingMarks.setVisibility(View.GONE);
                outOfText.setVisibility(View.GONE);
                totalMarks.setVisibility(View.GONE);
            }
        });

        selectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's date taken in onCreate, not on the date
                // picked last.
                datePickerDialog = new DatePickerDialog(CreateExam.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        try {
                            // The picker also gives a zero-based month, so one is added before
                            // parsing, just as in onCreate.
                            selectedDate = sdf.parse(dayOfMonth + "-" + (month + 1) + "-" + year);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The text shown comes from DateSet.DateToFormatdmytodmyExam, fed a
                        // day/month/year string with slashes and flag 0. This same text is later
                        // sent as examDate.
                        testDate.setText(dateSet.DateToFormatdmytodmyExam(dayOfMonth + "/" + (month + 1) + "/" + year, 0));
                    }
                }, cYear, cMonth, cDay);
                datePickerDialog.show();
            }
        });

        // Moves the end time spinner to a slot after the chosen start time; late slots wrap to the start of the list
        startTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // While the start spinner shows its "Start Time" entry at position i, the end
                // spinner is set to the same position.
                if (startTime.getSelectedItem().toString().equals("Start Time")) {
                    endTime.setSelection(i);
                } else if (startTime.getSelectedItem().toString().equals("11:00 pm")) {
                    endTime.setSelection(1);
                } else if (startTime.getSelectedItem().toString().equals("11:15 pm")) {
                    endTime.setSelection(2);
                } else if (startTime.getSelectedItem().toString().equals("11:30 pm")) {
                    endTime.setSelection(3);
                } else if (startTime.getSelectedItem().toString().equals("11:45 pm")) {
                    endTime.setSelection(4);
                } else {
                    // Any other start moves the end spinner four positions further on. For
                    // example, a start at position 3 puts the end at position 7. This assumes the
                    // two spinners list their times at matching positions.
                    endTime.setSelection(i + 4);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each class choice clears the batch text, since batches are loaded per subject, and
        // reloads subjects for that class.
        className.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The class is sent to LoadSubject by its shown name, read from the selected row's
                // TextView, because LoadSubject matches on className rather than classId.
                String selectClass = ((TextView) view.findViewById(R.id.create_exam_adapter_className)).getText().toString();
                batchName.setText("");
                new LoadSubject(selectClass).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        subjectName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The name is read from the row view, and the id from the adapter item at the same
                // position, so subjectAdapter must always be the adapter currently set on this
                // spinner.
                selectedSubject = ((TextView) view.findViewById(R.id.create_exam_subjectlist_adapter_subjectName)).getText().toString();

                CreateExamSubjectDetails details = subjectAdapter.getItem(i);
                selectedSubjectId = details.getSubjectId();
                // Batches are loaded per subject, so those chosen for another subject are cleared.
                batchName.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        selectBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever subject id is current. Once the class changes, this is the first
                // subject of the new list only after the spinner reports a selection.
                new LoadBatchList(selectedSubjectId).execute();
            }
        });
    }

    /**
     * Only checks whether an active network exists. When none does, the dialog's Retry button runs
     * this check again, so the dialog keeps coming back until a network appears.
     */
    private void checkConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            AlertDialog.Builder internetError = new AlertDialog.Builder(this);
            internetError.setTitle("No Internet Connection");
            internetError.setIcon(R.mipmap.ic_launcher);
            internetError.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            internetError.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkConnection();
                }
            });

            internetError.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a second inflation from adding duplicate items when the menu is
        // built again.
        menu.clear();
        getMenuInflater().inflate(R.menu.save_create_exam, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.exam_info) {
            LoadPopupDialog();
            return true;
        }

        if (id == R.id.save_exam) {
            // Checks run in a fixed order and only the first failing one shows a toast, so the
            // user fixes one field at a time. No request is sent until every check passes.
            if (testName.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please enter test name", Toast.LENGTH_SHORT).show();
            } else if (academicYear.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select academic year", Toast.LENGTH_SHORT).show();
            } else if (className.getSelectedItem() == null || className.getSelectedItem().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select class", Toast.LENGTH_SHORT).show();
            } else if (subjectName.getSelectedItem() == null || subjectName.getSelectedItem().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select subject name", Toast.LENGTH_SHORT).show();
            } else if (batchName.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select batch", Toast.LENGTH_SHORT).show();
            } else if (testDate.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select test date", Toast.LENGTH_SHORT).show();
            } else if (startTime.getSelectedItem().toString().equals("Start Time") || startTime.getSelectedItem().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select exam start time", Toast.LENGTH_SHORT).show();
            } else if (endTime.getSelectedItem().toString().equals("End Time") || endTime.getSelectedItem().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select exam end time", Toast.LENGTH_SHORT).show();
            } else if (testName.getText().length() > 40) {
                Toast.makeText(getApplicationContext(), "Test Name cannot be more then 40 character.", Toast.LENGTH_SHORT).show();
            } else if (examTypeStatus == "1" || examTypeStatus == "2") {
                if (passingMarks.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Please enter passing marks", Toast.LENGTH_SHORT).show();
                } else if (totalMarks.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Please enter total marks", Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(passingMarks.getText().toString()) >= Integer.parseInt(totalMarks.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Passing marks should not greater then total marks", Toast.LENGTH_SHORT).show();
                } else {
                    new SaveExam().execute();
                }
            } else if (examTypeStatus == "3") {
                totalMarks.setText("");
                passingMarks.setText("");
                new SaveExam().execute();
            }
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the subject list endpoint with an empty POST body and fills the class spinner with
     * one entry per class found in the response's "subject" object.
     */
    class LoadClass extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CreateExam.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateExam.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Results share one rule across all four tasks. "Default" means an exception was
            // thrown, and an empty string means a non-200 status that did not throw.
            // HttpURLConnection.getInputStream throws for status 400 and above, so those cases
            // also end as "Default".
            StringBuilder sb = new StringBuilder();
            try {
                SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String BASE_URL = preferences.getString("BaseUrl", null);
                URL url = new URL(BASE_URL + "api/getsubjectlists");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The authentication headers are built fresh from WsseToken for every request.
                WsseToken mWsseToken = new WsseToken(CreateExam.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", mWsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", mWsseToken.getWsseHeader());

                // Output is enabled for the POST even though this request writes no body.
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                if (status == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    Log.d("LoadClass StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return sb.toString();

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
            Log.d("LoadClass Results", s);
            // The "Default" result is the exception case, which shows only a generic toast and
            // leaves the spinner as it was.
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                ArrayList<CreateExamSubjectDetails> classDetails = new ArrayList<CreateExamSubjectDetails>();
                try {
                    // Expects an object under "subject" whose values each carry classId and
                    // className; any missing key stops parsing at that point.
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject classesObject = jsonObject.getJSONObject("subject");
                    Iterator<String> keys = classesObject.keys();

                    CreateExamSubjectDetails mClassDetails = new CreateExamSubjectDetails();
                    mClassDetails.className = "Select Class";

                    while (keys.hasNext()) {
                        String key = keys.next();

                        CreateExamSubjectDetails mSubjectDetails = new CreateExamSubjectDetails();

                        JSONObject classObject = classesObject.getJSONObject(key);
                        mSubjectDetails.classId = classObject.getString("classId");
                        mSubjectDetails.className = classObject.getString("className");

                        classDetails.add(mSubjectDetails);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = preferences.getString("username", null);

                    if (s.equals(null)) {
                        Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied mAccess = new AccessDenied(CreateExam.this, s, username);
                        mAccess.Check();
                    }
                }

                // The adapter is set even after a parse failure, using whatever classes were read
                // before the error, possibly none.
                Resources res = getResources();
                classAdapter = new CreateExamClassAdapter(CreateExam.this, R.layout.create_exam_adapter, classDetails, res);
                className.setAdapter(classAdapter);
            }
        }
    }

    /**
     * Requests the same endpoint as LoadClass, then keeps only the subjectList entries of classes
     * whose className equals the chosen name.
     */
    class LoadSubject extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = null;
        String selectClass;

        public LoadSubject(String clas) {
            this.selectClass = clas;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CreateExam.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateExam.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            try {
                SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String BASE_URL = preferences.getString("BaseUrl", null);
                URL url = new URL(BASE_URL + "api/getsubjectlists");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken mWsseToken = new WsseToken(CreateExam.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", mWsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", mWsseToken.getWsseHeader());

                urlConnection.setDoOutput(true);
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                if (status == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    Log.d("LoadSubject StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return sb.toString();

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
            Log.d("GetSubjectList Result", s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Sorry, something went wrong", Toast.LENGTH_LONG).show();
            } else {
                progressDialog.dismiss();
                ArrayList<CreateExamSubjectDetails> subjectDetails = new ArrayList<CreateExamSubjectDetails>();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject classesObject = jsonObject.getJSONObject("subject");
                    Iterator<String> keys = classesObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject classObject = classesObject.getJSONObject(key);
                        // Matching is on exact display text. If two entries share a class name,
                        // the subjects of both are added to the same list.
                        if (classObject.getString("className").equals(selectClass)) {
                            JSONObject jsonSubjectObject = classObject.getJSONObject("subjectList");
                            Iterator<String> subKey = jsonSubjectObject.keys();

                            while (subKey.hasNext()) {
                                String skey = subKey.next();
                                CreateExamSubjectDetails mSubjectDetails = new CreateExamSubjectDetails();
                                JSONObject subjectObject = jsonSubjectObject.getJSONObject(skey);
                                mSubjectDetails.subjectId = subjectObject.getString("subjectId");
                                mSubjectDetails.subjectName = subjectObject.getString("subjectName");

                                subjectDetails.add(mSubjectDetails);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = preferences.getString("username", null);

                    if (s.equals(null)) {
                        Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied mAccess = new AccessDenied(CreateExam.this, s, username);
                        mAccess.Check();
                    }
                }

                Resources res = getResources();
                // A new adapter is built on every class change, and subjectAdapter is reassigned
                // along with it, which the subject listener relies on when reading ids by
                // position.
                subjectAdapter = new CreateExamSubjectAdapter(CreateExam.this, R.layout.create_exam_subjectlist_adapter, subjectDetails, res);
                subjectName.setAdapter(subjectAdapter);
            }
        }
    }

    /**
     * Posts subjectId and branchId as form fields and shows the returned batches in a multi-select
     * dialog.
     */
    class LoadBatchList extends AsyncTask<String, String, String> {
        String selectSubjectId;
        ProgressDialog progressDialog = null;

        public LoadBatchList(String selectSubjectId) {
            this.selectSubjectId = selectSubjectId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CreateExam.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateExam.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            try {
                SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String BASE_URL = preferences.getString("BaseUrl", null);
                URL url = new URL(BASE_URL + "api/getbatchbysubjects");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken mWsseToken = new WsseToken(CreateExam.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", mWsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", mWsseToken.getWsseHeader());

                urlConnection.setDoOutput(true);

                // Uri.Builder encodes the values, and getEncodedQuery yields the form body
                // "subjectId=…&branchId=…" without a leading question mark.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("subjectId", selectSubjectId)
                        .appendQueryParameter("branchId", String.valueOf(preferences.getString("BranchId", null)));

                String query = builder.build().getEncodedQuery();

                // getOutputStream opens the connection itself, so the body is written first and
                // the later connect() call has nothing left to do.
                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter bri = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bri.write(query);
                bri.flush();
                bri.close();
                os.close();
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                if (status == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    Log.d("LoadBatchList StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return sb.toString();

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
            Log.d("Batch List Result", s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_LONG).show();
            } else {
                progressDialog.dismiss();
                final ArrayList<CreateExamSubjectDetails> batchDetails = new ArrayList<CreateExamSubjectDetails>();
                try {
                    // Expects a JSON array of objects, each with "id" and "name"; a non-array
                    // reply, such as an error object, goes to the JSONException branch.
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CreateExamSubjectDetails mBatchDetails = new CreateExamSubjectDetails();
                        mBatchDetails.batchId = jsonObject.getString("id");
                        mBatchDetails.batchName = jsonObject.getString("name");
                        batchDetails.add(mBatchDetails);
                    }

                    // The dialog is built only after every batch is parsed. The empty view is
                    // shown when the server returns an empty array.
                    final Dialog dialog = new Dialog(CreateExam.this);
                    dialog.setTitle("Select Batch");
                    dialog.setContentView(R.layout.dialog_create_exam_batch_list);

                    final CheckBox selectAll = dialog.findViewById(R.id.dialog_create_exam_select_all);
                    final ListView batchList = dialog.findViewById(R.id.dialog_create_exam_list);
                    Button done = dialog.findViewById(R.id.dialog_create_exam_done);
                    Button cancel = dialog.findViewById(R.id.dialog_create_exam_cancel);

                    batchList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    batchList.setFastScrollEnabled(false);
                    batchList.setEmptyView(dialog.findViewById(R.id.dialog_create_exam_listviewempty));

                    // The dialog opens with mode 0. The select-all handler below rebuilds the
                    // adapter with 1 when checked and 2 when unchecked. The adapter of the batches
                    // the form shows is kept for closing without Done.
                    final CreateExamAdapter shownAdapter = batchAdapter;
                    batchAdapter = new CreateExamAdapter(CreateExam.this, batchDetails, 0);
                    batchList.setAdapter(batchAdapter);

                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the joined names reach the form, for example "A, B" for two
                            // picked batches. The ids are read from batchAdapter again at save
                            // time.
                            batchName.setText(TextUtils.join(", ", batchAdapter.getBatchName()));
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel closes without touching the batch text.
                            dialog.cancel();
                        }
                    });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Closed without Done: the batches shown on the form stay the ones saved.
                            batchAdapter = shownAdapter;
                        }
                    });

                    selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                // Toggling select-all replaces the adapter, so single picks made
                                // before the toggle are not kept.
                                batchAdapter = new CreateExamAdapter(CreateExam.this, batchDetails, 1);
                                batchList.setAdapter(batchAdapter);
                            } else {
                                batchAdapter = new CreateExamAdapter(CreateExam.this, batchDetails, 2);
                                batchList.setAdapter(batchAdapter);
                            }
                        }
                    });
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = preferences.getString("username", null);

                    if (s.equals(null)) {
                        Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied mAccess = new AccessDenied(CreateExam.this, s, username);
                        mAccess.Check();
                    }
                }
            }
        }
    }

    /**
     * Builds the batch id array, posts every form value to the create-exams endpoint, and on
     * success clears the form and leaves the screen.
     */
    class SaveExam extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CreateExam.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(CreateExam.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            try {
                // Stays null when the adapter reports no batch ids. Otherwise it holds the array
                // text from the last pass.
                String batchList = null;

                JSONArray batchArray = new JSONArray();
                // Each id becomes an object with one "id" key. Two picked batches give an array of
                // two such objects, and the array text is rebuilt after each one, so the final
                // value covers all of them.
                for (int i = 0; i < batchAdapter.getBatchId().size(); i++) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", batchAdapter.getBatchId().get(i));
                        batchArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    batchList = batchArray.toString();
                }

                SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String BASE_URL = preferences.getString("BaseUrl", null);
                URL url = new URL(BASE_URL + "api/createexams");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken mWsseToken = new WsseToken(CreateExam.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", mWsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", mWsseToken.getWsseHeader());

                urlConnection.setDoOutput(true);

                // Every form value is read from the views when the background work runs, with
                // times taken from the spinners' shown text and the date from the test date field
                // as shown.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("examName", testName.getText().toString())
                        .appendQueryParameter("subjectId", selectedSubjectId)
                        .appendQueryParameter("academicYearId", academicYearId)
                        .appendQueryParameter("branchId", String.valueOf(preferences.getString("BranchId", null)))
                        .appendQueryParameter("examDate", testDate.getText().toString())
                        .appendQueryParameter("startTime", startTime.getSelectedItem().toString())
                        .appendQueryParameter("endTime", endTime.getSelectedItem().toString())
                        .appendQueryParameter("totalMarks", totalMarks.getText().toString())
                        .appendQueryParameter("passingMark", passingMarks.getText().toString())
                        .appendQueryParameter("examTopic", topicName.getText().toString())
                        .appendQueryParameter("examType", examTypeStatus)
                        .appendQueryParameter("batchList", batchList);

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter bri = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bri.write(query);
                bri.flush();
                bri.close();
                os.close();
                urlConnection.connect();

                int status = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                if (status == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } else {
                    Log.d("CreateExam StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return sb.toString();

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
            Log.d("CreateExam Result", s);
            // A "Default" result shows a generic toast and leaves the form filled so the user can
            // save again.
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(CreateExam.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

            } else {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Both "status" and "message" must be present, or nothing is shown beyond the
                    // logged exception.
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("message");

                    // A "false" status shows the server message and keeps the form. Any other
                    // status counts as success.
                    if (status.equals("false")) {
                        Toast.makeText(CreateExam.this, msg.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        // Fields are reset and the server message is shown before the activity
                        // closes through onBackPressed.
                        testName.setText("");
                        batchName.setText("");
                        testDate.setText("");
                        startTime.setSelection(0);
                        passingMarks.setText("");
                        totalMarks.setText("");
                        Toast.makeText(CreateExam.this, msg.toString(), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the exam info popup with no title bar; it closes only through its close layout.
     */
    public void LoadPopupDialog() {
        final Dialog dialog = new Dialog(CreateExam.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_create_exam_details);

        RelativeLayout closeRel = dialog.findViewById(R.id.popupCreateExamCloseTV);
        closeRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Plain back behaviour, used by the toolbar's up arrow and after a successful save.
        super.onBackPressed();
    }
}
