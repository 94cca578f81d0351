/*
 * Shows one day's SMS history for the stored branch, with totals for sent, successful and failed
 * messages. On view creation it sets the date to today, checks for a network and starts
 * LoadSMSHistory. That task posts branch, date, start 0 and limit to the history endpoint with
 * WSSE headers, then fills the counters and list from the JSON reply. The calendar menu item picks
 * another day, resets limit to 5 and reloads. A footer button runs LoadMoreSMSHistoryTask, which
 * refetches from row 0 with limit plus 5, replaces the adapter and raises limit. cDate and limit
 * are the request state both tasks share.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class SMSHistoryFragment extends Fragment {

    //TODO: Views
    TextView currentDate, totalSMS, successSMS, failedSMS;
    ListView smsHistoryList;
    Button loadMoreData;
    /**
     * The inflated root is kept so the tasks can look up the empty-list view again after the load.
     */
    View view;

    //TODO: DatePicker
    DatePickerDialog datePickerDialog;
    Calendar calendar;
    /**
     * Set only in onCreateView, so the date picker always opens on the day the view was created,
     * not on the day last picked.
     */
    int cDay, cMonth, cYear;
    /**
     * The selected day in the form DateToFormatdmytodmy produces. Both tasks convert it again
     * before sending it.
     */
    String cDate;

    //TODO: Number of SMS entries requested
    int limit = 5;

    DateSet dateSet = new DateSet();
    /**
     * A placeholder that is replaced by a new adapter each time a reply is parsed.
     */
    SMSHistoryAdapter smsHistoryAdapter = new SMSHistoryAdapter();

    //TODO: Displaying fragment view
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.sms_history_fragment, container, false);

        currentDate = view.findViewById(R.id.sms_history_fragment_date);
        totalSMS = view.findViewById(R.id.sms_history_fragment_totalSMS);
        successSMS = view.findViewById(R.id.sms_history_fragment_successSMS);
        failedSMS = view.findViewById(R.id.sms_history_fragment_failedSMS);

        smsHistoryList = view.findViewById(R.id.sms_history_fragment_SMSList);
        smsHistoryList.setEmptyView(view.findViewById(R.id.sms_history_fragment_emptyView));

        // Built in code rather than in the layout. It is attached as a list footer only when a
        // reply fills the requested page.
        loadMoreData = new Button(getActivity());
        loadMoreData.setText("Click to Load More SMS...");
        loadMoreData.setTextSize(15);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadMoreData.setLayoutParams(lp);
        loadMoreData.setTypeface(null, Typeface.BOLD);

        //TODO: Getting Current Date
        calendar = Calendar.getInstance();
        cDay = calendar.get(Calendar.DAY_OF_MONTH);
        cMonth = calendar.get(Calendar.MONTH);
        cYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. For example, day 5 with month index 2
        // gives "5/3/" followed by the year before formatting.
        cDate = dateSet.DateToFormatdmytodmy(cDay + "/" + (cMonth + 1) + "/" + cYear, 0);
        currentDate.setText(dateSet.DateToFormatdmytodaydmy(cDate, 0));

        // A load starts on every view creation, so returning to this fragment always refetches
        // today's first page.
        checkConnection();

        return view;
    }

    //TODO: Checking Connection For LoadSMSHistory
    private void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Any non-null active network counts as online. The request itself can still fail later
        // and end in the "Default" path.
        if (activeNetInfo != null) {
            new LoadSMSHistory().execute();
        } else {

            AlertDialog.Builder noInternetBuilder = new AlertDialog.Builder(getActivity());
            noInternetBuilder.setTitle("No Internet Connection");
            noInternetBuilder.setIcon(R.mipmap.ic_launcher);
            noInternetBuilder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            noInternetBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry runs the whole check again, so the dialog keeps coming back until a
                    // network is found.
                    checkConnection();
                }
            });
            noInternetBuilder.show();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the activity or other fragments, leaving only the
        // calendar item.
        menu.clear();
        inflater.inflate(R.menu.calender_date, menu);
    }

    //TODO: Select Date
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_choose_date) {
            datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {

                    // Follows the same formatting path as onCreateView. The picker also reports a
                    // zero-based month.
                    cDate = dateSet.DateToFormatdmytodmy(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year, 0);
                    currentDate.setText(dateSet.DateToFormatdmytodaydmy(cDate, 0));
                    // A newly chosen day starts again from the first page of 5 rows.
                    limit = 5;
                    new LoadSMSHistory().execute();
                }
            }, cYear, cMonth, cDay);
            datePickerDialog.show();
        }

        // The result of super is always returned, even when the date item was handled here.
        return super.onOptionsItemSelected(item);
    }

    //TODO: Code for getting data
    class LoadSMSHistory extends AsyncTask<String, String, String> {
        /**
         * Each task instance owns its own dialog, which onPostExecute dismisses on every path that
         * reaches it.
         */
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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection;
            try {
                // Runs on a background thread. If the fragment is detached, getActivity is null,
                // and the resulting exception is caught below and turned into "Default".
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // The base URL is joined straight to the path, so it must end with "/". If it is
                // missing, the URL becomes "nullapi/..." and construction throws
                // MalformedURLException.
                String baseURL = sharedPreferences.getString("BaseUrl", null);
                sharedPreferences.getString("userId", null);

                URL url = new URL(baseURL + "api/sms/historys");
                urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken wsseToken = new WsseToken(getActivity());
                String authHeader = wsseToken.getAuthorizationHeader();
                String wsseHeader = wsseToken.getWsseHeader();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", authHeader);
                urlConnection.setRequestProperty("X-WSSE", wsseHeader);
                urlConnection.setDoOutput(true);

                String dates = dateSet.DateToFormatdmytomdy(cDate, 0);
                // Form body with start fixed at 0, so every request fetches from the first row.
                // For example, limit 5 sends start=0&limit=5. A missing BranchId goes out as the
                // text "null" through String.valueOf.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", String.valueOf(sharedPreferences.getString("BranchId", null)))
                        .appendQueryParameter("date", dates)
                        .appendQueryParameter("start", String.valueOf(0))
                        .appendQueryParameter("limit", String.valueOf(limit));

                // The encoded query string is written as the x-www-form-urlencoded request body.
                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                // For error status codes HttpURLConnection throws here, and the catch turns that
                // into "Default". Other non-200 codes fall through and return an empty string.
                BufferedReader read = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    while ((line = read.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("SMSHistory StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                // On status 200 the body lines are joined without newlines. Any other status that
                // reaches this point returns "".
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sentinel for every caught failure. onPostExecute tests for exactly this string.
            return "Default";
        }

        @Override
        protected void onPostExecute(String dataFromAPI) {
            super.onPostExecute(dataFromAPI);
            Log.d("SMSHistory Results ", dataFromAPI);
            // The user left the screen while it loaded: there is nothing to show the history on.
            if (getActivity() == null) {
                return;
            }

            if (dataFromAPI.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

            } else {

                progressDialog.dismiss();
                ArrayList<SMSHistoryDetails> smsHistoryArray = new ArrayList<SMSHistoryDetails>();

                try {
                    // A body that is not a JSON object, including the empty string from a non-200
                    // reply, lands in the JSONException branch.
                    JSONObject jsonObject = new JSONObject(dataFromAPI);

                    // These are the server's totals and are independent of how many rows this page
                    // returned.
                    totalSMS.setText("Total Sent \n" + jsonObject.getString("TotalSent"));
                    successSMS.setText("Success \n" + jsonObject.getString("Success"));
                    failedSMS.setText("Failed \n" + jsonObject.getString("Failed"));

                    JSONArray jsonArray = jsonObject.getJSONArray("SmsHistory");

                    // With no rows the list shows its empty view. The adapter set below then holds
                    // an empty list.
                    if (jsonArray.length() == 0) {
                        smsHistoryList.setEmptyView(view.findViewById(R.id.sms_history_fragment_emptyView));
                        smsHistoryList.removeFooterView(loadMoreData);
                    } else {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            SMSHistoryDetails smsHistoryDetails = new SMSHistoryDetails();
                            JSONObject smsHistoryContent = jsonArray.getJSONObject(i);

                            smsHistoryDetails.studentName = smsHistoryContent.getString("name");
                            smsHistoryDetails.mobileNumber = smsHistoryContent.getString("number");
                            smsHistoryDetails.message = smsHistoryContent.getString("massage");
                            smsHistoryDetails.errorMessage = smsHistoryContent.getString("errorMessage");
                            // The send time sits in a nested "date" object under its own "date"
                            // key.
                            smsHistoryDetails.messageDate = smsHistoryContent.getJSONObject("date").getString("date");

                            smsHistoryArray.add(smsHistoryDetails);
                        }

                    }

                    // Worked with limit 5: 3 rows removes the footer; exactly 5 removes and then
                    // re-adds it, so it stays; more than 5 only adds it.
                    if (jsonArray.length() <= limit) {
                        smsHistoryList.removeFooterView(loadMoreData);
                    }
                    if (jsonArray.length() >= limit) {
                        smsHistoryList.addFooterView(loadMoreData);
                    }

                    // A fresh adapter each load, so any filter snapshot held by the old one is
                    // dropped.
                    smsHistoryAdapter = new SMSHistoryAdapter(getActivity(), smsHistoryArray);
                    smsHistoryList.setAdapter(smsHistoryAdapter);
                    // The listener is set again after every parsed reply, replacing the previous
                    // one on the same button.
                    loadMoreData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LoadMoreSMSHistoryTask().execute();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences preferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String user = preferences.getString("username", null);
                    if (dataFromAPI.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        // A reply that is not valid JSON is passed with the stored username to
                        // AccessDenied for its own handling.
                        new AccessDenied(getActivity(), dataFromAPI, user).Check();
                    }

                }
            }
        }
    }

    /**
     * Repeats LoadSMSHistory's request with a page 5 rows larger. Because start stays 0, the whole
     * longer list is refetched and the list is rebuilt rather than appended to.
     */
    class LoadMoreSMSHistoryTask extends AsyncTask<String, String, String> {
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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection;
            try {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseURL = sharedPreferences.getString("BaseUrl", null);

                URL url = new URL(baseURL + "api/sms/historys");
                urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken wsseToken = new WsseToken(getActivity());
                String authHeader = wsseToken.getAuthorizationHeader();
                String wsseHeader = wsseToken.getWsseHeader();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", authHeader);
                urlConnection.setRequestProperty("X-WSSE", wsseHeader);
                urlConnection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", String.valueOf(sharedPreferences.getString("BranchId", null)))
                        .appendQueryParameter("date", dateSet.DateToFormatdmytomdy(cDate, 0))
                        .appendQueryParameter("start", String.valueOf(0))
                        .appendQueryParameter("limit", String.valueOf(limit + 5));

                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                BufferedReader read = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    while ((line = read.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("SMSHistory StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String dataFromAPI) {
            super.onPostExecute(dataFromAPI);
            Log.d("SMSHistory Results ", dataFromAPI);
            // The user left the screen while it loaded: there is nothing to show the messages on.
            if (getActivity() == null) {
                return;
            }

            if (dataFromAPI.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

            } else {

                progressDialog.dismiss();
                ArrayList<SMSHistoryDetails> smsHistoryArray = new ArrayList<SMSHistoryDetails>();

                try {
                    JSONObject jsonObject = new JSONObject(dataFromAPI);

                    totalSMS.setText("Total Sent \n" + jsonObject.getString("TotalSent"));
                    successSMS.setText("Success \n" + jsonObject.getString("Success"));
                    failedSMS.setText("Failed \n" + jsonObject.getString("Failed"));

                    JSONArray jsonArray = jsonObject.getJSONArray("SmsHistory");
                    // The limit is raised here, on the UI thread, once the larger page has come.
                    limit += 5;

                    // Empty reply: the empty view shows and the footer is dropped. The old adapter
                    // stays in place, since the rebuild below runs only when there are rows.
                    if (jsonArray.length() == 0) {
                        smsHistoryList.setEmptyView(view.findViewById(R.id.sms_history_fragment_emptyView));
                        smsHistoryList.removeFooterView(loadMoreData);
                    } else {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            SMSHistoryDetails smsHistoryDetails = new SMSHistoryDetails();
                            JSONObject smsHistoryContent = jsonArray.getJSONObject(i);

                            smsHistoryDetails.studentName = smsHistoryContent.getString("name");
                            smsHistoryDetails.mobileNumber = smsHistoryContent.getString("number");
                            smsHistoryDetails.message = smsHistoryContent.getString("massage");
                            smsHistoryDetails.errorMessage = smsHistoryContent.getString("errorMessage");
                            smsHistoryDetails.messageDate = smsHistoryContent.getJSONObject("date").getString("date");

                            smsHistoryArray.add(smsHistoryDetails);
                        }

                        // Makes the footer button visible again before the footer checks below.
                        loadMoreData.setVisibility(View.VISIBLE);

                        // These checks use the already raised limit. With limit now 10, 7 rows
                        // removes the footer and 10 rows keeps it.
                        if (jsonArray.length() <= limit) {
                            smsHistoryList.removeFooterView(loadMoreData);
                        }
                        if (jsonArray.length() >= limit) {
                            smsHistoryList.addFooterView(loadMoreData);
                        }

                        // Keep the scroll position near where the user was before reloading
                        int currentPosition = smsHistoryList.getFirstVisiblePosition();

                        smsHistoryAdapter = new SMSHistoryAdapter(getActivity(), smsHistoryArray);
                        smsHistoryList.setAdapter(smsHistoryAdapter);
                        // Jumps five rows past the old first visible row. If row 3 was at the top,
                        // row 8 is placed at the top.
                        smsHistoryList.setSelectionFromTop(currentPosition + 5, 0);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences preferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String user = preferences.getString("username", null);
                    if (dataFromAPI.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        // As in LoadSMSHistory, a reply that is not valid JSON goes to
                        // AccessDenied together with the stored username.
                        new AccessDenied(getActivity(), dataFromAPI, user).Check();
                    }

                }
            }
        }
    }


}
