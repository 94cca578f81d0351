/*
 * Builds a two-step attendance report: checkConnection starts LoadBatchList, which posts the
 * stored BranchId to api/batchlist and fills the parallel batchId and batchName lists behind the
 * spinner. Selecting a batch turns its name back into an index and a numeric selectedId, then
 * starts LoadAttendanceReport, which posts that id to api/attendancereports and hands the parsed
 * students to a new AttendanceReportAdapter. Both tasks read BaseUrl from the CCPreferences store
 * on the worker thread. Each task signals any thrown exception by returning the text "Default",
 * which onPostExecute turns into a toast. The spinner listener reads lists that only LoadBatchList
 * fills, so batches must load before any report can.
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
import android.widget.ExpandableListView;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attendance report: pick a batch, then each student expands into the present, absent, leave,
 * total and percent figures of each subject.
 */
public class AttendanceReportFragment extends Fragment {
    View view;
    Spinner batchNameSpinner;
    ExpandableListView studentList;

    /**
     * Parallel lists: index k of each holds the id and name of element k of batchListEntity. Both
     * stay null until a batch response other than "Default" arrives, and each load replaces them
     * with new lists.
     */
    ArrayList<String> batchId;
    ArrayList<String> batchName;
    /**
     * selectedPos indexes both lists; selectedId is read by LoadAttendanceReport on its worker
     * thread, so a report asks for the id chosen most recently when doInBackground starts.
     */
    int selectedPos,selectedId;

