/*
 * Loads and shows an expense report for a date range: on every resume it resets the two date
 * buttons, attaches click handlers and starts a LoadAllExpensesDetails task. That task posts the
 * branch id and both button dates to the server's expense details endpoint. It then fills the
 * income, expense and profit or loss texts and the expense list from the JSON reply. Picking a new
 * date on either button starts another load, so the button texts are the only place the chosen
 * range is kept.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpensesReportFragment extends Fragment{

    /**
     * Kept so onPostExecute can look up the empty-list view after the layout was inflated.
     */
    View view;
    FloatingActionButton createExpenses;
    TextView totalIncome,totalExpenses,profit,loss;
    Button startDate,endDate;
    ListView expensesList;
    ExpensesReportAdapter expensesReportAdapter;
    /**
     * One shared formatter, used both to put dates on the buttons and to turn button text into
     * request parameters.
     */
    DateSet dateSet=new DateSet();

    /**
     * Today's date from init; both date pickers open on it rather than on the date currently shown
     * on their button.
     */
    int day,month,year;
    Calendar calendar;
    DatePickerDialog datePickerDialog;
    String currentDate,pastDate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.expenses_report_fragment,container,false);
        totalIncome = view.findViewById(R.id.expenses_report_fragment_totalIncome);
        totalExpenses = view.findViewById(R.id.expenses_report_fragment_totalExpenses);
        profit = view.findViewById(R.id.expenses_report_fragment_profit);
        loss = view.findViewById(R.id.expenses_report_fragment_loss);
        startDate = view.findViewById(R.id.expenses_report_fragment_startDate);
        endDate = view.findViewById(R.id.expenses_report_fragment_endDate);
        expensesList = view.findViewById(R.id.expenses_report_fragment_expensesList);
        createExpenses = view.findViewById(R.id.expenses_report_fragment_createExpense);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu,menuInflater);
        // Removes every item already in the menu, so the toolbar shows no options while this
        // report is on screen.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because init runs on each resume, coming back from ExpensesCreate resets the range and
        // reloads, so a new expense shows up.
        init();
    }

    private void init() {
        calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so the d/m/y strings below add 1; for example MONTH 2
        // becomes "…/3/…".
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        currentDate = dateSet.DateToFormatdmytodmy(day+"/"+(month+1)+"/"+year,0);
        // Same date string with an offset of -30 instead of 0; its result becomes the start of the
        // default range.
        pastDate = dateSet.DateToFormatdmytodmy(day+"/"+(month+1)+"/"+year,-30);
        startDate.setText(pastDate);
        endDate.setText(currentDate);
        // Runs after the button texts are set, because the background step reads the range back
        // from those buttons.
        new LoadAllExpensesDetails().execute();
        createExpenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ExpensesCreate.class);
                getActivity().startActivity(intent);
            }
        });
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // monthOfYear arrives 0-based, like Calendar.MONTH, hence the +1 before
                // formatting; the initial year, month and day are passed unchanged for the same
                // reason.
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int years, int monthOfYear, int dayOfMonth) {
                        String dateSelected = dateSet.DateToFormatdmytodmy(dayOfMonth + "/" + (monthOfYear + 1) + "/" + years, 0);
                        startDate.setText(dateSelected);
                        // Each pick starts a fresh task with its own progress dialog; the other
                        // button keeps its date.
                        new LoadAllExpensesDetails().execute();
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int years, int monthOfYear, int dayOfMonth) {
                        String dateSelected = dateSet.DateToFormatdmytodmy(dayOfMonth + "/" + (monthOfYear + 1) + "/" + years, 0);
                        endDate.setText(dateSelected);
                        new LoadAllExpensesDetails().execute();
                    }
                }, year, month, (day));
                datePickerDialog.show();
            }
        });
    }

    /**
     * Runs one report request: a blocking progress dialog on the UI thread, the HTTP POST off it,
     * then JSON parsing and view updates back on the UI thread.
     */
    public class LoadAllExpensesDetails extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // getActivity() is used here, in the background step and in onPostExecute; when the
            // fragment is gone by then, the background step fails and onPostExecute returns early.
            progressDialog =  new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            StringBuilder result= new StringBuilder();
            try {
                // Base URL and branch id come from the app's saved preferences; the URL string is
                // formed by direct concatenation with "api/expensedetails".
                SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String urlBase=sharedPreferences.getString("BaseUrl",null);
                String branch=sharedPreferences.getString("BranchId",null);
                URL url = new URL(urlBase+"api/expensedetails");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The token supplies both the Authorization and X-WSSE header values for this
                // request.
                WsseToken wsseToken = new WsseToken(getActivity());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                connection.setRequestProperty("X-WSSE",wsseToken.getWsseHeader() );
                connection.setDoOutput(true);
                // Form body of branchId, startDate and endDate, URL-encoded by Uri.Builder; the
                // dates are re-formatted from the button text into the server's format.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId",branch)
                        .appendQueryParameter("startDate",dateSet.DateToFormatdmytodmyExam(startDate.getText().toString(),0))
                        .appendQueryParameter("endDate",dateSet.DateToFormatdmytodmyExam(endDate.getText().toString(),0));
                String query = builder.build().getEncodedQuery();
                // Getting the output stream opens the connection, so the body is sent before the
                // explicit connect call.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();
                int responseCode = connection.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // A non-200 status that does not throw ends with an empty string returned, not
                // "Default".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                }else{
                    Log.d("Expense Details Status Code", String.valueOf(connection.getResponseCode()));
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Marker value for any exception; onPostExecute tests for exactly this string.
            return "Default";
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            Log.d("Expense Details Result",string);
            // The user left the screen while it loaded: there is nothing to show the report on.
            if(getActivity() == null){
                return;
            }
            // Both branches dismiss the dialog before anything else is shown.
            if(string.equals("Default")){
                progressDialog.dismiss();
                Toast.makeText(getActivity(),"Sorry, something went wrong",Toast.LENGTH_SHORT).show();
            }else{
                progressDialog.dismiss();
                try {
                    ArrayList<ExpensesReportDetails> expensesReportDetailsArrayList = new ArrayList<>();
                    // An empty reply from a non-200 status fails here with JSONException; the
                    // catch only logs, so the previous figures and list stay on screen.
                    JSONObject jsonObject = new JSONObject(string);
                    JSONArray jsonArray = jsonObject.getJSONArray("expenseResult");
                    JSONObject object = jsonObject.getJSONObject("totalResult");
                    // totalIncome is read as a string and parsed, while totalExpense is read as a
                    // number; each must be numeric or parsing fails before any text is set.
                    double income = Double.parseDouble(object.getString("totalIncome"));
                    double expense = object.getDouble("totalExpense");
                    // For example income 5000 and expense 7000 give -2000.0, so the loss text
                    // reads "Loss\n₹ -2000.0" and the profit view is hidden. A result of exactly 0
                    // counts as profit.
                    double profitLossResult = income-expense;
                    totalIncome.setText("Total Income\n₹ "+object.getString("totalIncome"));
                    totalExpenses.setText("Total Expense\n₹ "+object.getDouble("totalExpense"));
                    if(profitLossResult<0){
                        loss.setText("Loss\n₹ "+String.valueOf(profitLossResult));
                        loss.setVisibility(View.VISIBLE);
                        profit.setVisibility(View.GONE);
                    }else{
                        profit.setText("Profit\n₹ "+String.valueOf(profitLossResult));
                        profit.setVisibility(View.VISIBLE);
                        loss.setVisibility(View.GONE);
                    }
                    // With no rows the empty-state view is attached, but the adapter below is
                    // still replaced by one with an empty list, which clears any earlier rows.
                    if(jsonArray.length()==0){
                        expensesList.setEmptyView(view.findViewById(R.id.expenses_report_fragment_emptyView));
                    }else{
                        for(int i=0;i<jsonArray.length();i++){
                            // Every row must have all seven keys, and "id" must be an integer; one
                            // missing key aborts the whole loop through the JSONException catch.
                            JSONObject expenseObject = jsonArray.getJSONObject(i);
                            ExpensesReportDetails expensesReportDetails = new ExpensesReportDetails();
                            expensesReportDetails.expenseId = expenseObject.getInt("id");
                            expensesReportDetails.expenseDate = expenseObject.getString("expenseDate");
                            expensesReportDetails.categoryName = expenseObject.getString("categoryName");
                            expensesReportDetails.description = expenseObject.getString("expenseDescription");
                            expensesReportDetails.amount = expenseObject.getString("expenseAmount");
                            expensesReportDetails.paymentMode = expenseObject.getString("mode");
                            expensesReportDetails.notes = expenseObject.getString("note");
                            expensesReportDetailsArrayList.add(expensesReportDetails);
                        }
                    }
                    expensesReportAdapter = new ExpensesReportAdapter(getActivity(),expensesReportDetailsArrayList);
                    expensesList.setAdapter(expensesReportAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
