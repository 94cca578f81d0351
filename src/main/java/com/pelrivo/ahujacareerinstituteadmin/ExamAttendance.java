/*
 * Shows a screen for recording attendance at one exam. It reads the exam details from the
 * launching intent, fetches the student list from the server in a background task, sorts it by
 * roll number and shows it through a TakeAttendanceAdapter. Saving goes through the toolbar menu,
 * which may first ask which group gets an SMS, then checks for a network and delegates the upload
 * to the adapter with the chosen recipient code. The adapter exists only once the fetch finishes.
 * examStatus, read in onCreate, steers both the request and the save dialog.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamAttendance extends AppCompatActivity {

    Toolbar toolbar;
    ListView studentList;
    /**
     * examStatus holds the hasExamAttendance extra as text and is compared against true and false.
     * status is the recipient code s, p, b or n, and it stays empty until a choice is made in the
     * save dialog.
     */
    String examId, examName, examDate, examStatus, status="";

    /**
     * Assigned only in TakeExamAttendance.onPostExecute. SaveExamAttendance calls into it, so
     * saving depends on the student fetch having completed.
     */
    TakeAttendanceAdapter takeAttendanceAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_attendance);

        toolbar = findViewById(R.id.take_attendance_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        studentList = findViewById(R.id.take_attendance_studentList);

        // Extras carry the exam id, whether attendance already exists, the title, and the exam
        // date passed on to the adapter. The fetch starts only when extras are present.
        if(getIntent().getExtras()!=null){
            examId = getIntent().getExtras().getString("examID");
            examStatus = getIntent().getExtras().getString("hasExamAttendance");
            examName = getIntent().getExtras().getString("ExamName");
            examDate = getIntent().getExtras().getString("Date");
            new TakeExamAttendance().execute();
            setTitle(examName);
        }
        else {
            Toast.makeText(this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means the save item is not added twice if the menu is rebuilt.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_data, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_data:
                CharSequence recipients[] = new CharSequence[]{"Student","Parents","Both","None"};
                // The recipient dialog appears only when attendance has not been saved before. For
                // an exam that already has attendance, saving goes straight ahead with status as
                // it stands, which is empty unless set earlier on this screen.
                if(!examStatus.equals("true")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Broadcast SMS");
                    // Index -1 starts with no option ticked, so pressing Done without tapping a
                    // row saves with status unchanged.
                    builder.setSingleChoiceItems(recipients, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    status = "s";
                                    break;
                                case 1:
                                    status = "p";
                                    break;
                                case 2:
                                    status = "b";
                                    break;
                                case 3:
                                    status = "n";
                                    break;
                            }
                        }
                    });
                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SaveExamAttendance();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                else {
                    SaveExamAttendance();
                }
                // Returning true consumes the save click. The home case breaks out and reaches the
                // superclass handler after going back.
                return true;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Only checks that some network is active, and both branches pass the same recipient code to
     * the adapter, which does the upload. When offline, Retry calls this method again, so the
     * check repeats each time the button is pressed.
     */
    private void SaveExamAttendance(){
        // Until the student list has loaded there is no attendance to save.
        if(takeAttendanceAdapter == null){
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo!=null){
            if(!examStatus.equals("true")) {
                takeAttendanceAdapter.SaveExamAttendance(status);
            }
            else{
                takeAttendanceAdapter.SaveExamAttendance(status);
            }
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(ExamAttendance.this);
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SaveExamAttendance();
                }
            });
            builder.show();
        }
    }

    //    TO SORT JSONARRAY OF STUDENTS BY THEIR ROLL NUMBER ---------------------------------------------------------------------------------
    public JSONArray SortArray(JSONArray jsonArr) throws JSONException {
        // JSONArray has no sort method, so the objects are copied into a list, sorted, and wrapped
        // in a new JSONArray; the order of the input array itself is unchanged.
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i=0;i<jsonArr.length();i++){
            jsonList.add(jsonArr.getJSONObject(i));
        }
        Collections.sort(jsonList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                Integer a = Integer.MAX_VALUE;
                Integer b = Integer.MAX_VALUE;
                try {
                    // Roll numbers are compared as integers, so 9 sorts before 10. A side whose
                    // roll number is missing, empty, the text null (what optString returns for a
                    // JSON null) or not a number counts as the largest on its own, so those students
                    // come last. Collections.sort is stable, so equal pairs keep their server order.
                    if(lhs.optString("rollNumber").matches("\\d{1,9}")){
                        a = Integer.parseInt(lhs.getString("rollNumber"));
                    }
                    if(rhs.optString("rollNumber").matches("\\d{1,9}")){
                        b = Integer.parseInt(rhs.getString("rollNumber"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return a.compareTo(b);
            }
        });
        return new JSONArray(jsonList);
    }
    //    TO SORT JSONARRAY OF STUDENTS BY THEIR ROLL NUMBER ---------------------------------------------------------------------------------

    //    ========== ASYNC FOR FETCHING STUDENT DETAILS TO TAKE ATTENDENCE--------------------------------------------------------------------------------
    class TakeExamAttendance extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        /**
         * Filled one entry per student in onPostExecute and handed to the adapter as built, even
         * if parsing stopped partway.
         */
        ArrayList<StudentAttendanceDetails> studentAttendanceDetailsArray = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExamAttendance.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExamAttendance.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // Tapping outside cannot dismiss the dialog, so the user waits until onPostExecute
            // closes it on either outcome.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            StringBuilder total = new StringBuilder();
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String BaseUrl = sharedPreferences.getString("BaseUrl", null);
                // The endpoint path is appended directly to the stored BaseUrl, so that value must
                // end with a slash. With nothing stored, the text starts with null, the URL fails
                // to parse, and the task returns Default.
                String urlString = BaseUrl + "api/studentlistforexamattendances";

                // Only the exact text false turns the flag off; any other value sends
                // hasAttendance=true.
                boolean hasExamAttendance = true;
                if(examStatus.equals("false")){
                    hasExamAttendance = false;
                }
                else {
                    hasExamAttendance = true;
                }
                URL url = new URL(urlString);
                HttpURLConnection httpPost = (HttpURLConnection) url.openConnection();

                WsseToken wsse = new WsseToken(ExamAttendance.this);
                httpPost.setRequestMethod("POST");
                httpPost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setRequestProperty("Content-Language", "en-US");
                httpPost.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                httpPost.setRequestProperty("X-WSSE", wsse.getWsseHeader());

                httpPost.setDoOutput(true);

                // The body is a form-encoded query string such as examId=12&hasAttendance=false,
                // matching the Content-Type set above.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("examId",examId.toString())
                        .appendQueryParameter("hasAttendance", String.valueOf(hasExamAttendance));
                String query = builder.build().getEncodedQuery();

                OutputStream os = httpPost.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                httpPost.connect();
                String line;
                // HttpURLConnection.getInputStream throws for status codes of 400 and above, so
                // those end in the catch and return Default. Other non-200 codes only log the
                // status and return an empty string, which later fails JSON parsing.
                int HttpResult = httpPost.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpPost.getInputStream()));
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        total.append(line);
                    }
                } else {
                    Log.d("ExamAttendanceStudent StatusCode", String.valueOf(httpPost.getResponseCode()));
                }
                return total.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Default is the failure marker that onPostExecute checks for.
            return "Default";
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("ExamAttendanceStudent Result", s);
            if(s.equals("Default")){
                progressDialog.dismiss();
                Toast.makeText(ExamAttendance.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray jsonArray = jsonObject.getJSONArray("students");
                    // Sorting happens before the details are built, so rows appear in roll-number
                    // order.
                    jsonArray = SortArray(jsonArray);
                    if (jsonArray.length() == 0) {
                        Toast.makeText(ExamAttendance.this, "No Students", Toast.LENGTH_SHORT).show();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StudentAttendanceDetails sad = new StudentAttendanceDetails();
                        JSONObject j = jsonArray.getJSONObject(i);
                        // The name parts are joined with single spaces, so an empty middle name
                        // leaves two spaces between the first and last names.
                        sad.studentName = j.getString("firstName") + " " + j.getString("middleName") + " " + j.getString("lastName");

                        // isNull is true for both a missing key and a JSON null; either case
                        // becomes an empty roll number rather than the text null.
                        if (j.isNull("rollNumber")) {
                            sad.studentRollNumber = "";
                        } else {
                            sad.studentRollNumber = j.getString("rollNumber");
                        }
                        sad.studentID = String.valueOf(j.getInt("id"));
                        // With existing attendance, each student's saved status comes from the
                        // response, and those without a roll number (missing, null or empty) also
                        // get their admission number. For a fresh sheet, everyone starts as p.
                        if (examStatus.equals("true")) {
                            sad.studentStatus = j.getString("status");
                            if (sad.studentRollNumber.equals("")) {
                                sad.studentAdmissionNo = j.getString("admissionNo");
                            }
                        } else {
                            sad.studentStatus = "p";
                        }
                        studentAttendanceDetailsArray.add(sad);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON, such as an empty or error reply, goes
                    // with the stored username to AccessDenied, whose Check decides the response.
                    SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals("Default")) {
                        Toast.makeText(ExamAttendance.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(ExamAttendance.this, s, username);
                        accessDenied.Check();
                    }
                }
                // Runs after both success and JSON failure, so the list always gets an adapter
                // holding whatever students were parsed, possibly none.
                takeAttendanceAdapter = new TakeAttendanceAdapter(ExamAttendance.this, examId, examDate, studentAttendanceDetailsArray, "false");
                studentList.setAdapter(takeAttendanceAdapter);
            }
        }
    }
    //    ========== ASYNC FOR FETCHING STUDENT DETAILS TO TAKE ATTENDENCE--------------------------------------------------------------------------------

}
