/*
 * Records one fee payment for a student. On every resume it fetches the student's fee summary and
 * payment history from the server and fills the screen. It also wires text watchers that keep the
 * entered amount plus discount within the remaining fees. The save menu item runs a chain of
 * checks that depends on cash versus cheque and on whether the payment clears the balance, then
 * posts the whole form through SaveFeesDetails. Both network tasks read the base URL from the
 * "CCPreferences" store and add WsseToken headers. LoadStudentFeesDetails fills
 * studentRemainingFees, remainFees and the four paid lists, which the watchers, the save checks
 * and the history popup read later.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the click and text handlers on the UI thread and by the two
 * AsyncTask callbacks; SaveFeesDetails reads the EditText contents from its background method when
 * it builds the request body.
 */
public class FeesPay extends AppCompatActivity{

    //Resources
    Toolbar toolbar;
    /**
     * Some of these views form the summary block that LoadStudentFeesDetails fills from the
     * server. The others are labels whose visibility is switched together with their input fields
     * by the radio buttons and the amount and discount watchers.
     */
    TextView totalFees, paidFees, remainingFees, admissionDate, fees,
            discount, feesTotal, feesRemaining, studentName, textViewChequeNo,
            textViewBankName, textViewChequeDate, textViewPayNextOn, textViewAmount,
            textViewDiscount;
    /**
     * The text of each of these inputs is posted as typed by SaveFeesDetails, so whatever a field
     * shows when save passes is exactly what the server receives.
     */
    EditText receiptNo, paymentDate, amount, feesDiscount, payNextOnDate, chequeNo,
            bankName, chequeDate;
    /**
     * The save handler only acts when one of cash or cheque is checked; with neither checked, the
     * menu click is consumed and nothing is sent.
     */
    RadioGroup paymentMode;
    RadioButton cash, cheque;
    ImageView selectDate, selectChequeDate, selectPayNextDate;

    /**
     * Today, the payment date and the pay-next date are all parsed with this one pattern from
     * day-month-year strings. They therefore all carry a midnight time, so before and after
     * compare whole days. Calendar months are zero-based, which is why one is added wherever such
     * a string is built.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy"); //dd:day, MM: mounth MMM: month in words , yyyy:year

    //Date Picker Dialog
    DatePickerDialog datePickerDialog;

    //Calender
    Calendar calendar;
    /**
     * Today's parts are set once in onCreate, and every date picker opens on them. The picker
     * callbacks declare their own year, month and day parameters, which shadow these fields, so
     * picking a date never moves the starting point of later pickers.
     */
    int year, month, day;

    /**
     * Assigned each time the history popup is built, to the remaining-fees view inside that
     * popup's layout.
     */
    TextView remainingfeesTextView;
    /**
     * studentRemainingFees comes from the server and caps every entry. total is the amount plus
     * discount as last worked out by the watchers. It stays 0 until something is typed, and is
     * reset to 0 whenever an entry is rejected for going over the cap.
     */
    int studentRemainingFees, total;
    /**
     * currentDate is today at midnight. selectedDate is the payment date from init or from the
     * payment picker. selectedPayOnNextDate is assigned only by the pay-next picker, and the save
     * checks compare it with currentDate.
     */
    Date currentDate, selectedDate, selectedPayOnNextDate;
    /**
     * status is set by the save handler just before the task starts: "1" for cash and "0" for
     * cheque. SaveFeesDetails sends it as paymentMode, which matches how loading maps mode 1 to
     * Cash.
     */
    String payOnNextDate, payChequeDate, status, newPayOnNextDate;
    /**
     * Holds the due summary shown in the details popup; it stays null until LoadStudentFeesDetails
     * has parsed a response.
     */
    String remainFees = null;
    /**
     * These four lists run in parallel: index i in each describes the same past payment. They are
     * refilled together from empty in LoadStudentFeesDetails and read together by LoadFeesDetails.
     */
    ArrayList<String> paidAmount = new ArrayList<>();
    ArrayList<String> paidDate = new ArrayList<>();
    ArrayList<String> paidMode = new ArrayList<>();
    ArrayList<String> paidChequeNo = new ArrayList<>();

    DateSet dateSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate only binds views and captures today; data loading and all listeners are set up
        // in init, which onResume calls.
        setContentView(R.layout.student_fees_details);

        //Globals Shared Preference
        SharedPreferences globalsSharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

        //toolbar
        toolbar = findViewById(R.id.student_fees_details_toolbar);
        setSupportActionBar(toolbar);
        // The home arrow this enables is handled in onOptionsItemSelected, which routes it to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pay Fees");