    /**
     * Replaced by a new adapter on each report load rather than updated.
     */
    AttendanceReportAdapter attendanceReportAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);

        view=inflater.inflate(R.layout.attendance_report_fragment,container,false);

        batchNameSpinner=view.findViewById(R.id.attendance_report_fragment_batchList);
        studentList=view.findViewById(R.id.attendance_report_fragment_studentList);
        // Shown whenever the list's adapter has no groups, which covers the time before the first
        // report arrives and a report with no students.
        studentList.setEmptyView(view.findViewById(R.id.attendance_report_fragment_emptyView));

        // The spinner listener below is attached before LoadBatchList's onPostExecute can run,
        // because that callback is queued on this same UI thread after onCreateView returns.
        checkConnection();

        batchNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItemName=adapterView.getItemAtPosition(i).toString();

                // Batches are matched by display name; with two batches of the same name indexOf
                // yields the first, so both map to that one's id.
                selectedPos= batchName.indexOf(selectedItemName);

                // Integer.parseInt throws NumberFormatException on an id that is not whole-number
                // text, e.g. "12a".
                selectedId= Integer.parseInt(batchId.get(selectedPos));

                // Each selection starts a new report request; the previous list stays visible
                // until the new adapter is set.
                new LoadAttendanceReport().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items the hosting activity added, so this screen shows no options-menu
        // items.
        menu.clear();
    }

    /**
     * Only tests that getActiveNetworkInfo returns something, not that the network is connected or
     * that the server answers; with a network present, server failures surface later as the
     * "Default" toast.
     */
    private void checkConnection()
    {
        ConnectivityManager connectivityManager=(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork=connectivityManager.getActiveNetworkInfo();

        if(activeNetwork!=null)
        {
            new LoadBatchList().execute();
        }

        else
        {
            AlertDialog.Builder alertDialog=new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");

            alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry repeats the same test, so the dialog comes back for as long as no
                    // network is active.
                    checkConnection();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Fetches the batches of the branch stored under BranchId, runs once per successful
     * checkConnection, and on success replaces batchId and batchName.
     */
    class LoadBatchList extends AsyncTask<String,String,String>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread; onPostExecute dismisses it on both the success and the
            // "Default" branch.
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result=new StringBuilder();

            try {
                // Read on the worker thread; with no BaseUrl stored the text becomes
                // "nullapi/batchlist", which has no protocol, so new URL throws
                // MalformedURLException and the task returns "Default".
                SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                String baseUrl=sharedPreferences.getString("BaseUrl",null);

                URL url=new URL(baseUrl+"api/batchlist");
                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();

                // A new WsseToken is built for every request, and both of its headers are set from
                // that one instance.
                WsseToken wsse=new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // The body is a single form-encoded pair, e.g. a stored BranchId of 4 is sent as
                // "branchId=4".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("branchId",sharedPreferences.getString("BranchId",null));
                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // getOutputStream above already opened the connection, so this call is ignored;
                // the exchange completes when the status is read.
                httpURLConnection.connect();

                int status = httpURLConnection.getResponseCode();
                // getInputStream is opened before the status test, and HttpURLConnection throws an
                // IOException here for error statuses such as 404 or 500, which ends in "Default".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if(status==HttpURLConnection.HTTP_OK)
                {
                    String buff;
                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // line, which JSONObject still parses.
                    while ((buff = bufferedReader.readLine()) != null) {
                        result.append(buff);
                    }
                }

                else
                {
                    Log.d("BatchList StatusCode",String.valueOf(httpURLConnection.getResponseCode()));
                }

                // A non-OK status that did not throw, such as 204, returns empty text rather than
                // "Default", which then fails JSON parsing in onPostExecute.
                return String.valueOf(result);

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
            Log.d("BatchList Result ",s);
            // The user left the screen while it loaded: there is nothing to show the batches on.
            if (getActivity() == null) {
                return;
            }

            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                batchId=new ArrayList<>();
                batchName=new ArrayList<>();

                try {
                    JSONObject batchDetails=new JSONObject(s);
                    JSONArray batchListData=batchDetails.getJSONArray("batchListEntity");

                    for(int k=0;k<batchListData.length();k++)
                    {
                        JSONObject data=batchListData.getJSONObject(k);
                        // Adding at index k equals appending, since k always equals the current
                        // size, so the two lists stay aligned.
                        batchId.add(k,data.getString("id"));
                        batchName.add(k,data.getString("name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Batches parsed before the failing element stay in both lists and still reach
                    // the spinner; the raw response and the stored username are passed to
                    // AccessDenied.
                    SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String username=sharedPreferences.getString("username",null);

                    new AccessDenied(getActivity(),s,username).Check();
                }

                // Setting the adapter selects the first batch, which loads its report.
                ArrayAdapter adapter=new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,batchName);
                // With an empty batchName list the spinner has nothing to select, so no report is
                // requested and the empty view stays.
                batchNameSpinner.setAdapter(adapter);
            }
        }
    }

    /**
     * Fetches the report for selectedId and replaces the list's adapter with the parsed students.
     */
    class LoadAttendanceReport extends AsyncTask<String,String,String>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder result=new StringBuilder();

            try {
                SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                String baseUrl=sharedPreferences.getString("BaseUrl",null);

                URL url=new URL(baseUrl+"api/attendancereports");
                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();

                WsseToken wsse=new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // selectedId is read when doInBackground runs, e.g. batch id 7 is sent as
                // "batchId=7".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("batchId",String.valueOf(selectedId));
                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                httpURLConnection.connect();

                int status = httpURLConnection.getResponseCode();
                // As in LoadBatchList, error statuses throw here and the task returns "Default".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if(status==HttpURLConnection.HTTP_OK)
                {
                    String buff;
                    while ((buff = bufferedReader.readLine()) != null) {
                        result.append(buff);
                    }
                }

                else {
                    Log.d("AttendanceReport StatusCode",String.valueOf(httpURLConnection.getResponseCode()));
                }

                return String.valueOf(result);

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
            Log.d("AttendanceReport Result ",s);
            // The user left the screen while it loaded: there is nothing to show the report on.
            if (getActivity() == null) {
                return;
            }

            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                // Filled in response order; whatever is parsed before a JSONException is still
                // shown.
                ArrayList<AttendanceReportDetails> details=new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Expected shape: {"students":[{"studentName":...,
                    // "subjects":[{"subjectName","present","absent","leave","total","percent"}]}]};
                    // getString also accepts numbers and turns them into text, e.g. 85.5 becomes
                    // "85.5".
                    JSONArray students=jsonObject.getJSONArray("students");

                    for(int k=0;k<students.length();k++)
                    {
                        JSONObject student=students.getJSONObject(k);
                        JSONArray subjects=student.getJSONArray("subjects");

                        ArrayList<AttendanceReportChildDetails> childItems=new ArrayList<>();

                        for(int j=0;j<subjects.length();j++)
                        {
                            JSONObject subject=subjects.getJSONObject(j);
                            childItems.add(new AttendanceReportChildDetails(subject.getString("subjectName"),
                                    subject.getString("present"), subject.getString("absent"), subject.getString("leave"),
                                    subject.getString("total"), subject.getString("percent")));
                        }

                        // A student is added only after all its subjects parse, so a student with
                        // a bad subject is left out while earlier students remain.
                        details.add(new AttendanceReportDetails(student.getString("studentName"),childItems));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String username=sharedPreferences.getString("username",null);

                    new AccessDenied(getActivity(),s,username).Check();
                }

                attendanceReportAdapter=new AttendanceReportAdapter(getActivity(),details);
                // Set even after a parse failure, so the list shows the partial result or, if
                // nothing parsed, the empty view.
                studentList.setAdapter(attendanceReportAdapter);
            }
        }
    }
}
