/*
 * Shows a fee report for one batch of students. On each resume it checks for a network, posts the
 * branch id to the batch list endpoint and fills a spinner with the returned batch names; each
 * spinner selection then posts that batch's id to the fee history endpoint. Both requests run in
 * AsyncTasks that read the base address from the CCPreferences store, send Authorization and
 * X-WSSE headers from WsseToken, and return either the raw body or the sentinel "Default" when the
 * request throws. The batch task fills the parallel batchId and batchName lists that the spinner
 * listener reads by position, so the lists and the spinner adapter are rebuilt together. The
 * student task fills three total labels and a list of students sorted by first name, and hands any
 * reply that fails to parse to AccessDenied.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the platform Fragment, so getActivity() returns null once the fragment is detached; both
 * tasks check for this before touching views.
 */
public class FeesReportFragment extends Fragment {

    Spinner batchNameSpinner;
    ListView studentList;
    TextView totalFees, paidFees, remainingFees;
    /**
     * Parallel lists filled by LoadBatchList: entry i of batchId is the id for the name at entry i
     * of batchName. Both are null until the first batch reply arrives, but the spinner has no
     * items before then, so the listener never reads them early.
     */
    ArrayList<String> batchId, batchName;
    /**
     * selectedId is the batch id that LoadStudentList sends, and selectedPos is the spinner
     * position it came from. For example, position 1 with batchId ["4","9"] gives selectedId 9.
     */
    int selectedId, selectedPos;
    FeesReportAdapter feesReportAdapter;
    /**
     * Kept so that onPostExecute can find the empty-list view after onCreateView has returned.
     */
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without this the system never calls onCreateOptionsMenu below.
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.fees_list_fragment, container, false);

        batchNameSpinner = view.findViewById(R.id.fees_list_batchList);
        studentList = view.findViewById(R.id.fees_list_studentList);
        totalFees = view.findViewById(R.id.fees_list_totalFees);
        paidFees = view.findViewById(R.id.fees_list_paidFees);
        remainingFees = view.findViewById(R.id.fees_list_remainingFees);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already placed in the shared options menu, so this screen shows none.
        menu.clear();
    }

    /**
     * Called from onResume, so each return to the screen reloads the batches and attaches a fresh
     * listener. The listener is set after the batch task starts, but that task's result is
     * delivered on the main thread after init returns, so the listener is in place before the
     * spinner gets items.
     */
    private void init() {

        checkConnection();

        batchNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The adapter is built from batchName, so pos indexes it directly, and two batches
                // that share a name each keep their own id.
                selectedPos = pos;
                // parseInt throws NumberFormatException for a non-numeric id, and nothing here
                // catches it. Each selection starts a new student load, including the selection
                // the spinner makes for its first item after the adapter is set.
                selectedId = Integer.parseInt(batchId.get(selectedPos));

                new LoadStudentList().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Only a null active network counts as offline. With no network the Retry button reruns this
     * check, so the dialog reappears until a network is found, and the batch list loads on the
     * first success.
     */
    private void checkConnection() {
        ConnectivityManager connectMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNwInfo = connectMgr.getActiveNetworkInfo();

        if (activeNwInfo != null) {
            new LoadBatchList().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkConnection();
                }
            });

            builder.show();
        }
    }

    /**
     * Posts the batch id and fills the totals and the student list from the JSON reply. selectedId
     * is read when doInBackground runs, not when the task is created.
     */
    class LoadStudentList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog covers the screen until onPostExecute dismisses it; touches outside it do
            // not close it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... parameter) {

            // Stays "Default" only if something throws before the body is turned into a string,
            // and onPostExecute treats that value as a failed request.
            String studentListResponse = "Default";

            StringBuilder studentListStringBuilder = new StringBuilder();
            BufferedReader studentListBufferedReader = null;
            OutputStream studentListOutputStream;
            HttpURLConnection studentListHttpUrlConnection;

            try {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

                String baseUrl = sharedPreferences.getString("BaseUrl", null);

                // The path is appended straight to BaseUrl, so the stored value must end with a
                // slash. If BaseUrl is missing, the address becomes
                // "nullapi/studentfeeshistories", which has no protocol, so new URL throws and the
                // task returns "Default".
                URL studentListURL = new URL(baseUrl + "api/studentfeeshistories");
                studentListHttpUrlConnection = (HttpURLConnection) studentListURL.openConnection();

                WsseToken wsseToken = new WsseToken(getActivity());

                studentListHttpUrlConnection.setRequestMethod("POST");
                studentListHttpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                studentListHttpUrlConnection.setRequestProperty("Content-Language", "en-US");
                studentListHttpUrlConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                studentListHttpUrlConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                studentListHttpUrlConnection.setDoOutput(true);

                // Sends the form body batchId=<selectedId>, for example batchId=12.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("batchId", String.valueOf(selectedId));
                String query = builder.build().getEncodedQuery();

                //Write
                studentListOutputStream = studentListHttpUrlConnection.getOutputStream();
                // The body must be written and its stream closed before the status is read.
                // getOutputStream has already opened the connection, so the connect() call below
                // has nothing left to do.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(studentListOutputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                studentListOutputStream.close();

                studentListHttpUrlConnection.connect();

                //Read
                int statusCode = studentListHttpUrlConnection.getResponseCode();

                studentListBufferedReader = new BufferedReader(new InputStreamReader(studentListHttpUrlConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    String line = studentListBufferedReader.readLine();
                    while (line != null) {
                        studentListStringBuilder.append(line);
                        line = studentListBufferedReader.readLine();
                    }
                } else {
                    Log.d("StudentList StatusCode", String.valueOf(studentListHttpUrlConnection.getResponseCode()));
                }

                // An empty string here is not "Default", so onPostExecute tries to parse it,
                // fails, and takes the JSONException path.
                studentListResponse = studentListStringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return studentListResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            Log.d("Student List Result ", response);

            // The user left the screen while it loaded: there is nothing to show the students on.
            if (getActivity() == null) {
                return;
            }

            if (response.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                ArrayList<FeesReportDetails> feesReportDetailsArrayList = new ArrayList<>();

                JSONObject jsonObject;
                JSONArray feesJsonArray;
                JSONObject feesJsonObject;

                try {
                    jsonObject = new JSONObject(response);
                    feesJsonArray = jsonObject.getJSONArray("studentfeeslist");

                    // The three totals come from the top level of the reply. remainingFees uses
                    // get rather than getString, so any JSON value there is shown in its toString
                    // form.
                    totalFees.setText("Total Fees" + "\n" + "\u20B9 " + jsonObject.getString("totalfees"));
                    paidFees.setText("Paid Fees" + "\n" + "\u20B9 " + jsonObject.getString("paidfees"));
                    remainingFees.setText("Remaining Fees" + "\n" + "\u20B9 " + jsonObject.get("remaingfees"));

                    // Rows are built from the sorted copy. The emptiness test below uses the
                    // original array, which has the same length.
                    JSONArray jsonArray = SortArray(feesJsonArray);

                    if (feesJsonArray.length() == 0) {
                        // With no students the adapter below is still set, with an empty list, so
                        // the list shows this empty-text view.
                        studentList.setEmptyView(view.findViewById(R.id.fees_list_emptyTextView));
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            feesJsonObject = jsonArray.getJSONObject(i);

                            FeesReportDetails feesReportDetails = new FeesReportDetails();

                            feesReportDetails.studentId = feesJsonObject.getString("id");
                            // A missing key, or a fee field that is not an integer, throws
                            // JSONException. That sends the whole list into the catch branch, not
                            // just this student.
                            feesReportDetails.studentName = feesJsonObject.getString("firstname") + " " + feesJsonObject.getString("middleName") + " " + feesJsonObject.getString("lastname");
                            feesReportDetails.fees = feesJsonObject.getInt("totalfees");
                            feesReportDetails.discount = feesJsonObject.getInt("discount");
                            feesReportDetails.paid = feesJsonObject.getInt("paidfees");
                            feesReportDetails.remaining = feesJsonObject.getInt("remaingfees");
                            feesReportDetails.dueDate = feesJsonObject.getString("duedate");
                            feesReportDetails.gender = feesJsonObject.getString("gender");

                            feesReportDetailsArrayList.add(feesReportDetails);
                        }
                    }
                    // A new adapter replaces the rows of the previously selected batch.
                    feesReportAdapter = new FeesReportAdapter(getActivity(), feesReportDetailsArrayList);
                    studentList.setAdapter(feesReportAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);

                    if (response.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        // A reply that fails to parse goes to AccessDenied.Check together with the
                        // stored username.
                        AccessDenied accessDenied = new AccessDenied(getActivity(), response, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Posts the stored BranchId and turns the reply's batchListEntity array into the two batch
     * lists and the spinner's adapter.
     */
    class LoadBatchList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... parameter) {

            String batchListResponse = "Default";

            StringBuilder batchListStringBuilder = new StringBuilder();
            BufferedReader batchListBufferedReader = null;
            OutputStream batchListOutputStream;
            HttpURLConnection batchListHttpUrlConnection;

            try {
                SharedPreferences preferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

                String baseUrl = preferences.getString("BaseUrl", null);

                URL batchListURL = new URL(baseUrl + "api/batchlist");

                batchListHttpUrlConnection = (HttpURLConnection) batchListURL.openConnection();

                WsseToken wsseToken = new WsseToken(getActivity());

                batchListHttpUrlConnection.setRequestMethod("POST");
                batchListHttpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                batchListHttpUrlConnection.setRequestProperty("Content-Language", "en-US");
                batchListHttpUrlConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                batchListHttpUrlConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                batchListHttpUrlConnection.setDoOutput(true);

                // The branch comes from the BranchId preference and is sent as branchId=<value>.
                // The request otherwise follows the same address, header and status rules as the
                // student task.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("branchId", preferences.getString("BranchId", null));
                String query = builder.build().getEncodedQuery();

                //Write
                batchListOutputStream = batchListHttpUrlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(batchListOutputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                batchListOutputStream.close();

                batchListHttpUrlConnection.connect();

                //Read
                int statusCode = batchListHttpUrlConnection.getResponseCode();

                batchListBufferedReader = new BufferedReader(new InputStreamReader(batchListHttpUrlConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String line = batchListBufferedReader.readLine();
                    while (line != null) {
                        batchListStringBuilder.append(line);
                        line = batchListBufferedReader.readLine();
                    }
                } else {
                    Log.d("BatchList StatusCode ", String.valueOf(batchListHttpUrlConnection.getResponseCode()));
                }

                batchListResponse = batchListStringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return batchListResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            Log.d("BatchList Result ", response);

            // The user left the screen while it loaded: there is nothing to show the batches on.
            if (getActivity() == null) {
                return;
            }

            if (response.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jsonObject;
                JSONArray jsonArray;
                JSONObject batchObject;
                progressDialog.dismiss();

                // New lists replace the old ones before parsing. A failed parse leaves them empty,
                // or holding only the entries read before the failure, and the spinner below is
                // built from whatever they hold.
                batchId = new ArrayList<>();
                batchName = new ArrayList<>();

                try {
                    jsonObject = new JSONObject(response);
                    jsonArray = jsonObject.getJSONArray("batchListEntity");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        batchObject = jsonArray.getJSONObject(i);
                        // Adding at index i appends, because i always equals the current size.
                        // This keeps both lists aligned by position.
                        batchId.add(i, batchObject.getString("id"));
                        batchName.add(i, batchObject.getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);

                    if (response.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), response, username);
                        accessDenied.Check();
                    }
                }

                // Setting the adapter makes the spinner select its first item, which fires the
                // listener from init and starts LoadStudentList for that batch. With no items,
                // nothing is selected and no student load starts.
                ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, batchName);
                batchNameSpinner.setAdapter(arrayAdapter);
            }
        }
    }

    /**
     * Returns a new array of the same objects ordered by firstname using String.compareTo. That
     * comparison goes by character code and is case-sensitive: "Zoe" sorts before "adam" because
     * 'Z' (90) is below 'a' (97). Collections.sort is stable, so students with equal first names
     * keep the server's order. A non-object element makes getJSONObject throw to the caller.
     */
    public JSONArray SortArray(JSONArray jsonArray) throws JSONException {
        // JSONArray has no method to sort so we first copy it to a List
        List jsonList = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++)
            jsonList.add(jsonArray.getJSONObject(i));

        // Now we sort the ArrayList with a Comparator
        Collections.sort(jsonList, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                // If a lacks firstname, both keys stay "" and the pair compares equal. If only b
                // lacks it, b compares as "" and goes first.
                String key1 = "";
                String key2 = "";
                try {
                    key1 = a.getString("firstname");
                    key2 = b.getString("firstname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return key1.compareTo(key2);
            }
        });
        // And we copy the sorted data to a new JSONArray
        return new JSONArray(jsonList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume, not just once, so coming back to this screen repeats the
        // network check and both loads.
        init();
    }
}
