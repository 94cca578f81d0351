/*
 * Loads the students of one batch and saves today's attendance for them. onCreate reads batchId,
 * sessionId and batchName from the intent, fixes the date and starts LoadStudentList. That task
 * posts the batch id to the student-detail endpoint, orders the reply with SortData and hands the
 * rows, all preset to present, to a SingleTimeScheduleAdapter. The save menu item works only once
 * that adapter exists: it asks which SMS recipients to notify, stores the code in status, and
 * AttendanceSave then runs the adapter's SaveAttendance task with that code and the session id.
 * Both network steps show a Retry dialog when no network is present.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Today's attendance sheet for one batch and session: the batch's students, each marked present,
 * absent or on leave, saved through SingleTimeScheduleAdapter.SaveAttendance.
 */
public class SingleTimeScheduleStudentListActivity extends AppCompatActivity
{
    ListView studentList;
    /**
     * Rebuilt on each successful load and given to the adapter built from it.
     */
    ArrayList<StudentAttendanceDetails> studentAttendanceDetailsArray;
    private Toolbar toolbar;
    /**
     * Stays null until a reply has been read, which is what the save item checks.
     */
    SingleTimeScheduleAdapter singleTimeScheduleAdapter;
    Integer batchId;
    int sessionId;
    /**
     * Fixed once in onCreate, so a screen left open past midnight still saves for the day it was
     * opened.
     */
    String currentDate;
    /**
     * SMS recipient code for the save: "s", "p", "b" or "n". It starts empty and keeps the last
     * choice from one save to the next.
     */
    String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_time_schedule_student_list);

        toolbar = findViewById(R.id.single_time_schedule_student_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        studentList = findViewById(R.id.single_time_schedule_student_list_studentList);
        studentList.setEmptyView(findViewById(R.id.single_time_schedule_student_list_emptyView));

        Bundle bundle = getIntent().getExtras();

        // batchId arrives as a Serializable Integer; sessionId comes through getInt, which gives 0
        // when the extra is absent.
        batchId = (Integer) bundle.getSerializable("batchId");
        sessionId = bundle.getInt("sessionId");

        // Attendance is always taken for today; the server reads the date as MM-dd-yyyy.
        currentDate = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(new Date());

        getSupportActionBar().setTitle(bundle.getString("batchName"));

        // The sheet is fetched once per creation of the activity; nothing else calls
        // checkConnection except its own Retry.
        checkConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // With no student list loaded there is no adapter and nothing to save.
        if (id == R.id.menu_save_data && singleTimeScheduleAdapter != null)
        {
            // Position matters: the switch below maps indexes 0 to 3 onto the codes s, p, b and n.
            final CharSequence[] items = {"Student", "Parents", "Both", "None"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Broadcast SMS");
            // With -1 no item starts checked, so pressing Done without a tap saves with the
            // current status, which is empty on the first save.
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

            builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Done sends the save. Cancel only closes the dialog, leaving any tapped
                    // choice in status for the next save.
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

            builder.show();
        }

        if (id == android.R.id.home)
        {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void AttendanceSave()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            // SaveAttendance is an inner class of the adapter, so it is created through this
            // adapter instance. It receives the recipient code and session id; the batch and date
            // were given to the adapter when it was built.
            singleTimeScheduleAdapter.new SaveAttendance(status, sessionId).execute();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SingleTimeScheduleStudentListActivity.this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Retries the save itself, not the list load, with the same status and
                    // session.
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
        if (networkInfo != null)
        {
            // getActiveNetworkInfo is null only when no network is present, and only then does the
            // Retry dialog appear.
            new LoadStudentList().execute();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SingleTimeScheduleStudentListActivity.this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    checkConnection();
                }
            });

            builder.show();
        }
    }

    class LoadStudentList extends AsyncTask<String, String, String>
    {
        /**
         * Shown for the length of the request; touching outside does not close it.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SingleTimeScheduleStudentListActivity.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(SingleTimeScheduleStudentListActivity.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder builder = new StringBuilder();

            try
            {
                // The base URL from the app's preferences is followed directly by a relative path,
                // so the stored base must end with a slash.
                SharedPreferences preferences = getSharedPreferences("CCPreferences", MODE_PRIVATE);
                String BaseURL = preferences.getString("BaseUrl", null);

                URL url = new URL(BaseURL + "api/studentdetail");

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Both auth headers come from WsseToken and are set before getOutputStream opens
                // the connection, after which they could not change.
                WsseToken wsseToken = new WsseToken(SingleTimeScheduleStudentListActivity.this);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // The urlencoded body holds one form field, batchId=<id>.
                Uri.Builder builder1 = new Uri.Builder()
                        .appendQueryParameter("batchId", String.valueOf(batchId));

                String query = builder1.build().getEncodedQuery();

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                httpURLConnection.connect();
                int statusCode = httpURLConnection.getResponseCode();
                // Status codes of 400 and up make getInputStream throw, which lands in the catch
                // and yields "Default". Other non-200 codes are logged and give an empty string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String response;

                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    while ((response = bufferedReader.readLine()) != null)
                    {
                        builder.append(response);
                    }
                }
                else
                {
                    Log.d("StudentList StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }

                // An empty string fails JSON parsing in onPostExecute and goes to the AccessDenied
                // check there.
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

            // Marks an exception during the request; onPostExecute matches it to show the toast.
            return "Default";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Log.d("StudentList Result", result);
            // Only a toast is shown and no adapter is set, so saving stays unavailable until the
            // screen is opened again.
            if (result.equals("Default"))
            {
                progressDialog.dismiss();
                Toast.makeText(SingleTimeScheduleStudentListActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else
            {
                progressDialog.dismiss();

                studentAttendanceDetailsArray = new ArrayList<StudentAttendanceDetails>();

                try
                {
                    // The reply is an object whose every value is a student object; SortData turns
                    // those values into one array ordered by roll number.
                    JSONObject jsonObject = new JSONObject(result);

                    JSONArray sortedJsonArray = SortData(jsonObject);

                    for (int i = 0; i < sortedJsonArray.length(); i++)
                    {
                        StudentAttendanceDetails details = new StudentAttendanceDetails();

                        JSONObject object = sortedJsonArray.getJSONObject(i);

                        // studentId, firstName, middleName, lastName and admissionNo must be
                        // present. A missing one throws and ends the loop, keeping the students
                        // read so far.
                        details.studentID = object.getString("studentId");
                        // The parts are joined with single spaces, so parts A, B and C give "A B
                        // C".
                        details.studentName = object.getString("firstName") + " " + object.getString("middleName") + " " +
                                object.getString("lastName");

                        // A missing roll number is kept empty, so the row shows and saves the
                        // admission number instead.
                        if (object.isNull("rollNumber"))
                        {
                            details.studentRollNumber = "";
                        }
                        else
                        {
                            details.studentRollNumber = object.getString("rollNumber");
                        }
                        details.studentAdmissionNo = object.getString("admissionNo");

                        // A fresh sheet: everyone present, no notes.
                        details.studentStatus = "p";
                        details.notes = "";

                        studentAttendanceDetailsArray.add(details);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    // A reply that is not the expected JSON is given, with the stored username, to
                    // AccessDenied for its own check.
                    SharedPreferences preferences1 = getSharedPreferences("CCPreferences", MODE_PRIVATE);
                    String user = preferences1.getString("username", null);

                    new AccessDenied(SingleTimeScheduleStudentListActivity.this, result, user).Check();
                }

                // This is set even after a parse failure, with the students read up to that point,
                // so the save item works for them. The batch id goes in as a string along with the
                // fixed date.
                singleTimeScheduleAdapter = new SingleTimeScheduleAdapter(SingleTimeScheduleStudentListActivity.this,
                        studentAttendanceDetailsArray, String.valueOf(batchId), currentDate);
                studentList.setAdapter(singleTimeScheduleAdapter);
            }
        }
    }

    /**
     * Collects the student objects of the response and orders them by numeric roll number; a
     * missing or non-numeric roll number comes last.
     */
    public JSONArray SortData(JSONObject jsonObject) throws JSONException
    {
        // Every top-level value must itself be a JSON object, or getJSONObject throws into the
        // caller's catch; the key names themselves are dropped.
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext())
        {
            jsonObjects.add(jsonObject.getJSONObject(iterator.next()));
        }

        // Collections.sort is stable, so students with equal values keep the order in which keys()
        // returned them.
        Collections.sort(jsonObjects, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB)
            {
                // If reading either rollNumber throws, both values stay 0 and the pair counts as
                // equal.
                Integer valA = 0;
                Integer valB = 0;
                try
                {
                    // Roll numbers are compared as integers, so "2" sorts before "10". Each side
                    // gets its own value, a missing ("null" or empty) or non-numeric roll number
                    // the largest, so every pair of students compares the same way.
                    String rollA = jsonObjectA.getString("rollNumber");
                    String rollB = jsonObjectB.getString("rollNumber");
                    // The \d{1,9} check caps the length at nine digits, so parseInt cannot
                    // overflow (999999999 is below Integer.MAX_VALUE). For example, "3" gives 3,
                    // "12" gives 12, and "A7" gives MAX_VALUE, so the order is 3, 12, A7.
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

        // The array holds the same JSONObject instances, now in sorted order.
        return new JSONArray(jsonObjects);
    }
}