        //TextView
        totalFees = findViewById(R.id.student_fees_details_totalFees);
        paidFees = findViewById(R.id.student_fees_details_paidFees);
        remainingFees = findViewById(R.id.student_fees_details_remainingFees);
        admissionDate = findViewById(R.id.student_fees_details_admissionDate);
        fees = findViewById(R.id.student_fees_details_fees);
        discount = findViewById(R.id.student_fees_details_discount);
        feesTotal = findViewById(R.id.student_fees_details_feesTotal);
        feesRemaining = findViewById(R.id.student_fees_details_feesRemaining);
        studentName = findViewById(R.id.student_fees_details_studentName);
        textViewChequeNo = findViewById(R.id.chequeNoTextView);
        textViewBankName = findViewById(R.id.bankNameTextView);
        textViewChequeDate = findViewById(R.id.chequeDateTextView);
        textViewPayNextOn = findViewById(R.id.payNextOnTextView);
        textViewAmount = findViewById(R.id.amountTextView);
        textViewDiscount = findViewById(R.id.discountTextView);

        //EditText
        receiptNo = findViewById(R.id.student_fees_details_receiptNo);
        paymentDate = findViewById(R.id.student_fees_details_paymentDate);
        amount = findViewById(R.id.student_fees_details_amount);
        feesDiscount = findViewById(R.id.student_fees_details_discountAmount);
        payNextOnDate = findViewById(R.id.student_fees_details_payNextOnDate);
        chequeNo = findViewById(R.id.student_fees_details_chequeNo);
        bankName = findViewById(R.id.student_fees_details_bankName);
        chequeDate = findViewById(R.id.student_fees_details_chequeDate);

        //RaddioButton
        paymentMode = findViewById(R.id.student_fees_details_paymentGroup);
        cash = findViewById(R.id.student_fees_details_cash);
        cheque = findViewById(R.id.student_fees_details_cheque);

        //ImageView
        selectDate = findViewById(R.id.student_fees_details_selectPaymentDate);
        selectChequeDate = findViewById(R.id.student_fees_details_selectChequeDate);
        selectPayNextDate = findViewById(R.id.student_fees_details_selectPayNextOnDate);

