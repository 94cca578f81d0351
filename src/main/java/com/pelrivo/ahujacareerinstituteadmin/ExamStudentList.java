/*
 * Shows the students for one exam, lets an admin enter each student's marks, and posts them to a
 * server. The exam's header values and flags all come from the launching Intent's extras, which
 * the view code and both background tasks read directly. On create, a network check starts
 * StudentListForExam, which posts the exam id, sorts the returned students by roll number, and
 * fills examStudentListDetailsArray behind an ExamStudentListAdapter. Saving checks every
 * student for empty marks. For an exam without saved results it first asks for an SMS category,
 * stored in status, and then runs SaveExamMarks, which posts the adapter's marks and closes the
 * screen once the server has saved them.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class ExamStudentList extends AppCompatActivity {

    RecyclerView studentList;
    TextView examTotalMarks, examPassingMarks, examDate, examSubjectName, examBatches, examTime;
    Toolbar toolbar;
    ExamStudentListAdapter examStudentListAdapter;

    /**
     * Filled only by StudentListForExam.onPostExecute and then handed to the adapter, so the
     * adapter and this activity share the same list. Entries are appended and the list is never
     * cleared.
     */
    ArrayList<ExamStudentListDetails> examStudentListDetailsArray = new ArrayList<>();
    /**
     * Set by the Broadcast SMS dialog to "s", "p", "b" or "n" and sent by SaveExamMarks as the
     * category parameter. It stays "" if no choice is made, and that also applies on the path that
     * saves without the dialog.
     */
    String status="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_student_list);

        toolbar = findViewById(R.id.exam_student_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        studentList = findViewById(R.id.exam_student_listView);
        examTotalMarks = findViewById(R.id.exam_student_totalMarks);
        examPassingMarks = findViewById(R.id.exam_student_passingMarks);
        examDate = findViewById(R.id.exam_student_examDate);
        examSubjectName = findViewById(R.id.exam_student_examSubjectName);
        examBatches = findViewById(R.id.exam_student_examBatches);
        examTime = findViewById(R.id.exam_student_examTime);

        // Uses the exam name as the toolbar title when the extra is present, otherwise a fixed
        // console title.
        if (getIntent().getExtras().getString("examName") != null)
            getSupportActionBar().setTitle(getIntent().getExtras().getString("examName"));
        else
            getSupportActionBar().setTitle("Learning Center Console");

        examDate.setText(getIntent().getExtras().getString("examDate"));

        // Only examType 1 or 2 shows the total and passing marks lines. For example, examType 3
        // hides both, since GONE also removes the space they would take.
        if (getIntent().getExtras().getInt("examType") == 1 || getIntent().getExtras().getInt("examType") == 2) {
            examTotalMarks.setVisibility(View.VISIBLE);
            examPassingMarks.setVisibility(View.VISIBLE);
            examTotalMarks.setText("Total Marks : " + getIntent().getExtras().getString("totalMarks"));
            examPassingMarks.setText("Passing Marks : " + getIntent().getExtras().getString("passingMarks"));
        } else {
            examTotalMarks.setVisibility(View.GONE);
            examPassingMarks.setVisibility(View.GONE);
        }
        examSubjectName.setText(getIntent().getExtras().getString("subjectName"));
        examBatches.setText(getIntent().getExtras().getString("examBatches"));
        examTime.setText(getIntent().getExtras().getString("examTime"));
        //the following function is called from the onCreate() method to retrieves list of students who attended the given exam
        checkConnection();
    }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       // Clears any existing items first, so repeated menu creation does not add the save item
       // twice.
       menu.clear();
         getMenuInflater().inflate(R.menu.save_data,menu);
           return super.onCreateOptionsMenu(menu);
       }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_data:
                // Holds the string "true" once an unmarked student is found. It is compared as
                // text below, not as a boolean.
                String marksMissing = "false";
                //the following loop is used to check if marks are not typed then the proper error message is shown
                for (int i = 0; i < studentList.getChildCount(); i++) {
                    // getChildCount and getChildAt cover only the row views the RecyclerView
                    // currently holds, not every entry in the adapter's list.
                    View v = studentList.getChildAt(i);
                    EditText marks = v.findViewById(R.id.exam_student_list_adapter_marks);
                    CheckBox absent = v.findViewById(R.id.exam_student_list_adapter_checkBox);
                    // A row counts as incomplete only when its absent box is unchecked and its
                    // marks field is empty. Absent students may have no marks.
                    if (!absent.isChecked() && marks.getText().toString().equals("")) {
                        marksMissing = "true";
                        marks.setError("Please enter marks");
                        // Stops at the first incomplete row, so only that row's field shows the
                        // error even if several are empty.
                        break;
                    }
                }
                // Rows scrolled off the screen have no view above, so every student's marks are
                // also checked in the list itself.
                for (ExamStudentListDetails details : examStudentListDetailsArray) {
                    if (details.isAbsent.equals("false") && details.studentMarks.equals("")) {
                        marksMissing = "true";
                    }
                }
                if (marksMissing.equals("true")) {
                    Toast.makeText(getApplicationContext(), "Please fill the all student marks details", Toast.LENGTH_SHORT).show();
                } else {
                    //the following condition is used to check if exam status is false then Alertdialog is shown where the user can select single choice
                    // i.e. Student,Parents,Both,None from the list of single choice items
                    final CharSequence[] single_choice_item = {"Student", "Parents", "Both", "None"};
                    // Any examStatus other than "true" means results are being entered for the
                    // first time, so the SMS category is asked for first. A "true" status saves
                    // directly.
                    if (!getIntent().getExtras().getString("examStatus", null).equals("true")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExamStudentList.this);
                        alertDialog.setTitle("Broadcast SMS");
                        // The -1 checked index starts the dialog with no item selected. Indexes 0
                        // to 3 map to the items in single_choice_item, in that order.
                        alertDialog.setSingleChoiceItems(single_choice_item, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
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
                        // Done starts the save whether or not an item was picked. With no pick,
                        // status keeps its earlier value.
                        alertDialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new SaveExamMarks().execute();
                            }
                        });
                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.create();
                        alertDialog.show();


                    } else {
                        //if exam status is true then this following function is called to save the exam data
                        new SaveExamMarks().execute();
                    }
                }
                    // Consumes the save item so the superclass handler is not reached.
                    return true;

            // The home arrow goes back, then falls out of the switch to the superclass handler.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //the following function is called  to check whether user is connected to internet or not
    private void checkConnection() {
        //get the connectivity service to get the status of the current network connection ,
        // like whether user is connected and, if so, the type of network
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //NetworkInfo object
        //encapsulates the nature and the state of a particular network connection.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // get the status of the current network connection
        if (networkInfo != null)
            //if there is active network connection available then following AsyncTask is called
            new StudentListForExam().execute();
        else {
            //The following dialog is used to inform the user if there is no network connection
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExamStudentList.this);
            // Shown only when getActiveNetworkInfo returns null. Any non-null network, connected
            // or not, goes straight to the load.
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            // Retry calls checkConnection again, which either starts the load or builds a fresh
            // copy of this dialog. The dialog has no other button.
            alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkConnection();
                }
            });
            alertDialog.show();

        }
    }

    //background Asynctask to retrieves list of students who attended requested exam
    public class StudentListForExam extends AsyncTask<String, String, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Both run on the UI thread around
         * doInBackground.
         */
        ProgressDialog progressDialog;

        //Progress dialog is shown while the async task is in pre execution i.e. when doInBackground is being executed
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExamStudentList.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExamStudentList.this,
                    R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urlString) {
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection httpURLConnection;
            try {
                SharedPreferences sharedPref = getSharedPreferences(
                        "CCPreferences", Context.MODE_PRIVATE);
                // With no saved BaseUrl the URL text starts with "null" and has no protocol, so
                // the URL constructor throws and the method returns "Default".
                String BASE_URL = sharedPref.getString("BaseUrl", null);
                URL url = new URL(BASE_URL+"api/studentlistforexams");
                String examID = getIntent().getExtras().getString("examID");
                String examStatus = getIntent().getExtras().getString("examStatus");
                // hasResult mirrors examStatus. For example, "false" sends "false", while "true"
                // or any other value sends "true".
                String hasResult = "false";
                if (!examStatus.equals("false"))
                    hasResult = "true";

                httpURLConnection = (HttpURLConnection) url.openConnection();

                final WsseToken wsseToken = new WsseToken(ExamStudentList.this);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());

                httpURLConnection.setDoOutput(true);
                // The Uri.Builder is used only to form-encode the body. getEncodedQuery gives a
                // string such as "examId=12&hasResult=false".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("examId", examID)
                        .appendQueryParameter("hasResult", hasResult);

                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // The body is written and its stream closed before the response code is read.
                // Reading the response code starts the request if connect has not already done so.
                httpURLConnection.connect();

                int result = httpURLConnection.getResponseCode();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                // A non-OK code leaves the builder empty, so an empty string is returned.
                // onPostExecute then fails to parse it and takes the AccessDenied path.
                if (result == HttpURLConnection.HTTP_OK) {
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } else {

                    Log.d("ExamStudentList StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }
                return stringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when an exception was caught. onPostExecute treats this exact text as
            // the failure marker.
            return "Default";
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            Log.d("ExamStudentList Result", data);
            // On this failure path no adapter is attached, so the list stays empty.
            if (data.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(ExamStudentList.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray studentListForExam = jsonObject.getJSONArray("students");
                    // the following function is called here to sort the Exam JSON array list in ascending order based on student roll number
                    studentListForExam = SortArray(studentListForExam);
                    if (studentListForExam.length() == 0) {
                        Toast.makeText(ExamStudentList.this, "No Students", Toast.LENGTH_SHORT).show();
                        studentList.setVisibility(View.GONE);
                        findViewById(R.id.exam_list_emptyView).setVisibility(View.VISIBLE);
                    } else {
                        for (int i = 0; i < studentListForExam.length(); i++) {
                            ExamStudentListDetails examStudentListDetails = new ExamStudentListDetails();
                            JSONObject studentObject = studentListForExam.getJSONObject(i);
                            // Joins the three name parts with single spaces. An empty middle name
                            // therefore gives two spaces, as in "Ravi  Kumar".
                            examStudentListDetails.studentName = studentObject.getString("firstName") + " " + studentObject.getString("middleName") + " " + studentObject.getString("lastName");
                            examStudentListDetails.studentId = studentObject.getString("id");
                            // A JSON null roll number becomes "" rather than the text "null".
                            if (studentObject.isNull("rollNumber"))
                                examStudentListDetails.studentRollNumber = "";
                            else
                                examStudentListDetails.studentRollNumber = studentObject.getString("rollNumber");
                            examStudentListDetails.examType = getIntent().getExtras().getInt("examType");
                            // With saved results, the stored mark, feedback, absent flag and
                            // admission number are read back. Otherwise the marks and feedback
                            // start empty.
                            if (getIntent().getExtras().getString("examStatus").equals("true")) {
                                examStudentListDetails.studentMarks = studentObject.getString("mark");
                                examStudentListDetails.studentFeedback = studentObject.getString("feedback");
                                examStudentListDetails.isAbsent = studentObject.getString("isAbsent");
                                examStudentListDetails.studentAdmissionNo = studentObject.getString("admissionNo");
                            } else {
                                examStudentListDetails.studentMarks = "";
                                examStudentListDetails.studentFeedback = "";
                                // A status of "a" or "l" starts the student marked absent. Any
                                // other status starts them as present.
                                if(studentObject.getString("status").equals("a") || studentObject.getString("status").equals("l"))
                                    examStudentListDetails.isAbsent = "true";
                                else
                                    examStudentListDetails.isAbsent = "false";
                            }
                            examStudentListDetailsArray.add(examStudentListDetails);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not the expected JSON is passed as is, with the stored
                    // username, to AccessDenied.Check. The "Default" test here never matches,
                    // because that case is handled above.
                    SharedPreferences sharedPref = getSharedPreferences(
                            "CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPref.getString("username", null);
                    if (data.equals("Default"))
                        Toast.makeText(ExamStudentList.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    else {
                        AccessDenied accessDenied = new AccessDenied(ExamStudentList.this, data, username);
                        accessDenied.Check();
                    }

                }
                // Runs after both the parsed and the failed JSON paths. If parsing failed partway,
                // the adapter shows whatever rows were already added.
                examStudentListAdapter = new ExamStudentListAdapter(ExamStudentList.this, getIntent().getExtras().getString("totalMarks"), examStudentListDetailsArray);
                studentList.setLayoutManager(new LinearLayoutManager(ExamStudentList.this));
                // setHasFixedSize tells the RecyclerView that item changes do not alter its own
                // size, so it can skip relayout of itself.
                studentList.setHasFixedSize(true);
                studentList.setItemAnimator(new DefaultItemAnimator());
                studentList.setAdapter(examStudentListAdapter);
            }
        }
    }

    //Background AsyncTask to save exam mark for every Student
    public class SaveExamMarks extends AsyncTask<String, String, String> {
        /**
         * Shared between onPreExecute and onPostExecute in the same way as in StudentListForExam.
         */
        ProgressDialog progressDialog;


        //Progress dialog is shown while the async task is in pre execution i.e. when doInBackground is being executed
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExamStudentList.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(ExamStudentList.this,
                    R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection httpURLConnection;
            {
                try {
                    SharedPreferences sharedPref = getSharedPreferences(
                            "CCPreferences", Context.MODE_PRIVATE);
                    String BASE_URL = sharedPref.getString("BaseUrl", null);
                    // Posts to a different endpoint with the same authentication headers and
                    // encoding as the list request.
                    URL url = new URL(BASE_URL+"api/saveresulteforexams");
                    String examID =getIntent().getExtras().getString("examID");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    final WsseToken wsseToken = new WsseToken(ExamStudentList.this);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpURLConnection.setRequestProperty("Content-Language", "en-US");
                    httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                    httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                    httpURLConnection.setDoOutput(true);
                    // category carries the dialog choice from status. studentDetails is whatever
                    // text the adapter's getStudentsMark builds from its rows, so the adapter must
                    // exist before a save starts.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("examId",examID)
                            .appendQueryParameter("category",status)
                            .appendQueryParameter("studentDetails", examStudentListAdapter.getStudentsMark());

                    String query = builder.build().getEncodedQuery();

                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                    httpURLConnection.connect();

                    int result = httpURLConnection.getResponseCode();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    if (result == HttpURLConnection.HTTP_OK) {
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                    }
                    else
                        Log.d("StudentMarksExam StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                    // As in the list request, a non-OK code returns an empty string, which then
                    // fails to parse and goes to AccessDenied.
                    return stringBuilder.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return "Default";
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            Log.d("StudentMarksExam Result", data);
            // The "Default" marker means an exception was caught in doInBackground. Only the toast
            // is shown and the screen stays open.
            if (data.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // This local status is the server's reply and hides the activity field of the
                    // same name inside this block.
                    String status = jsonObject.getString("status");
                    //checking to see if the server returns status true or false
                    if (status.equals("true")) {
                        Toast.makeText(ExamStudentList.this, "Marks Save Successfully", Toast.LENGTH_SHORT).show();
                        // Only a saved result leaves the screen; after a failed save the marks
                        // stay on it, so the user can save again.
                        onBackPressed();
                    } else {
                        Toast.makeText(ExamStudentList.this, "Marks Not Successfully Save", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Text that is not JSON, including the empty body from a non-OK response, is
                    // passed with the username to AccessDenied.Check.
                    SharedPreferences sharedPref = getSharedPreferences(
                            "CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPref.getString("username", null);
                    if (data.equals(null))
                        Toast.makeText(ExamStudentList.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    else {
                        AccessDenied accessDenied = new AccessDenied(ExamStudentList.this, data, username);
                        accessDenied.Check();
                    }


                }
            }

        }
    }

    // Sort the JSONArray Based on RollNumber
    public JSONArray SortArray(JSONArray jsonArray) throws JSONException {
        // Copies the array into a list so Collections.sort can order it, then builds a new
        // JSONArray from the sorted list. The input array is left as it was.
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Integer valA = Integer.MAX_VALUE, valB = Integer.MAX_VALUE;
                try {
                    // org.json's optString gives "" for a missing key and the text "null" for a JSON
                    // null; those, "" and any other text that is not a number mark a missing roll
                    // number, which counts as the largest on its own side, so those students come last.
                    // For example, "10" and "9" become 10 and 9, so 9 sorts first, unlike a
                    // text comparison where "10" would come before "9".
                    if (a.optString("rollNumber").matches("\\d{1,9}"))
                        valA = Integer.parseInt(a.getString("rollNumber"));
                    if (b.optString("rollNumber").matches("\\d{1,9}"))
                        valB = Integer.parseInt(b.getString("rollNumber"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Collections.sort is a stable merge sort, so students that compare equal keep
                // their server order.
                return valA.compareTo(valB);
            }
        });
        // The new array is built from the sorted JSONObject list, keeping that order.
        return new JSONArray(jsonValues);
    }

    /**
     * Adds nothing to the default back behaviour, which finishes this activity. It is also used
     * after a save to return to the previous screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
