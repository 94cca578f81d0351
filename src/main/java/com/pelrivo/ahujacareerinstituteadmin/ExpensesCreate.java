/*
 * Collects one expense (date, description, amount, optional note, payment mode, category and
 * vendor) and posts it to a server whose base URL is read from the "CCPreferences" shared
 * preferences. Every time the screen resumes, LoadExpenseDropDownList fetches three sets of
 * choices in one request. For each set it fills a pair of parallel lists, display names and ids,
 * and binds the names to a spinner. The spinner listeners turn the picked position into an id and
 * keep it in a field. Two dialogs let the user add a category or a vendor, and the tasks they
 * start rebuild the matching list pair from the server's reply. Saving validates the form in
 * onOptionsItemSelected, then SaveExpensesDetails sends the typed values together with the three
 * stored ids.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call runs in an inner AsyncTask. Each task shows a progress dialog, does the
 * request in doInBackground, and updates the lists, spinners and toasts in onPostExecute. Because
 * the tasks are inner classes, they read and write the activity's fields directly.
 */
public class ExpensesCreate extends AppCompatActivity {
    /**
     * The two Date fields are parsed with this pattern from day, month and year only. Both
     * therefore fall at midnight, so comparing them compares calendar days and ignores the time of
     * day.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    EditText expenseDate, expenseDescription, expenseAmount, expenseNote;
    /**
     * Each name list runs parallel to the id list on the next line, so position i in payMode names
     * the item whose id is payId.get(i). When a list has choices, position 0 holds a placeholder
     * paired with id "0".
     */
    ArrayList<String> payMode, cateList, vendList;
    ArrayList<String> payId, cateId, vendId;
    DatePickerDialog datePickerDialog;
    Toolbar toolbar;
    Spinner paymentMode, categoryList, vendorList;
    /**
     * These hold today's day, month and year. The month is zero-based as Calendar returns it, and
     * the date picker opens on these values.
     */
    int day, month, year;
    Calendar calendar;
    DateSet dateSet = new DateSet();
    ImageView selectExpenseDate, addCategory, addVendor;
    /**
     * currentDate is set once in onCreate. The check on save reads the picked date from the
     * field's text, which the field keeps when the screen is recreated.
     */
    Date currentDate;
    /**
     * Each id is an int parsed from the matching id list by a spinner listener. It stays 0 until a
     * listener fires, and 0 is also the id paired with each placeholder entry.
     */
    int selectedPaymentPos, selectedPaymentId, selectedCategoryPos, selectedCategoryId, selectedVendorPos, selectedVendorId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_create);

        getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.expenses_create_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Expenses".toUpperCase());

        /*Getting Reference of EditText and assign to its value*/
        expenseDate = findViewById(R.id.expenses_create_expenseDate);
        expenseDescription = findViewById(R.id.expenses_create_description);
        expenseAmount = findViewById(R.id.expenses_create_amount);
        expenseNote = findViewById(R.id.expenses_create_addNote);

        selectExpenseDate = findViewById(R.id.expenses_create_selectExpenseDate);
        addCategory = findViewById(R.id.expenses_create_addCategory);
        addVendor = findViewById(R.id.expenses_create_addVendor);
        paymentMode = findViewById(R.id.expenses_create_paymentMode);
        categoryList = findViewById(R.id.expenses_create_categoryList);
        vendorList = findViewById(R.id.expenses_create_vendorList);

        /*Get Current Date*/
        calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is why month + 1 is used when the date text is built
        // below.
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        try {
            // Rebuilding today from its day, month and year drops the time of day. A picked date
            // equal to today is then not after currentDate and passes the check on save.
            currentDate = sdf.parse(day + "-" + (month + 1) + "-" + year);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because init runs from onResume, the lists are fetched again each time the screen comes
        // back to the foreground. The listeners are also set again, and each setter replaces the
        // previous listener rather than adding another one.
        init();
    }

    private void init(){
        // The task runs asynchronously, so the list fields are still null when the listeners below
        // are attached. The spinners only have items, and so only report selections, after
        // onPostExecute sets their adapters.
        new LoadExpenseDropDownList().execute();

        selectExpenseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's values from onCreate, not on a date picked
                // earlier.
                datePickerDialog = new DatePickerDialog(ExpensesCreate.this
                        , new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int mYear, int mMonth, int mDay) {
                        //Set selected date to EditText
                        String setDate = dateSet.DateToFormatdmytodmyExam(mDay+"/"+(mMonth+1 )+"/"+mYear, 0);
                        expenseDate.setText(setDate);
                    }
                }, year, month, day);
                datePickerDialog.show();
                // Any earlier "Please enter the expense date" error is cleared as soon as the
                // picker opens.
                expenseDate.setError(null);
            }
        });

        addCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadAddCategoryPopup();
            }
        });

        addVendor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadAddVendorPopup();
            }
        });

        /*To get selected Payment Mode*/
        paymentMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter wraps payMode, so i indexes payMode and payId alike, even when two
                // entries share a name. For example, with names ["Select Payment Mode", "Cash",
                // "Cheque"] and ids ["0", "4", "7"], picking "Cheque" gives position 2 and
                // selectedPaymentId 7.
                selectedPaymentPos = i;
                selectedPaymentId = Integer.parseInt(payId.get(selectedPaymentPos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /*To get selected Category*/
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This works the same way as the payment mode lookup: the position in cateList
                // indexes cateId, and choosing the placeholder gives id 0.
                selectedCategoryPos = i;
                selectedCategoryId = Integer.parseInt(cateId.get(selectedCategoryPos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /*To get selected Vendor*/
        vendorList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The vendor id is found in the same way. Vendor is never checked on save, so
                // leaving the placeholder selected sends vendorId 0.
                selectedVendorPos = i;
                selectedVendorId = Integer.parseInt(vendId.get(selectedVendorPos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // This default back action also runs for the toolbar up arrow and after a successful save,
        // which closes the screen.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the save_data items from being added twice if the menu is built
        // again.
        menu.clear();
        getMenuInflater().inflate(R.menu.save_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_save_data){
            // The checks run in order, and only the first failure is shown. An EditText failure
            // gets an inline error and focus; a spinner failure gets a toast. The save task starts
            // only when every check passes.
            if (expenseDate.getText().toString().equals("")){
                expenseDate.setError("Please enter the expense date");
                expenseDate.requestFocus();
            }
            else if (sdf.parse(expenseDate.getText().toString(), new ParsePosition(0)).after(currentDate)) {
                expenseDate.setError("You can not enter advance date from the current date.");
                expenseDate.requestFocus();
            }
            else if (expenseDescription.getText().toString().equals("")){
                expenseDescription.setError("Please enter the expense description");
                expenseDescription.requestFocus();
            }
            else if (expenseAmount.getText().toString().equals("")){
                expenseAmount.setError("Please enter expense amount");
                expenseAmount.requestFocus();
            }
            else if (paymentMode.getSelectedItem() == null || paymentMode.getSelectedItem().toString().equals("Select Payment Mode")) {
                Toast.makeText(this, "Please select payment mode", Toast.LENGTH_SHORT).show();
            }
            else if (categoryList.getSelectedItem() == null || categoryList.getSelectedItem().toString().equals("Select Category Name")) {
                Toast.makeText(this, "Please select category name", Toast.LENGTH_SHORT).show();
            }
            else {
                // Only the typed values are captured here. The three selected ids are read from
                // the fields later, when the task's background work builds the request.
                String vExpenseDate = expenseDate.getText().toString();
                String vExpenseDescription = expenseDescription.getText().toString();
                String vExpenseAmount = expenseAmount.getText().toString();
                String vExpenseNote = expenseNote.getText().toString();

                new SaveExpensesDetails(vExpenseDate, vExpenseDescription, vExpenseAmount, vExpenseNote).execute();
            }
        }
        // Both handled branches fall through to super, so the result returned comes from the
        // framework.
        return super.onOptionsItemSelected(item);
    }

    /*Loading Add Category Popup*/
    private void LoadAddCategoryPopup(){
        // A new dialog is built on every click. Touches outside it do not close it, so it closes
        // through its Cancel or Save button.
        final Dialog showPopup = new Dialog(ExpensesCreate.this);
        showPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.popup_add_category, null);
        showPopup.setCanceledOnTouchOutside(false);

        // This local EditText hides the activity's addCategory ImageView for the rest of this
        // method.
        final EditText addCategory;
        Button btnSave, btnCancel;

        addCategory = view.findViewById(R.id.popup_add_category_addCategory);
        btnSave = view.findViewById(R.id.popup_add_category_save);
        btnCancel = view.findViewById(R.id.popup_add_category_cancel);

        showPopup.setContentView(view);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name keeps the dialog open with an inline error. Whitespace-only text
                // is not empty and is accepted.
                if (addCategory.getText().toString().equals("")){
                    addCategory.setError("Please enter category name");
                    addCategory.requestFocus();
                }
                else {
                    String vAddCategory = addCategory.getText().toString();
                    // The dialog closes right after the request starts, without waiting for the
                    // reply. On success SaveCategory rebuilds the category spinner; on failure it
                    // shows the server's message.
                    new SaveCategory(vAddCategory).execute();
                    showPopup.dismiss();
                }
            }
        });
        showPopup.show();
    }

    /*Loading Add Vendor Popup*/
    private void LoadAddVendorPopup(){
        final Dialog showPopup = new Dialog(ExpensesCreate.this);
        showPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.popup_add_vendor, null);
        showPopup.setCanceledOnTouchOutside(false);

        final EditText addVendorName, addAddress, addLandmark, addPincode, addMobileNumber, addEmail;
        Button btnSave, btnCancel;

        addVendorName = view.findViewById(R.id.popup_add_vendor_name);
        addAddress = view.findViewById(R.id.popup_add_vendor_address);
        addLandmark = view.findViewById(R.id.popup_add_vendor_landmark);
        addPincode = view.findViewById(R.id.popup_add_vendor_pincode);
        addMobileNumber = view.findViewById(R.id.popup_add_vendor_mobileNumber);
        addEmail = view.findViewById(R.id.popup_add_vendor_email);
        btnSave = view.findViewById(R.id.popup_add_vendor_save);
        btnCancel = view.findViewById(R.id.popup_add_vendor_cancel);

        showPopup.setContentView(view);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the vendor name is required. Each later field is checked only when it is
                // not empty, and the first failing field gets the error and focus.
                if (addVendorName.getText().toString().equals("")){
                    addVendorName.setError("Enter vendor name");
                    addVendorName.requestFocus();
                }
                else if (!addPincode.getText().toString().equals("") && addPincode.length() < 6) {
                    addPincode.setError("Enter proper 6(Six) digits pincode number");
                    addPincode.requestFocus();
                }
                else if (!addMobileNumber.getText().toString().equals("") && addMobileNumber.length() < 10) {
                    addMobileNumber.setError("Enter proper 10(Ten) digits mobile number");
                    addMobileNumber.requestFocus();
                }
                else if (!addEmail.getText().toString().equals("") && !emailValidator(addEmail.getText().toString())) {
                    addEmail.setError("Invalid Email Address");
                    addEmail.requestFocus();
                }
                else{
                    String vAddVendorName = addVendorName.getText().toString();
                    String vAddVendorAddress = addAddress.getText().toString();
                    String vAddVendorLandmark = addLandmark.getText().toString();
                    String vAddVendorPincode = addPincode.getText().toString();
                    String vAddVendorMobileNumber = addMobileNumber.getText().toString();
                    String vAddVendorEmail = addEmail.getText().toString();

                    // All six values are sent, including empty optional ones, and the dialog
                    // closes before the reply arrives.
                    new SaveVendorDetails(vAddVendorName, vAddVendorAddress, vAddVendorLandmark, vAddVendorPincode, vAddVendorMobileNumber, vAddVendorEmail).execute();
                    showPopup.dismiss();
                }
            }
        });
        showPopup.show();
    }

    /* Email Validation */
    public boolean emailValidator(final String mailAddress) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();
    }

    /*Loading All Expense Related DropDown Lists*/
    class LoadExpenseDropDownList extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the UI thread before the background work starts, and
            // onPostExecute dismisses it on both of its paths.
            pDialog = new ProgressDialog(ExpensesCreate.this);
            pDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExpensesCreate.this, R.drawable.progressdialog));
            pDialog.setMessage("Loading...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();

            try {
                SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // The stored base URL is joined straight to the path, so it must end with "/". If
                // nothing is stored, the text starts with "null" and has no protocol, so the URL
                // constructor throws MalformedURLException and the task returns "Default".
                String USER_BASE_URL = prefs.getString("BaseUrl", null);

                URL url = new URL(USER_BASE_URL+"api/expensedropdownlists");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // A new WsseToken is made for each request, and its two header values go into the
                // Authorization and X-WSSE headers.
                WsseToken token = new WsseToken(ExpensesCreate.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", token.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", token.getWsseHeader());
                urlConnection.setDoOutput(true);
                // Nothing is written to the body. getResponseCode() sends the request and waits
                // for the status line.
                int statusCode = urlConnection.getResponseCode();

                // For error statuses of 400 or higher, HttpURLConnection's getInputStream throws,
                // so those replies end in the catch blocks and return "Default". Other non-200
                // statuses skip the read and return an empty string, which then fails JSON parsing
                // in onPostExecute.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK){
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without line breaks, which is harmless for a JSON body.
                        result.append(line);
                    }
                }
                else {
                    Log.d("Expense DropDown List Status Code", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            }
            catch (MalformedURLException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // "Default" marks any exception during the request, and onPostExecute checks for
            // exactly this text.
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Expense DropDown List Result", result);

            // On failure the spinners keep whatever adapters they had before, which on the first
            // load means none.
            if (result.equals("Default")){
                pDialog.dismiss();
                Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else {
                pDialog.dismiss();
                JSONObject jsonObject;

                try {
                    // Fresh lists are built on every load. The old list objects stay only inside
                    // the adapters that are about to be replaced.
                    payId = new ArrayList<String>();
                    payMode = new ArrayList<String>();

                    cateId = new ArrayList<String>();
                    cateList = new ArrayList<String>();

                    vendId = new ArrayList<String>();
                    vendList = new ArrayList<String>();

                    // The reply must be an object with arrays "categories", "vendors" and
                    // "paymentMode". Each item needs an int "id" plus "mode", "categoryName" or
                    // "vendorName". A missing key throws JSONException and stops the build
                    // partway, so lists handled later stay empty.
                    jsonObject = new JSONObject(result);
                    JSONArray jsonArrayCategories = jsonObject.getJSONArray("categories");
                    JSONArray jsonArrayVendors = jsonObject.getJSONArray("vendors");
                    JSONArray jsonArrayPaymentModes = jsonObject.getJSONArray("paymentMode");

                    // With no payment modes, only a notice is added to the name list. No id is
                    // added and no adapter is set, so the spinner shows nothing new.
                    if (jsonArrayPaymentModes.length() == 0) {
                        Toast.makeText(ExpensesCreate.this, "No Any Payment Mode Available", Toast.LENGTH_SHORT).show();
                        payMode.add(0, "No Payment Mode Available");
                    }
                    else {
                        // The placeholder goes in at position 0 with id "0", and each server item
                        // goes in at i + 1 so names and ids stay aligned. For example, two modes
                        // give lists of size 3, with the server's first item at position 1.
                        payId.add(0, "0");
                        payMode.add(0, "Select Payment Mode");

                        for (int i = 0; i < jsonArrayPaymentModes.length(); i++) {
                            JSONObject jsonPaymentMode = jsonArrayPaymentModes.getJSONObject(i);

                            int id = jsonPaymentMode.getInt("id");
                            String name = jsonPaymentMode.getString("mode");

                            payId.add(i + 1, String.valueOf(id));
                            payMode.add(i + 1, name);
                        }

                        // The adapter wraps payMode itself, not a copy. Setting a new adapter
                        // makes position 0, the placeholder, the current selection, so the
                        // listener reports id 0 until the user picks again.
                        ArrayAdapter dataAdapterPaymentMode = new ArrayAdapter(ExpensesCreate.this, android.R.layout.simple_spinner_item, payMode);
                        paymentMode.setAdapter(dataAdapterPaymentMode);
                    }

                    // Categories follow the same rules as payment modes: a notice only when empty,
                    // otherwise the placeholder plus aligned items and a new adapter.
                    if (jsonArrayCategories.length()== 0){
                        Toast.makeText(ExpensesCreate.this, "No Any Category's Available", Toast.LENGTH_SHORT).show();
                        cateList.add(0, "No Category Available");
                    }
                    else {
                        cateId.add(0, "0");
                        cateList.add(0, "Select Category Name");

                        for (int i = 0; i < jsonArrayCategories.length(); i++) {
                            JSONObject jsonCategory = jsonArrayCategories.getJSONObject(i);

                            int id = jsonCategory.getInt("id");
                            String name = jsonCategory.getString("categoryName");

                            cateId.add(i + 1, String.valueOf(id));
                            cateList.add(i + 1, name);
                        }

                        ArrayAdapter dataAdapterCategory = new ArrayAdapter(ExpensesCreate.this, android.R.layout.simple_spinner_item, cateList);
                        categoryList.setAdapter(dataAdapterCategory);
                    }

                    // Vendors are built the same way. "Select Vendor Name" is only a default
                    // entry, because saving does not check it.
                    if (jsonArrayVendors.length()== 0){
                        Toast.makeText(ExpensesCreate.this, "No Any Vendor's Available", Toast.LENGTH_SHORT).show();
                        vendList.add(0, "No Vendor Available");
                    }
                    else {
                        vendId.add(0, "0");
                        vendList.add(0, "Select Vendor Name");

                        for (int i = 0; i < jsonArrayVendors.length(); i++) {
                            JSONObject jsonVendor = jsonArrayVendors.getJSONObject(i);

                            int id = jsonVendor.getInt("id");
                            String name = jsonVendor.getString("vendorName");

                            vendId.add(i + 1, String.valueOf(id));
                            vendList.add(i + 1, name);
                        }
                        ArrayAdapter dataAdapterVendor = new ArrayAdapter(ExpensesCreate.this, android.R.layout.simple_spinner_item, vendList);
                        vendorList.setAdapter(dataAdapterVendor);
                    }
                }
                catch (JSONException e) {
                    // A body that is not the expected JSON, such as an empty string from a non-200
                    // status, lands here. It is passed unparsed to AccessDenied along with the
                    // stored username, and that object's Check() decides what to show.
                    e.printStackTrace();
                    SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String userName = prefs.getString("username", null);

                    if (result.equals(null)){
                        Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AccessDenied access = new AccessDenied(ExpensesCreate.this , result, userName);
                        access.Check();
                    }
                }
            }
        }
    }

    /*Send Expense Details To The Server*/
    class SaveExpensesDetails extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;
        String expDate, expDescription, expAmount, expNotes;

        public SaveExpensesDetails(String expDate, String expDescription, String expAmount, String expNotes) {
            super();

            this.expDate = expDate;
            this.expDescription = expDescription;
            this.expAmount = expAmount;
            this.expNotes = expNotes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ExpensesCreate.this);
            pDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExpensesCreate.this, R.drawable.progressdialog));
            pDialog.setMessage("Loading...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();

            try {
                SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String USER_BASE_URL = prefs.getString("BaseUrl", null);
                // The branch id comes from the same preferences file and is sent as the branchId
                // parameter.
                String BRANCH_ID = prefs.getString("BranchId", null);
                URL url = new URL(USER_BASE_URL+"api/setexpenses");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                WsseToken token = new WsseToken(ExpensesCreate.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setRequestProperty("Authorization", token.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", token.getWsseHeader());
                urlConnection.setDoOutput(true);

                // Uri.Builder percent-encodes each value, so spaces or "&" in a description cannot
                // break the form body. The ids are turned into decimal text, for example 7 becomes
                // "7".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("branchId", BRANCH_ID)
                        .appendQueryParameter("expenseDate", expDate)
                        .appendQueryParameter("expenseDescription", expDescription)
                        .appendQueryParameter("expenseAmount", expAmount)
                        .appendQueryParameter("paymentModeId", String.valueOf(selectedPaymentId))
                        .appendQueryParameter("expenseCategoryId", String.valueOf(selectedCategoryId))
                        .appendQueryParameter("vendorId", String.valueOf(selectedVendorId))
                        .appendQueryParameter("note", expNotes);
                // getEncodedQuery returns the joined name=value pairs without a leading "?", which
                // is the form body the Content-Type header announces.
                String query = builder.build().getEncodedQuery();
                // The whole body, including the typed values, is written to standard output, which
                // Android routes to logcat.
                System.out.println(query);

                OutputStream os = urlConnection.getOutputStream();
                // The encoded query contains only ASCII characters, so writing it as UTF-8 sends
                // it byte for byte. Closing the writer also closes the underlying stream.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();

                // Error handling here matches the drop-down task: statuses of 400 or higher throw
                // and return "Default", and other non-200 statuses return an empty body.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK){
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                }
                else {
                    Log.d("SaveExpense StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            }
            catch (MalformedURLException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Save Expense Result", result);

            if (result.equals("Default")){
                pDialog.dismiss();
                Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else {
                pDialog.dismiss();
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(result);

                    // Android's JSONObject.getString turns a JSON boolean into its text, so the
                    // status can be true or "true". A missing "status" or "message" key ends up in
                    // the catch block below.
                    if (jsonObject.getString("status").equals("true")){
                        String msg = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_SHORT).show();
                        // After a successful save the screen closes through the normal back
                        // action. The message toast uses the application context so it stays
                        // visible after the activity is gone.
                        onBackPressed();
                    }
                    else {
                        String msg = jsonObject.getString("message");
                        // On a reported failure the form stays filled in, so the user can change
                        // it and save again.
                        Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String userName = prefs.getString("username", null);

                    if (result.equals(null)){
                        Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AccessDenied access = new AccessDenied(ExpensesCreate.this , result, userName);
                        access.Check();
                    }
                }
            }
        }
    }

    /*Save Category Name*/
    class SaveCategory extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;
        String category;

        public SaveCategory(String category) {
            super();

            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ExpensesCreate.this);
            pDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExpensesCreate.this, R.drawable.progressdialog));
            pDialog.setMessage("Loading...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();

            try {
                SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String USER_BASE_URL = prefs.getString("BaseUrl", null);

                URL url = new URL(USER_BASE_URL+"api/setexpensecategories");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                WsseToken token = new WsseToken(ExpensesCreate.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setRequestProperty("Authorization", token.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", token.getWsseHeader());
                urlConnection.setDoOutput(true);

                // The body has a single parameter, categoryName, taken from the dialog's text.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("categoryName", category);
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK){
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                }
                else {
                    Log.d("Category Add StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            }
            catch (MalformedURLException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Category Add Result", result);

            if (result.equals("Default")){
                pDialog.dismiss();
                Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else {
                pDialog.dismiss();
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(result);

                    // Only the exact status "false" counts as a failure. Any other status is
                    // treated as success and requires a "categoryList" array, or parsing throws
                    // into the catch block.
                    if (jsonObject.getString("status").equals("false")){
                        String msg = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Fresh lists are built with the placeholder at position 0, using the full
                        // list from the reply; the first load may have failed and left none. A new
                        // adapter is then set, which also moves the selection back to the
                        // placeholder.
                        cateId = new ArrayList<String>();
                        cateList = new ArrayList<String>();

                        JSONArray cateListArray = jsonObject.getJSONArray("categoryList");
                        cateId.add(0, "0");
                        cateList.add(0, "Select Category Name");

                        for (int i = 0; i < cateListArray.length(); i++) {
                            JSONObject jsonCategory = cateListArray.getJSONObject(i);

                            int id = jsonCategory.getInt("id");
                            String name = jsonCategory.getString("categoryName");

                            // Ids and names go in at the same index i + 1, so they stay aligned
                            // for the category listener's lookup by position.
                            cateId.add(i + 1, String.valueOf(id));
                            cateList.add(i + 1, name);
                        }
                        ArrayAdapter dataAdapterCategory = new ArrayAdapter(ExpensesCreate.this, android.R.layout.simple_spinner_item, cateList);
                        categoryList.setAdapter(dataAdapterCategory);
                        Toast.makeText(getApplicationContext(), "Category added successfully.", Toast.LENGTH_SHORT).show();

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String userName = prefs.getString("username", null);

                    if (result.equals(null)){
                        Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AccessDenied access = new AccessDenied(ExpensesCreate.this , result, userName);
                        access.Check();
                    }
                }
            }
        }
    }

    /*Save Vendor Details*/
    class SaveVendorDetails extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;
        String vendorName, vendorAddress, vendorLandmark, vendorPincode, vendorMobileNumber, vendorEmail;

        public SaveVendorDetails(String vendorName, String vendorAddress, String vendorLandmark, String vendorPincode, String vendorMobileNumber, String vendorEmail) {
            super();

            this.vendorName = vendorName;
            this.vendorAddress = vendorAddress;
            this.vendorLandmark = vendorLandmark;
            this.vendorPincode = vendorPincode;
            this.vendorMobileNumber = vendorMobileNumber;
            this.vendorEmail = vendorEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ExpensesCreate.this);
            pDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExpensesCreate.this, R.drawable.progressdialog));
            pDialog.setMessage("Loading...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result = new StringBuilder();

            try {
                SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String USER_BASE_URL = prefs.getString("BaseUrl", null);
                prefs.getString("BranchId", null);
                URL url = new URL(USER_BASE_URL+"api/setexpensevendors");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                WsseToken token = new WsseToken(ExpensesCreate.this);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setRequestProperty("Authorization", token.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", token.getWsseHeader());
                urlConnection.setDoOutput(true);

                // The six values map to the server fields vendorName, address, landmark, pincode,
                // contactNo and email. Empty optional fields are sent as empty values.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("vendorName", vendorName)
                        .appendQueryParameter("address", vendorAddress)
                        .appendQueryParameter("landmark", vendorLandmark)
                        .appendQueryParameter("pincode", vendorPincode)
                        .appendQueryParameter("contactNo", vendorMobileNumber)
                        .appendQueryParameter("email", vendorEmail);
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();

                // Non-200 handling is the same as in the other tasks: statuses of 400 or higher
                // return "Default", and the rest return an empty body.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK){
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                }
                else {
                    Log.d("Category Add StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            }
            catch (MalformedURLException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Add Vendor Result", result);

            if (result.equals("Default")){
                pDialog.dismiss();
                Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else {
                pDialog.dismiss();
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(result);

                    // As with categories, only the exact status "false" is a failure. Otherwise a
                    // "vendorList" array must be present.
                    if (jsonObject.getString("status").equals("false")){
                        String msg = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The vendor lists are built afresh, with the placeholder and id "0" at
                        // position 0 and the server's vendors after it.
                        vendId = new ArrayList<String>();
                        vendList = new ArrayList<String>();

                        JSONArray vendListArray = jsonObject.getJSONArray("vendorList");
                        vendId.add(0, "0");
                        vendList.add(0, "Select Vendor Name");

                        for (int i = 0; i < vendListArray.length(); i++) {
                            JSONObject jsonVendor = vendListArray.getJSONObject(i);

                            int id = jsonVendor.getInt("id");
                            String name = jsonVendor.getString("vendorName");

                            vendId.add(i + 1, String.valueOf(id));
                            vendList.add(i + 1, name);
                        }
                        ArrayAdapter dataAdapterVendor = new ArrayAdapter(ExpensesCreate.this, android.R.layout.simple_spinner_item, vendList);
                        // The new adapter shows the whole list again and resets the selection to
                        // the placeholder, so the user has to pick the new vendor from the
                        // spinner.
                        vendorList.setAdapter(dataAdapterVendor);
                        Toast.makeText(getApplicationContext(), "Vendor added successfully.", Toast.LENGTH_SHORT).show();

                    }
                }
                catch (JSONException e) {
                    // A reply that is not the expected JSON goes to AccessDenied with the stored
                    // username, just as in the other tasks.
                    e.printStackTrace();
                    SharedPreferences prefs = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String userName = prefs.getString("username", null);

                    if (result.equals(null)){
                        Toast.makeText(ExpensesCreate.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AccessDenied access = new AccessDenied(ExpensesCreate.this , result, userName);
                        access.Check();
                    }
                }
            }
        }
    }
}
