/*
 * Shows the students of one scheduled lecture and lets the user mark and save their attendance. On
 * creation the activity reads its intent extras (lecture ID, lecture name, date and the
 * "hasButtonAttendance" permission), checks for a network and runs LoadStudentList. That task
 * POSTs the schedule ID to the server's studentsforattendances endpoint off the UI thread, sorts
 * the returned students by roll number with SortArray and binds them to a TakeAttendanceAdapter.
 * The save menu item may first ask which SMS audience to notify, storing a one-letter choice in
 * status, and AttendanceSave then hands that choice to the adapter. Both network steps show a
 * Retry dialog when no active network is found.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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

public class TakeAttendance extends AppCompatActivity
{
    ListView studentList;
    /**
     * Rebuilt from scratch on each successful load; holds the parsed students in sorted order and
     * is the list the adapter is built over.
     */
    ArrayList<StudentAttendanceDetails> studentAttendanceDetailsArray;
    String currentDate;
    DateSet dateSet = new DateSet();
    private Toolbar toolbar;
    TakeAttendanceAdapter takeAttendanceAdapter;
    View viewLine;
    /**
     * One-letter SMS audience chosen in the save dialog ("s", "p", "b" or "n"). It starts empty
     * and keeps its last value between saves.
     */
    String status = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_attendance);

        toolbar = findViewById(R.id.take_attendance_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        studentList = findViewById(R.id.take_attendance_studentList);
        viewLine = findViewById(R.id.take_attendance_view);

        Bundle bundle = getIntent().getExtras();

        currentDate = bundle.getString("date");

        // The raw "date" extra is reformatted through DateSet with mode 0; the adapter later
        // receives the unformatted extra instead.
        currentDate = dateSet.DateToFormat(currentDate, 0);

        getSupportActionBar().setTitle(getIntent().getExtras().getString("lectureName"));

        // Runs last because LoadStudentList's onPostExecute writes to studentList and viewLine,
        // which must already be bound.
        checkConnection();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_data, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // With no student list loaded there is no adapter and nothing to save.
        if (id == R.id.menu_save_data && takeAttendanceAdapter != null)
        {
            // The index of each label is the case number used in the click listener below to set
            // status.
            final CharSequence[] items = {"Student", "Parents", "Both", "None"};

            String permission= getIntent().getExtras().getString("hasButtonAttendance",null);

            // The launching intent is expected to carry "hasButtonAttendance". Only the exact text
            // "View/Edit Attendance" skips the SMS dialog and saves at once, using whatever status
            // already holds ("" on a fresh activity).
            if (!permission.equals("View/Edit Attendance"))
            {
                // Creating and Building the Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Broadcast SMS");
                // A checked index of -1 leaves no option preselected, so status changes only when
                // the user taps one of the four options.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                        switch (i)
                        {
                            case 0:
                                // Student
                                status = "s";

                                break;

                            case 1:
                                // Parents
                                status = "p";
                                break;

                            case 2:
                                // Both
                                status = "b";
                                break;

                            case 3:
                                // None
                                status = "n";

                                break;
                        }
                    }
                });

                // Done saves with the current status; if no option was tapped in this dialog, the
                // earlier value (initially "") is sent.
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        AttendanceSave();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });

                builder.create();
                builder.show();
        }
            else
            {
                AttendanceSave();
            }
        }

        // The toolbar's up arrow is enabled in onCreate and is handled here like the system back
        // button.
        if(id == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving depends on takeAttendanceAdapter, which is created only after a non-empty student
     * list loads; the save menu item reaches this call only once it exists.
     */
    private void AttendanceSave()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; only that case is treated
        // as offline.
        if(networkInfo!=null )
        {

            String permission = getIntent().getExtras().getString("hasButtonAttendance", null);

            if(!permission.equals("View/Edit Attendance"))
            {
                // In both permission modes the adapter receives the same status string; the
                // adapter performs the actual upload.
                takeAttendanceAdapter.SaveScheduleAttendance(status);
            }
            else
            {
                takeAttendanceAdapter.SaveScheduleAttendance(status);
            }

        }
        else
        {
            // Showing Alert Message
            AlertDialog.Builder builder = new AlertDialog.Builder(TakeAttendance.this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Retry calls AttendanceSave again, so the network is checked afresh and the
                    // dialog reappears while still offline.
                    AttendanceSave();
                }
            });

            builder.show();
        }

    }

    private void checkConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo!=null )
        {
            String permission = getIntent().getExtras().getString("hasButtonAttendance",null);
            // currentDate is reassigned from the permission extra here before the load starts.
            currentDate=permission;
            new LoadStudentList().execute();

        }
        else
        {
            // Showing Alert Message
            AlertDialog.Builder builder = new AlertDialog.Builder(TakeAttendance.this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Retry repeats the whole check, so the student list loads only once a network
                    // is found.
                    checkConnection();
                }
            });

            builder.show();
        }

    }

    /**
     * Background load of the lecture's students: onPreExecute and onPostExecute run on the UI
     * thread, while doInBackground performs the HTTP request and returns either the response body
     * or the sentinel "Default".
     */
    class LoadStudentList extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(TakeAttendance.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(TakeAttendance.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // Touching outside does not close the spinner; it is dismissed on both result paths in
            // onPostExecute.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder builder = new StringBuilder();

            try
            {
                String BaseURL;
                SharedPreferences preferences = getSharedPreferences("CCPreferences", MODE_PRIVATE);
                // BaseUrl comes from shared preferences and is concatenated directly with the
                // endpoint path, so it has to end in a slash.
                BaseURL = preferences.getString("BaseUrl", null);

                String scheduleID = getIntent().getExtras().getString("lectureID");
                String permission = getIntent().getExtras().getString("hasButtonAttendance");
                boolean hasAttendance;

                String viewEditAttendance = "View/Edit Attendance";

                // hasAttendance is true only for the "View/Edit Attendance" permission; the server
                // receives it as the text "true" or "false".
                if(permission.equals(viewEditAttendance))
                {
                    hasAttendance = true;
                }
                else
                {
                    hasAttendance = false;
                }

                URL url = new URL(BaseURL + "api/studentsforattendances");

                // Relaxes the thread policy of the thread running doInBackground; the request
                // itself already runs off the UI thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                WsseToken wsseToken = new WsseToken(TakeAttendance.this);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // Produces a form-encoded body. For example, lectureID "42" with the view/edit
                // permission gives "scheduleId=42&hasAttendance=true".
                Uri.Builder builder1 = new Uri.Builder()
                        .appendQueryParameter("scheduleId", scheduleID)
                        .appendQueryParameter("hasAttendance", String.valueOf(hasAttendance));

                String query = builder1.build().getEncodedQuery();

                // Writing the body opens the connection, so the later connect() call adds nothing.
                // The body must be fully written before the response code is read.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                httpURLConnection.connect();
                int statusCode = httpURLConnection.getResponseCode();
                // HttpURLConnection's getInputStream throws for 4xx and 5xx responses; the catch
                // below then turns that into "Default".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String response;

                if (statusCode == HttpURLConnection.HTTP_OK)
                {

                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((response = bufferedReader.readLine()) != null)
                    {
                        builder.append(response);
                    }

                }
                else
                {
                    // Other non-OK codes that still give an input stream leave builder empty, so
                    // an empty string is returned instead of "Default".
                    Log.d("Schedule StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }

                return builder.toString();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Sentinel returned after any exception; onPostExecute compares against it to show the
            // generic error toast.
            return "Default";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Log.d("Take Attendance Result", result);
            if (result.equals("Default"))
            {
                progressDialog.dismiss();
                Toast.makeText(TakeAttendance.this, "Sorry, something went wrong",Toast.LENGTH_SHORT).show();
            }
            else
            {
                progressDialog.dismiss();

                studentAttendanceDetailsArray = new ArrayList<StudentAttendanceDetails>();

                JSONObject jsonObjectStudentDetails;

                try
                {
                    // An empty or non-JSON body, or one without a "students" array, throws
                    // JSONException and goes to the catch block below.
                    jsonObjectStudentDetails = new JSONObject(result);
                    JSONArray jsonArray = jsonObjectStudentDetails.getJSONArray("students");

                    JSONArray sortedJsonArray = SortArray(jsonArray);

                    for (int i = 0; i < sortedJsonArray.length(); i++)
                    {
                        StudentAttendanceDetails details = new StudentAttendanceDetails();

                        JSONObject object = sortedJsonArray.getJSONObject(i);

                        // Android's org.json returns JSON null as the text "null", and an empty
                        // middle name leaves two spaces between first and last name.
                        String name = object.getString("firstName") + " " + object.getString("middleName") + " " +
                                object.getString("lastName");

                        // A student with no roll number gets an empty roll number and is
                        // identified by admission number instead.
                        if(object.isNull("rollNumber"))
                        {
                            details.studentRollNumber="";
                            details.studentAdmissionNo = object.getString("admissionNo");
                        }
                        else
                        {
                            details.studentRollNumber = object.getString("rollNumber");
                        }

                        details.studentName = name;
                        details.studentID = String.valueOf(object.getInt("id"));

                        String permission = getIntent().getExtras().getString("hasButtonAttendance");

                        String viewEditAttendance = "View/Edit Attendance";

                        // In view/edit mode the saved status and notes come from the server;
                        // otherwise every student starts as "p".
                        if (permission.equals(viewEditAttendance))
                        {
                            details.studentStatus = object.getString("status");
                            details.notes = object.getString("notes");
                            // students without a roll number are shown by admission number
                            if(object.getString("rollNumber").equals("") || object.getString("rollNumber").equals(JSONObject.NULL))
                            {
                                details.studentAdmissionNo = object.getString("admissionNo");
                            }

                        }
                        else
                        {
                            details.studentStatus = "p";
                        }

                        studentAttendanceDetailsArray.add(details);
                    }

                }
                catch (JSONException e)
                {
                    // Students added before a mid-list parse error stay in the array, so the size
                    // check below counts them.
                    e.printStackTrace();

                    String user;
                    SharedPreferences preferences1= getSharedPreferences("CCPreferences",MODE_PRIVATE);
                    user = preferences1.getString("username", null);
                    if (result.equals(null))
                    {
                        Toast.makeText(TakeAttendance.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A body that failed to parse is passed, together with the stored
                        // username, to AccessDenied's Check.
                        new AccessDenied(TakeAttendance.this, result, user).Check();
                    }
                }

                // An empty result shows the layout's empty-list view and hides the divider; no
                // adapter is created, so the save item does nothing.
                if(studentAttendanceDetailsArray.size() == 0)
                {
                    studentList.setEmptyView(findViewById(R.id.take_attendance_emptyList));
                    viewLine.setVisibility(View.GONE);

                }
                else
                {
                    viewLine.setVisibility(View.VISIBLE);
                    String scheduleID = getIntent().getExtras().getString("lectureID");
                    String date = getIntent().getExtras().getString("date");
                    // The adapter receives the raw "date" extra and the same array instance that
                    // was parsed above.
                    takeAttendanceAdapter = new TakeAttendanceAdapter(TakeAttendance.this, scheduleID, date,
                            studentAttendanceDetailsArray, "true");
                    studentList.setAdapter(takeAttendanceAdapter);
                }


            }
        }

    }

    /**
     * Returns a new array ordered by ascending numeric roll number; students whose roll number is
     * missing or not a number follow, in the order received. The input array is not reordered. An
     * empty input gives an empty array.
     */
    public JSONArray SortArray(JSONArray jsonArray) throws JSONException
    {
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            // getJSONObject throws if any element is not an object; the exception propagates to
            // onPostExecute's catch.
            jsonObjects.add(jsonArray.getJSONObject(i));
        }

        // Collections.sort is stable, so students that compare equal, such as all those with the
        // largest value, keep their received order. For example, rolls "10", "2", null and "abc"
        // become "2", "10", null, "abc".
        Collections.sort(jsonObjects, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB)
            {
                // Both start at 0, so if either object lacks a "rollNumber" key, getString throws
                // before either value is set and the pair compares as equal.
                Integer valA = 0;
                Integer valB = 0;
                try
                {
                    // Roll numbers are compared as integers, so "2" sorts before "10". Each side
                    // gets its own value, a missing ("null" or empty) or non-numeric roll number
                    // the largest, so every pair of students compares the same way.
                    String rollA = jsonObjectA.getString("rollNumber");
                    String rollB = jsonObjectB.getString("rollNumber");
                    // At most nine digits always fit in an int (999999999 is below
                    // Integer.MAX_VALUE), so parseInt cannot overflow here.
                    valA = rollA.matches("\\d{1,9}") ? Integer.parseInt(rollA) : Integer.MAX_VALUE;
                    valB = rollB.matches("\\d{1,9}") ? Integer.parseInt(rollB) : Integer.MAX_VALUE;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return valA.compareTo(valB);
            }

        });

        // A new JSONArray is built from the sorted list, leaving the input array in its original
        // order.
        return new JSONArray(jsonObjects);
    }


}
