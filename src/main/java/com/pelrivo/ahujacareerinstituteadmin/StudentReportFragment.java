/*
 * Shows a batch picker and, for the chosen batch, a list of its students sorted by first name.
 * onCreateView checks for a network and starts LoadBatchList, which posts the branch id and fills
 * batchId and batchName before it gives the spinner its adapter. Each spinner selection stores the
 * batch's numeric id in selectedId and starts LoadStudentList, which posts that id, sorts the
 * returned students with SortData, turns each into a StudentReportDetails and hands the list to a
 * new StudentReportAdapter. Both tasks send WSSE headers and return the text "Default" when the
 * request throws.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentReportFragment extends Fragment {
    View view;
    Spinner batchNameSpinner;
    ListView studentList;

    /**
     * Parallel lists filled by LoadBatchList: batchId.get(i) is the id of the batch shown as
     * batchName.get(i) in the spinner.
     */
    ArrayList<String> batchId;
    ArrayList<String> batchName;
    /**
     * selectedPos is the spinner position; selectedId is the parsed batch id that LoadStudentList
     * sends.
     */
    int selectedPos,selectedId;

    StudentReportAdapter studentReportAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);
        // Together with onCreateOptionsMenu, this lets the fragment clear the options menu while
        // it is shown.
        setHasOptionsMenu(true);

        view=inflater.inflate(R.layout.student_report_fragment,container,false);

        batchNameSpinner=view.findViewById(R.id.student_report_fragment_batchList);
        studentList=view.findViewById(R.id.student_report_fragment_studentList);

        // Starts the batch load only if a network is present; otherwise a retry dialog is shown.
        checkConnection();

        batchNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner lists batchName in order, so its position is the batch's index, also
                // when two batches share a name.
                selectedPos= i;

                // Batch ids must be numeric text, or parseInt throws NumberFormatException.
                selectedId= Integer.parseInt(batchId.get(selectedPos));

                // A new task is made for each selection, because an AsyncTask instance can be
                // executed only once.
                new LoadStudentList().execute();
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
        // Clearing after super removes the items already in the menu, so none show while this
        // screen is up.
        menu.clear();
    }

    private void checkConnection()
    {
        ConnectivityManager connectivityManager=(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork=connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection; only its presence is checked here, not
        // whether it is currently connected.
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

            // Retry runs the same check again, so the dialog reappears until a network is found.
            alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });

            alertDialog.show();
        }
    }

    // Collects the student objects from the response and orders them by first name
    public JSONArray SortData(JSONObject jsonObject) throws JSONException {
        // The keys of the response object are ignored; every value must be a JSON object, or
        // getJSONObject throws JSONException, which reaches the caller's catch.
        ArrayList<JSONObject> array=new ArrayList<>();
        Iterator<String> iterator=jsonObject.keys();

        while(iterator.hasNext())
        {
            array.add(jsonObject.getJSONObject(iterator.next()));
        }

        Collections.sort(array, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject jsonObject, JSONObject t1) {
                String firstName="";
                String secondName="";

                try {
                    firstName=jsonObject.getString("firstName");
                    secondName=t1.getString("firstName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // compareTo is case-sensitive, so "Zoya" sorts before "aman" because uppercase
                // letters have lower codes. When a firstName is missing, the exception leaves that
                // name, and any not yet read, as the empty string.
                return  firstName.compareTo(secondName);
            }
        });
        // The sorted objects become a new JSONArray, which the caller walks by index.
        return new JSONArray(array);
    }

    class LoadBatchList extends AsyncTask<String,String,String>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be closed by tapping outside it; onPostExecute dismisses it.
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

                // BaseUrl is joined directly to the path, so it must end with "/" for the path to
                // be formed correctly.
                URL url=new URL(baseUrl+"api/batchlist");
                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();

                WsseToken wsse=new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // The body is a URL-encoded form with one field; a branch id of 12 gives
                // "branchId=12".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("branchId",sharedPreferences.getString("BranchId",null));
                String query = builder.build().getEncodedQuery();

                // getOutputStream opens the connection and the body is written before the response
                // is read; the later connect() call then has no further effect.
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                httpURLConnection.connect();

                int status = httpURLConnection.getResponseCode();
                // For 4xx and 5xx statuses getInputStream throws, so those requests end in the
                // catch and return "Default"; a status other than 200 that does not throw leaves
                // result empty.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if(status==HttpURLConnection.HTTP_OK)
                {
                    String buff;
                    while ((buff = bufferedReader.readLine()) != null) {
                        result.append(buff);
                    }
                }

                else
                {
                    Log.d("BatchList StatusCode",String.valueOf(httpURLConnection.getResponseCode()));
                }

                // Returns the whole body joined without line breaks, or an empty string when the
                // status was not 200.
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
            if(getActivity()==null)
            {
                return;
            }

            // "Default" comes only from the catch path, meaning the request itself failed.
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                // Fresh lists on each load, so earlier batches never linger.
                batchId=new ArrayList<>();
                batchName=new ArrayList<>();

                try {
                    JSONObject batchDetails=new JSONObject(s);
                    // The response must hold a "batchListEntity" array whose entries each carry an
                    // "id" and a "name".
                    JSONArray batchListData=batchDetails.getJSONArray("batchListEntity");

                    for(int k=0;k<batchListData.length();k++)
                    {
                        JSONObject data=batchListData.getJSONObject(k);
                        // add(k, …) appends here, because each list holds exactly k items at this
                        // point.
                        batchId.add(k,data.getString("id"));
                        batchName.add(k,data.getString("name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String username=sharedPreferences.getString("username",null);

                    if(s.equals(null))
                    {
                        Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
                    }

                    else
                    {
                        new AccessDenied(getActivity(),s,username).Check();
                    }
                }

                // The adapter is set even after a parse failure, with whatever batches were read
                // before it. Once the spinner has items it selects the first one, which runs
                // onItemSelected and loads that batch's students.
                ArrayAdapter adapter=new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,batchName);
                batchNameSpinner.setAdapter(adapter);
            }
        }
    }

    class LoadStudentList extends AsyncTask<String,String,String>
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

                URL url=new URL(baseUrl+"api/studentdetail");
                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();

                WsseToken wsse=new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // Sends selectedId as it stands when the background work runs, as "batchId=<id>".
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
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if(status==HttpURLConnection.HTTP_OK)
                {
                    String buff;
                    while ((buff = bufferedReader.readLine()) != null) {
                        result.append(buff);
                    }
                }

                else {
                    Log.d("StudentList StatusCode",String.valueOf(httpURLConnection.getResponseCode()));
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
            Log.d("StudentList Results ",s);
            // The user left the screen while it loaded: there is nothing to show the students on.
            if(getActivity()==null)
            {
                return;
            }

            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                ArrayList<StudentReportDetails> details=new ArrayList<>();

                ArrayList<String> guradianName,guardianNumber,guardianRole;

                try {
                    // The response must be an object whose values are the student objects;
                    // SortData turns them into an array ordered by first name.
                    JSONObject jsonObject = new JSONObject(s);

                    JSONArray jsonArray=SortData(jsonObject);
                    System.out.println("DATA "+jsonArray);

                    for(int k=0;k<jsonArray.length();k++)
                    {
                        StudentReportDetails studentReportDetails=new StudentReportDetails();
                        JSONObject json=jsonArray.getJSONObject(k);

                        // The full name is the first, middle and last parts joined by single
                        // spaces, so an empty middle name leaves two spaces in a row.
                        studentReportDetails.studentName=json.getString("firstName")+" "+json.getString("middleName")+" "+json.getString("lastName");

                        if(!json.getString("phoneNumber").equals(JSONObject.NULL))
                        {
                            studentReportDetails.studentNumber=json.getString("phoneNumber");
                        }
                        else
                        {
                            studentReportDetails.studentNumber="";
                        }

                        // Each student must have a "guardianDetails" object whose values are
                        // guardian objects; a missing one throws JSONException and aborts the
                        // whole list.
                        JSONObject guardianDetails=json.getJSONObject("guardianDetails");

                        guradianName=new ArrayList<>();
                        guardianNumber=new ArrayList<>();
                        guardianRole=new ArrayList<>();

                        Iterator<String> iterator=guardianDetails.keys();

                        while(iterator.hasNext())
                        {
                            JSONObject data=guardianDetails.getJSONObject(iterator.next());

                            // A guardian is kept only when neither its first name nor its mobile
                            // number is the text "null", and all three fields are added together
                            // to keep the lists aligned. For example, two guardians where one has
                            // no mobile number give lists of size 1.
                            if(!data.getString("guardianFirstName").equals("null") && !data.getString("mobileNumber").equals("null")) {
                                guradianName.add(data.getString("guardianFirstName"));
                                guardianNumber.add(data.getString("mobileNumber"));
                                guardianRole.add(data.getString("reletion"));
                            }
                        }

                        studentReportDetails.guardianName=guradianName;
                        studentReportDetails.guardianNumber=guardianNumber;
                        studentReportDetails.guardianRole=guardianRole;

                        details.add(studentReportDetails);
                    }

                    // A new adapter replaces the previous list on each load.
                    studentReportAdapter=new StudentReportAdapter(getActivity(),details);
                    studentList.setAdapter(studentReportAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences=getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String username=sharedPreferences.getString("username",null);

                    if(s.equals(null))
                    {
                        Toast.makeText(getActivity(), "Sorry, something went wrong" ,Toast.LENGTH_SHORT).show();
                    }

                    else
                    {
                        new AccessDenied(getActivity(),s,username).Check();
                    }
                }
            }
        }
    }
}