        //Get calender instance
        calendar = Calendar.getInstance();
        // These values come from the device clock at creation time, so a screen kept open past
        // midnight still treats the earlier day as today.
        day = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        try {
            // Building today again from its day, month and year drops the time of day, so a
            // payment dated today is not "after" currentDate. For example, day 5 at month index 2
            // gives the string "5-3-" followed by the year. A ParseException is only logged and
            // leaves currentDate null.
            currentDate = sdf.parse(day + "-" + (month + 1) + "-" + year);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        dateSet = new DateSet();

    }//onCreate() ends

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume, so the name, the receipt focus and the server data are
        // refreshed whenever the screen returns to the foreground.
        init();
    }//onResume() ends

    private void init(){

        // The student's name comes from the launching intent's extras and is shown with each word
        // capitalised by EveryFirstLetterCapital.
        studentName.setText(EveryFirstLetterCapital(getIntent().getExtras().getString("studentName")));
        receiptNo.requestFocus();
        // The payment date is prefilled with today through DateSet's formatter. selectedDate is
        // then parsed back from the field's text with the dd-MM-yyyy pattern, so the future-date
        // check in save sees what the field shows. If that parse fails, it only logs and
        // selectedDate keeps its previous value.
        paymentDate.setText(dateSet.DateToFormatdmytodmyExam(day + "/" + (month + 1) + "/" + year, 0));
        try {
            selectedDate = sdf.parse(paymentDate.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //Load Data
        new LoadStudentFeesDetails().execute();

        // Switching to cash hides the cheque inputs and empties them, because SaveFeesDetails
        // posts cheque_no, bankDetail and chequeDate whatever the mode. It also empties the
        // pay-next date, so that date must be picked again after any mode change.
        cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewChequeNo.setVisibility(View.GONE);
                textViewBankName.setVisibility(View.GONE);
                textViewChequeDate.setVisibility(View.GONE);
                chequeNo.setVisibility(View.GONE);
                bankName.setVisibility(View.GONE);
                chequeDate.setVisibility(View.GONE);
                selectChequeDate.setVisibility(View.GONE);
                chequeNo.setText("");
                bankName.setText("");
                chequeDate.setText("");
                payNextOnDate.setText("");
            }
        });//cash.setOnClickListener() ends

        // Switching to cheque shows the cheque inputs and resets them and the pay-next date to
        // empty, so values typed under the other mode never carry over.
        cheque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chequeNo.requestFocus();
                textViewChequeNo.setVisibility(View.VISIBLE);
                textViewBankName.setVisibility(View.VISIBLE);
                textViewChequeDate.setVisibility(View.VISIBLE);
                chequeNo.setVisibility(View.VISIBLE);
                bankName.setVisibility(View.VISIBLE);
                chequeDate.setVisibility(View.VISIBLE);
                selectChequeDate.setVisibility(View.VISIBLE);
                chequeNo.setText("");
                bankName.setText("");
                chequeDate.setText("");
                payNextOnDate.setText("");
            }
        });//cheque.setOnClickListener() ends

        selectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked payment date is parsed into selectedDate for the future-date check in
                // save, and shown in the field through DateSet's formatter.
                datePickerDialog = new DatePickerDialog(FeesPay.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String date;
                        try {
                            selectedDate = sdf.parse(day + "-" + (month + 1) + "-" + year);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        date = dateSet.DateToFormatdmytodmyExam(day + "" + "/" + (month + 1) + "" + "/" + year, 0);
                        paymentDate.setText(date);
                    }
                }, year, month, day);
                datePickerDialog.show();
                // Clearing the error as the picker opens removes any message left by a failed save
                // before the user picks again.
                paymentDate.setError(null);
            }
        });//selectDate.setOnClickListener() ends

        selectChequeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog = new DatePickerDialog(FeesPay.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String date = dateSet.DateToFormatdmytodmyExam(day + "/" + (month + 1) + "/" + year, 0);
                        // payChequeDate holds the same formatted string that the field displays.
                        payChequeDate = dateSet.DateToFormatdmytodmyExam(day + "/" + (month + 1) + "/" + year, 0);
                        chequeDate.setText(date);
                    }
                }, year, month, day);
                datePickerDialog.show();
                chequeDate.setError(null);
            }
        });//selectChequeDate.setOnClickListener() ends

        selectPayNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog = new DatePickerDialog(FeesPay.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String date;
                        try {
                            // This is the only place selectedPayOnNextDate is assigned. The
                            // partial-payment save checks compare it with currentDate, so the date
                            // must be picked here rather than typed.
                            selectedPayOnNextDate = sdf.parse(day + "-" + (month + 1) + "-" + year);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        date = dateSet.DateToFormatdmytodmyExam(day + "/" + (month + 1) + "/" + year, 0);
                        // newPayOnNextDate keeps the same formatted string that is written to the
                        // field.
                        newPayOnNextDate = dateSet.DateToFormatdmytodmyExam(day + "/" + (month + 1) + "/" + year, 0);
                        payNextOnDate.setText(date);

                    }
                }, year, month, day);
                datePickerDialog.show();
                payNextOnDate.setError(null);
            }
        });//selectPayNextOnDate.setOnClickListener() ends

        // Each keystroke in the amount field recomputes total and decides whether the discount and
        // pay-next inputs are shown. The branch depends on whether the amount and discount fields
        // are empty, and all checks use studentRemainingFees as the cap.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty amount leaves total at the discount alone and brings back the discount
                // and pay-next inputs. The rejection branches below call amount.setText(""), which
                // runs this watcher again with empty text, so after a rejection the form always
                // ends up back here with everything visible.
                if(amount.getText().toString().equals("")){
                    total = feesDiscount.getText().toString().equals("") ? 0 : Integer.parseInt(feesDiscount.getText().toString());
                    textViewPayNextOn.setVisibility(View.VISIBLE);
                    payNextOnDate.setVisibility(View.VISIBLE);
                    selectPayNextDate.setVisibility(View.VISIBLE);
                    textViewDiscount.setVisibility(View.VISIBLE);
                    feesDiscount.setVisibility(View.VISIBLE);
                }//if() ends
                else if(feesDiscount.getText().toString().equals("")){
                    if(Integer.parseInt(String.valueOf(charSequence)) > studentRemainingFees){
                        Toast.makeText(FeesPay.this, "You can not enter amount more than remaining amount.",
                                Toast.LENGTH_LONG).show();
                        amount.setText("");
                        feesDiscount.setText("");
                        payNextOnDate.setText("");
                        total = 0;
                    }//if() ends
                    else if(Integer.parseInt(String.valueOf(charSequence)) == studentRemainingFees){
                        total = studentRemainingFees;
                        feesDiscount.setText("");
                        payNextOnDate.setText("");
                        textViewPayNextOn.setVisibility(View.GONE);
                        payNextOnDate.setVisibility(View.GONE);
                        selectPayNextDate.setVisibility(View.GONE);
                        textViewDiscount.setVisibility(View.GONE);
                        feesDiscount.setVisibility(View.GONE);
                    }//else if() ends
                    else{
                        total = Integer.parseInt(String.valueOf(charSequence));
                        textViewPayNextOn.setVisibility(View.VISIBLE);
                        payNextOnDate.setVisibility(View.VISIBLE);
                        selectPayNextDate.setVisibility(View.VISIBLE);
                        textViewDiscount.setVisibility(View.VISIBLE);
                        feesDiscount.setVisibility(View.VISIBLE);
                    }//else ends
                }//else if() ends
                else{
                    // With a discount present, total is the discount plus the new amount. For
                    // example, with 5000 remaining, a discount of 2000 and an amount of 3000 gives
                    // 5000. That hides only the pay-next inputs; the discount stays visible so it
                    // can still be edited.
                    int discount = Integer.parseInt(feesDiscount.getText().toString());
                    int fees = Integer.parseInt(String.valueOf(charSequence));
                    total = discount + fees;
                    if(total > studentRemainingFees){
                        Toast.makeText(FeesPay.this, "You can not enter total amount more than remaining amount.",
                                Toast.LENGTH_LONG).show();
                        amount.setText("");
                        feesDiscount.setText("");
                        payNextOnDate.setText("");
                        total = 0;
                    }//if() ends
                    else if(total == studentRemainingFees){
                        total = studentRemainingFees;
                        payNextOnDate.setText("");
                        textViewPayNextOn.setVisibility(View.GONE);
                        payNextOnDate.setVisibility(View.GONE);
                        selectPayNextDate.setVisibility(View.GONE);
                    }//else if() ends
                    else{
                        textViewPayNextOn.setVisibility(View.VISIBLE);
                        payNextOnDate.setVisibility(View.VISIBLE);
                        selectPayNextDate.setVisibility(View.VISIBLE);
                    }//else ends
                }//else ends
            }//onTextChanged() ends
        });//amount.addTextChangedListener() ends

        // This watcher mirrors the amount watcher from the discount side, reading the amount field
        // and the new discount text, so total is the same sum whichever field was edited last.
        feesDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty discount leaves total at the amount alone and brings back the amount
                // and pay-next inputs. The rejection branches below clear this field, which runs
                // this watcher again and lands here.
                if(feesDiscount.getText().toString().equals("")){
                    total = amount.getText().toString().equals("") ? 0 : Integer.parseInt(amount.getText().toString());
                    textViewAmount.setVisibility(View.VISIBLE);
                    amount.setVisibility(View.VISIBLE);
                    textViewPayNextOn.setVisibility(View.VISIBLE);
                    payNextOnDate.setVisibility(View.VISIBLE);
                    selectPayNextDate.setVisibility(View.VISIBLE);
                }//if() ends
                else if(amount.getText().toString().equals("")){
                    // With no amount, the discount alone is compared with the cap. A discount
                    // equal to the remaining fees sets total but leaves all visibility unchanged.
                    // A smaller one keeps the amount and pay-next inputs shown.
                    if(Integer.parseInt(String.valueOf(charSequence)) > studentRemainingFees){
                        Toast.makeText(FeesPay.this, "You can not enter discount amount more than remaining amount.",
                                Toast.LENGTH_LONG).show();
                        feesDiscount.setText("");
                        amount.setText("");
                        payNextOnDate.setText("");
                        total = 0;
                    }//if() ends
                    else if(Integer.parseInt(String.valueOf(charSequence)) == studentRemainingFees){
                        total = studentRemainingFees;
                    }//else if() ends
                    else{
                        total = Integer.parseInt(String.valueOf(charSequence));
                        textViewAmount.setVisibility(View.VISIBLE);
                        amount.setVisibility(View.VISIBLE);
                        textViewPayNextOn.setVisibility(View.VISIBLE);
                        payNextOnDate.setVisibility(View.VISIBLE);
                        selectPayNextDate.setVisibility(View.VISIBLE);
                    }//else ends
                }//else if() ends
                else{
                    // Both fields are filled, so total is their sum. For example, with 5000
                    // remaining, an amount of 4000 and a new discount of 1500 gives 5500, which
                    // shows a toast, clears both fields and the pay-next date, and resets total to
                    // 0.
                    int fees = Integer.parseInt(amount.getText().toString());
                    int discount = Integer.parseInt(String.valueOf(charSequence));
                    total = fees + discount;
                    if(total > studentRemainingFees){
                        Toast.makeText(FeesPay.this, "You can not enter total amount more than remaining amount.",
                                Toast.LENGTH_LONG).show();
                        amount.setText("");
                        feesDiscount.setText("");
                        payNextOnDate.setText("");
                        total = 0;
                    }//if() ends
                    else if(total == studentRemainingFees){
                        total = studentRemainingFees;
                        payNextOnDate.setText("");
                        textViewPayNextOn.setVisibility(View.GONE);
                        payNextOnDate.setVisibility(View.GONE);
                        selectPayNextDate.setVisibility(View.GONE);
                    }//else if() ends
                    else{
                        textViewPayNextOn.setVisibility(View.VISIBLE);
                        payNextOnDate.setVisibility(View.VISIBLE);
                        selectPayNextDate.setVisibility(View.VISIBLE);
                    }//else ends
                }//else ends
            }//onTextChanged() ends
        });//feesDiscount.addTextChangedListener() ends

        chequeNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A seventh character clears the whole cheque number rather than trimming it.
                // Together with the save check that rejects fewer than six, only exactly six
                // characters can reach the server.
                if(chequeNo.length() > 6){
                    Toast.makeText(FeesPay.this, "You can not enter more than 6 digit character.", Toast.LENGTH_SHORT).show();
                    chequeNo.setText("");
                }//if() ends
            }//onTextChanged() ends
        });//chequeNo.addTextChangedListener() ends

    }//init() ends

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity. The up arrow and a successful save both
        // come through here.
        super.onBackPressed();
    }//onBackPressed() ends

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so that fees_menu's items appear only once whenever
        // the options menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.fees_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu() ends

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each recognised item returns true to mark the click as handled; unknown items fall
        // through to the superclass.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }//if() ends
        if(item.getItemId() == R.id.menu_fees_tips){
            LoadTipsPopup();
            return true;
        }//if() ends
        if(item.getItemId() == R.id.menu_info_fees_details){
            LoadFeesDetails();
            return true;
        }//if() ends
        if(item.getItemId() == R.id.menu_save_fees){
            // Cash checks run in a fixed order, and each failure sets an error and focuses the
            // field: receipt number, then the "Select date" placeholder, then a payment date later
            // than today, then the amount rules that depend on total. For example, with 5000
            // remaining and an amount of 3000, total is 3000. The amount passes, but a pay-next
            // date not before today is still needed before saving.
            if(cash.isChecked()){
                status = "1";
                if(receiptNo.getText().toString().equals("")) {
                    receiptNo.setError("Please enter the receipt no.");
                    receiptNo.requestFocus();
                }//if() ends
                else if(paymentDate.getText().toString().equals("Select date")) {
                    paymentDate.setError("Please select the payment date.");
                    paymentDate.requestFocus();
                }//else if() ends
                else if(selectedDate.after(currentDate)){
                    paymentDate.setError("You can not select advance date for the payment.");
                    paymentDate.requestFocus();
                }//else if() ends
                else{
                    // A partial payment leaves money due, so it needs a non-empty, non-"0" amount
                    // and a pay-next date.
                    if(total < studentRemainingFees){
                        if(amount.getText().toString().equals("") || amount.getText().toString().equals("0")) {
                            amount.setError("Please enter amount.");
                            amount.requestFocus();
                        }//if() ends
                        else{
                            if(payNextOnDate.getText().toString().equals("")) {
                                payNextOnDate.setError("Please select Pay Next On Date.");
                                payNextOnDate.requestFocus();
                            }//if() ends
                            else{
                                // A pay-next date equal to today passes because before is strict.
                                if(selectedPayOnNextDate.before(currentDate)) {
                                    payNextOnDate.setError("You can not select past date for the pay on next date.");
                                    payNextOnDate.requestFocus();
                                }//if() ends
                                else{
                                    new SaveFeesDetails().execute();
                                }//else ends
                            }//else ends
                        }//else ends
                    }//if() ends
                    else if(total == studentRemainingFees){
                        if(amount.getText().toString().equals("")) {
                            amount.setError("Please enter amount.");
                            amount.requestFocus();
                        }//if() ends
                        else{
                            new SaveFeesDetails().execute();
                        }//else ends
                    }//else if() ends
                    else{
                        // Any other total, meaning one above the remaining fees, is saved without
                        // further checks.
                        new SaveFeesDetails().execute();
                    }//else ends
                }//else ends
            }//if() ends
            else if(cheque.isChecked()){
                // Cheque payments use the same receipt and payment date checks as cash, followed
                // by the cheque details.
                status = "0";
                if(receiptNo.getText().toString().equals("")) {
                    receiptNo.setError("Please enter the receipt no.");
                    receiptNo.requestFocus();
                }//if() ends
                else if(paymentDate.getText().toString().equals("Select date")) {
                    paymentDate.setError("Please select the payment date.");
                    paymentDate.requestFocus();
                }//else if() ends
                else if(selectedDate.after(currentDate)){
                    paymentDate.setError("You can not select advance date for the payment.");
                    paymentDate.requestFocus();
                }//else if() ends
                else{
                    // A partial cheque payment needs, in this order: an amount other than empty or
                    // "0", a cheque number of exactly six characters, a bank name, a cheque date,
                    // and a pay-next date not before today.
                    if(total < studentRemainingFees){
                        if(amount.getText().toString().equals("") || amount.getText().toString().equals("0")) {
                            amount.setError("Please enter amount.");
                            amount.requestFocus();
                        }//if() ends
                        else{
                            if(chequeNo.getText().toString().equals("")) {
                                chequeNo.setError("Please enter cheque number.");
                                chequeNo.requestFocus();
                            }//if() ends
                            else{
                                if(chequeNo.length() < 6) {
                                    chequeNo.setError("Please enter proper 6 digit cheque number.");
                                    chequeNo.requestFocus();
                                }//if() ends
                                else{
                                    if(bankName.getText().toString().equals("")) {
                                        bankName.setError("Please enter bank name.");
                                        bankName.requestFocus();
                                    }//if() ends
                                    else{
                                        if(chequeDate.getText().toString().equals("")) {
                                            chequeDate.setError("Please enter the cheque date.");
                                            chequeDate.requestFocus();
                                        }//if() ends
                                        else{
                                            if(payNextOnDate.getText().toString().equals("")) {
                                                payNextOnDate.setError("Please select pay next on date.");
                                                payNextOnDate.requestFocus();
                                            }//if() ends
                                            else{
                                                if(selectedPayOnNextDate.before(currentDate)) {
                                                    payNextOnDate.setError("You can not select past date for the pay on next date.");
                                                    payNextOnDate.requestFocus();
                                                }//if() ends
                                                else{
                                                    new SaveFeesDetails().execute();
                                                }//else ends
                                            }//else ends
                                        }//else ends
                                    }//else ends
                                }//else ends
                            }//else ends
                        }//else ends
                    }//if() ends
                    else if(total == studentRemainingFees){
                        // For a cheque that clears the balance, only the cheque number, bank name
                        // and cheque date are checked here; unlike the cash branch, the amount
                        // itself is not checked.
                        if(chequeNo.getText().toString().equals("")) {
                            chequeNo.setError("Please enter cheque number.");
                            chequeNo.requestFocus();
                        }//if() ends
                        else{
                            if(chequeNo.length() < 6) {
                                chequeNo.setError("Please enter proper 6 digit cheque number.");
                                chequeNo.requestFocus();
                            }//if() ends
                            else{
                                if(bankName.getText().toString().equals("")) {
                                    bankName.setError("Please enter bank name.");
                                    bankName.requestFocus();
                                }//if() ends
                                else{
                                    if(chequeDate.getText().toString().equals("")) {
                                        chequeDate.setError("Please enter the cheque date.");
                                        chequeDate.requestFocus();
                                    }//if() ends
                                    else{
                                        new SaveFeesDetails().execute();
                                    }//else ends
                                }//else ends
                            }//else ends
                        }//else ends
                    }//else if() ends
                    else{
                        new SaveFeesDetails().execute();
                    }//else ends
                }//else ends
            }//else if() ends
            // true is returned even when a check failed, so a rejected save still counts as a
            // handled click and the error shown on the field is the only feedback.
            return true;
        }//if() ends
        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected() ends

    /**
     * Shows a progress dialog, posts the studentId extra to api/studentfeesdetails, and on the UI
     * thread fills the summary views, the receipt number, the cap used by the watchers and the
     * paid-history lists.
     */
    class LoadStudentFeesDetails extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog ignores touches outside it and stays up until onPostExecute dismisses it,
            // on either the error path or the parse path.
            progressDialog = new ProgressDialog(FeesPay.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(FeesPay.this,
                    R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }//onPreExecute() ends

        @Override
        protected String doInBackground(String... params) {
            String result;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                //Shared Preference
                SharedPreferences globalSharedPreference = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // The stored base URL is joined to the path by plain string concatenation, so it
                // must end with a slash. If no base URL is stored, the result "nullapi/..." has no
                // protocol, the URL constructor throws, and the task returns "Default".
                String url = globalSharedPreference.getString("BaseUrl", null);

                URL urlObj = new URL(url + "api/studentfeesdetails");
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();

                // The token is created per request, and its two header values are sent as
                // Authorization and X-WSSE.
                WsseToken wsseToken = new WsseToken(FeesPay.this);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // Prepare parameters
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("studentId", getIntent().getExtras().getString("studentID"));
                // The body is a single form-encoded pair, studentId=<value>, written as UTF-8 to
                // match the declared content type.
                String params1 = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(params1);
                writer.flush();
                writer.close();
                outputStream.close();

                httpURLConnection.connect();

                // Only status 200 is read into the result. Another success code leaves the result
                // empty, which later fails JSON parsing. An HTTP error status makes getInputStream
                // throw, which ends in "Default".
                int status = httpURLConnection.getResponseCode();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                if (status == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }//while() ends
                }//if() ends
                else{
                    Log.d("Student Fees Details StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }//else ends
                result = stringBuilder.toString();

            } catch(MalformedURLException e){
                e.printStackTrace();
                // "Default" is the sentinel that onPostExecute checks to show the generic failure
                // toast instead of parsing.
                return "Default";
            } catch(Exception e){
                e.printStackTrace();
                return "Default";
            }
            return result;
        }//doInBackground() ends

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Student Fees Details Result ", s);
            if(s.equals("Default")){
                progressDialog.dismiss();
                Toast.makeText(FeesPay.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }//if() ends
            else{
                progressDialog.dismiss();
                JSONObject mainObj, feesDetails;
                JSONArray paidDetails;
                try {

                    mainObj = new JSONObject(s);

                    // The server supplies the last receipt number, which fills the receipt field
                    // so the user can edit it before saving.
                    receiptNo.setText(mainObj.getString("lastReceiptNo"));

                    feesDetails = mainObj.getJSONObject("studentFeesDetails");
                    paidDetails = mainObj.getJSONArray("paidDetail");

                    totalFees.setText("Total Fees\n\u20B9 " + feesDetails.getInt("totalFees"));
                    paidFees.setText("Paid Fees\n" + "\u20B9 " + feesDetails.getInt("paidFees"));
                    remainingFees.setText("Remaining Fees\n" + "\u20B9 " + feesDetails.getInt("remainingFees"));
                    // This value caps everything the amount and discount watchers accept, and it
                    // decides which save branch applies.
                    studentRemainingFees = feesDetails.getInt("remainingFees");
                    feesRemaining.setText("\u20B9 " + feesDetails.getInt("remainingFees"));
                    admissionDate.setText(dateSet.DateToFormatymdhmstodayMy(feesDetails.getJSONObject("createAt")
                            .getString("date"), 0));
                    fees.setText("\u20B9 " + feesDetails.getInt("courseFees"));
                    discount.setText("\u20B9 " + feesDetails.getString("discount"));
                    feesTotal.setText("\u20B9 " + feesDetails.getInt("totalFees"));
                    // A null payOnDate means nothing is scheduled, so the popup shows "No any due
                    // pending.". Otherwise the text combines the remaining amount with the due
                    // date formatted by DateSet.
                    if (feesDetails.isNull("payOnDate")) {
                        remainFees = "No any due pending.";
                    } else {
                        remainFees = "\u20B9 " + feesDetails.getInt("remainingFees") + " due on "
                                + dateSet.DateToFormatymdhmstodayMy(feesDetails.getJSONObject("payOnDate")
                                .getString("date"), 0);
                    }

                    // Each paid entry adds one element to all four lists, which keeps their
                    // indexes aligned. Mode 1 is shown as Cash and any other value as Cheque, and
                    // a null cheque number becomes "-". The lists are emptied first, as this runs
                    // on every resume.
                    paidAmount.clear();
                    paidDate.clear();
                    paidMode.clear();
                    paidChequeNo.clear();
                    if (paidDetails.length() != 0) {
                        for (int i = 0; i < paidDetails.length(); i++) {
                            JSONObject paidDetail = paidDetails.getJSONObject(i);
                            paidAmount.add(paidDetail.getString("amount"));
                            paidDate.add(dateSet.DateToFormatymdhmstodayMy(paidDetail.getJSONObject("paymentDate")
                                    .getString("date"), 0));
                            if(paidDetail.getInt("paymentMode") == 1){
                                paidMode.add("Cash");
                            }//if() ends
                            else{
                                paidMode.add("Cheque");
                            }//else ends
                            if(paidDetail.isNull("chequeno")){
                                paidChequeNo.add("-");
                            }//if() ends
                            else{
                                paidChequeNo.add(paidDetail.getString("chequeno"));
                            }//else ends
                        }//for() ends
                    }//if() ends
                } catch (JSONException e) {
                    // Any parse failure ends here, including the empty body left by a non-200
                    // success code. The raw response and the stored username are passed to
                    // AccessDenied to handle.
                    e.printStackTrace();
                    SharedPreferences globalsSharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = globalsSharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(FeesPay.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }//if() ends
                    else {
                        new AccessDenied(FeesPay.this, s, username).Check();
                    }//else ends
                }//catch() ends
            }//else ends
        }//onPostExecute() ends

    }//LoadStudentFeesDetails class ends

    /**
     * Posts the whole form to api/collectstudentfees. On success the screen closes; a duplicate
     * receipt number returns focus to the receipt field; any other server message is only toasted.
     */
    class SaveFeesDetails extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog also stays up until onPostExecute, which keeps the form from being
            // edited while the save request is in flight.
            progressDialog = new ProgressDialog(FeesPay.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(FeesPay.this,
                    R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }//onPreExecute() ends

        @Override
        protected String doInBackground(String... params) {
            String result;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                //Shared Preference
                SharedPreferences globalSharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String url = globalSharedPreferences.getString("BaseUrl", null);

                URL urlObj = new URL(url + "api/collectstudentfees");
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();

                WsseToken wsseToken = new WsseToken(FeesPay.this);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // Prepare parameters
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("studentId", getIntent().getExtras().getString("studentID"))
                        .appendQueryParameter("studentName", getIntent().getExtras().getString("studentName"))
                        .appendQueryParameter("paymentMode", status)
                        .appendQueryParameter("receiptNo", receiptNo.getText().toString())
                        .appendQueryParameter("payment_date", paymentDate.getText().toString())
                        .appendQueryParameter("payment_amount", amount.getText().toString())
                        .appendQueryParameter("discount", feesDiscount.getText().toString())
                        .appendQueryParameter("cheque_no", chequeNo.getText().toString())
                        .appendQueryParameter("bankDetail", bankName.getText().toString())
                        .appendQueryParameter("chequeDate", chequeDate.getText().toString())
                        .appendQueryParameter("payNextDate", payNextOnDate.getText().toString());
                // Every field goes into the body as typed, including empty discount, cheque and
                // pay-next values, and Uri.Builder URL-encodes each of them. paymentMode carries
                // the status field that the save handler set before starting the task.
                String params1 = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(params1);
                writer.flush();
                writer.close();
                outputStream.close();

                httpURLConnection.connect();

                // This local status is the HTTP code. It shadows the activity's status field,
                // whose value was already placed in the body above.
                int status = httpURLConnection.getResponseCode();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                if (status == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }//while() ends
                }//if() ends
                else{
                    Log.d("Save Fees Details StatusCode ", String.valueOf(httpURLConnection.getResponseCode()));
                }//else ends
                result = stringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "Default";
            } catch (Exception e) {
                e.printStackTrace();
                return "Default";
            }
            return result;
        }//doInBackground() ends

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Save Fees Details Result ", s);
            if(s.equals("Default")){
                progressDialog.dismiss();
                Toast.makeText(FeesPay.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }//if() ends
            else{
                progressDialog.dismiss();
                JSONObject feesDetails;
                try {
                    feesDetails = new JSONObject(s);
                    // The server's status is compared as the string "true". On success its message
                    // is toasted and onBackPressed finishes the activity.
                    if(feesDetails.getString("status").equals("true")){
                        Toast.makeText(getApplicationContext(), "" + feesDetails.getString("message"), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }//if() ends
                    else if(feesDetails.getString("message").equals("Receipt no is all ready in use.")){
                        Toast.makeText(getApplicationContext(), "" + feesDetails.getString("message"), Toast.LENGTH_SHORT).show();
                        receiptNo.requestFocus();
                    }//else if() ends
                    else{
                        Toast.makeText(getApplicationContext(), "" + feesDetails.getString("message"), Toast.LENGTH_SHORT).show();
                    }//else ends
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences globalsSharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = globalsSharedPreferences.getString("username", null);
                    if(s.equals(null)){
                        Toast.makeText(getApplicationContext(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }//if() ends
                    else{
                        // As in the loading task, the activity is passed, since AccessDenied may
                        // finish it.
                        new AccessDenied(FeesPay.this, s, username).Check();
                    }//else ends
                }//catch() ends
            }//else ends
        }//onPostExecute() ends

    }//SaveFeesDetails() class ends

    //LoadTipsPopup() method starts
    private void LoadTipsPopup() {

        //Initialize Dialog
        final Dialog dialog = new Dialog(this);

        //No Title for Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Inflate Layout
        View view = getLayoutInflater().inflate(R.layout.popup_fees_tips, null);

        //Make view as content in Dialog
        dialog.setContentView(view);

        // The popup's layout supplies its own close area; tapping it dismisses only this dialog
        // and leaves the form untouched.
        RelativeLayout close = view.findViewById(R.id.popup_fees_tips_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }//onClick() ends
        });//close.setOnClickListener() ends

        // The tips popup is static content from the layout and reads none of the activity's state.
        dialog.show();

    }//LoadTipsPopup() method ends

    //LoadFeesDetails() method starts
    private void LoadFeesDetails() {

        //Initialize Dialog
        final Dialog dialog = new Dialog(this);

        //No Title for Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Inflate Layout
        View view = getLayoutInflater().inflate(R.layout.popup_fees_full_details, null);

        //Make view as content in Dialog
        dialog.setContentView(view);

        // The history rows are built in code from the parallel lists filled by
        // LoadStudentFeesDetails. If the loading task has not finished, they are still empty.
        LinearLayout paidFees = view.findViewById(R.id.popup_fees_full_details_paidFees);
        // With no past payments, a single bold placeholder line replaces the list.
        if(paidAmount.size() == 0){
            TextView amountTextView = new TextView(this);
            amountTextView.setTextColor(Color.BLACK);
            amountTextView.setTextSize(15);
            amountTextView.setTypeface(null, Typeface.BOLD);
            amountTextView.setText("No Paid Amount Details");
            paidFees.addView(amountTextView);
        }//if() ends
        else{
            // k numbers the rows from 1 and always equals i + 1.
            int k = 1;
            for(int i=0;i<paidAmount.size();i++){
                TextView amountTextView = new TextView(this);
                View divider = new View(this);
                amountTextView.setTextColor(Color.BLACK);
                amountTextView.setTextSize(15);
                // Each divider is a plain View that is 2 pixels high and spans the full width; it
                // is given a grey background only when it is actually added.
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2);
                divider.setLayoutParams(lParams);
                // The payment mode picks the sentence. Cheque rows also show the cheque number
                // from paidChequeNo at the same index, which may be "-" when the server sent none.
                if(paidMode.get(i).equals("Cash")){
                    amountTextView.setText(Html.fromHtml("<b> " + k + "</b>. \u20B9 " + paidAmount.get(i).toString()
                            + " paid on <b><u>" + paidDate.get(i).toString() + "</u></b> through by Cash."));
                }//if() ends
                else{
                    amountTextView.setText(Html.fromHtml("<b> " + k + "</b>. \u20B9 " + paidAmount.get(i).toString()
                            + " paid on <b><u>" + paidDate.get(i).toString() + "</u></b> through by Bank (Cheque No."
                            + paidChequeNo.get(i).toString() + ")."));
                }//else ends
                k++;
                paidFees.addView(amountTextView);
                // Dividers go only between rows. For example, three payments give row, divider,
                // row, divider, row, so nothing follows the last entry.
                if(i < paidAmount.size() - 1){
                    divider.setBackgroundColor(Color.rgb(204, 204, 204));
                    paidFees.addView(divider);
                }//if() ends
            }//for() ends
        }//else ends

        remainingfeesTextView = view.findViewById(R.id.popup_fees_full_details_remainingFees);
        // remainFees is the text worked out at load time, so the popup shows the due state as of
        // the last load, not the amounts currently typed.
        remainingfeesTextView.setText(remainFees);

        RelativeLayout close = view.findViewById(R.id.popup_fees_full_details_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }//onClick() ends
        });//close.setOnClickListener() ends

        dialog.show();

    }//LoadFeesDetails() method ends

    //Convert first letter capital in every word of text
    public String EveryFirstLetterCapital(String string) {
        // The text is lowercased first, and then the first letter after each run of whitespace is
        // uppercased. For example, "hello wORLD" becomes "Hello World". Since digits do not reset
        // found, "1st year" becomes "1St Year", and because punctuation does not reset it either,
        // only the first letter of a hyphenated word is raised.
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i])) {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

}//FeesPay class ends
