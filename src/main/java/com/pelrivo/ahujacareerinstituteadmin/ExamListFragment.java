/*
 * Shows the exams between a start date and an end date and reloads them from the server whenever
 * the screen resumes or a date is picked. onResume checks for a network, then LoadExamList POSTs
 * the branch and the two dates, parses the "exam" array into ExamListDetails and hands it to a new
 * ExamListAdapter. The date buttons' text is the state shared between the pickers and the loader.
 * DateSet converts that text to and from the form the server uses. Base URL, branch, username and
 * a help-guide flag come from the "CCPreferences" SharedPreferences, and the help window writes
 * the flag back.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamListFragment extends Fragment {

    View view;

    Button startDate;
    Button endDate;
    FloatingActionButton createExam;
    /**
     * These keep the day on which the view was created. Both pickers always open there, whatever
     * date the buttons currently show.
     */
    int currentDate;
    int currentMonth;
    int currentYear;
    ListView examListView;
    ExamListAdapter examListAdapter;
    TextView emptyView;
    DateSet dateSet = new DateSet();

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Combined with onCreateOptionsMenu clearing the menu, this removes the host activity's
        // menu items while this fragment is shown.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.exam_list,container,false);

        /*
            Initialising objects
         */

        startDate = view.findViewById(R.id.exam_list_startDate);
        endDate = view.findViewById(R.id.exam_list_endDate);
        createExam = view.findViewById(R.id.exam_list_createExam);
        examListView = view.findViewById(R.id.exam_list_listView);

        /*
            Date set listener for the start date button.
         */

        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so the picker's month index 2 becomes 3. The string
                // is month-day-year, joined by dashes with no zero padding, before DateSet
                // converts it for the button.
                String date = ((monthOfYear+1) + "-" + dayOfMonth + "-" + year);
                startDate.setText(dateSet.DateToFormatmdytodmy(date,0));
                // Each pick starts a new load, which reads both buttons' text when it is
                // constructed, so the other end of the range keeps its current value.
                new LoadExamList().execute();
            }
        };

        /*
            Date set listener for the end date button.
         */

        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String date = ((monthOfYear+1) + "-" + dayOfMonth + "-" + year);
                endDate.setText(dateSet.DateToFormatmdytodmy(date,0));
                new LoadExamList().execute();
            }
        };

        /*
            Fetching current date, month and year, to set the initial date range.
         */

        Calendar calendar = Calendar.getInstance();
        currentDate = calendar.get(Calendar.DATE);
        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);
        // The start button gets today shifted by DateSet with an offset of -15, and the end button
        // gets today with offset 0.
        startDate.setText(dateSet.DateToFormatmdytodmy((currentMonth + 1) + "-" + currentDate + "-" + currentYear,-15));
        endDate.setText(dateSet.DateToFormatmdytodmy((currentMonth + 1) + "-" + currentDate + "-" + currentYear,0));

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), startDateListener, currentYear,currentMonth,
                        currentDate).show();
            }
        });

        /*
            Parsing the start date into the calendar
         */

        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        try {
            Date start = df.parse(startDate.getText().toString());
            calendar.setTime(start);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), endDateListener, currentYear,currentMonth,
                        currentDate).show();
            }
        });

        /*
            Onclick listener to move to exam create page
         */
        createExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateExam.class);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnection();
    }

    /*
        Function for checking connectivity
     */
    private void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    checkConnection();
                }
            });
            builder.show();
        }else{
            new LoadExamList().execute();
        }

    }

    /*
        Async task to get exam list details between the date range
     */
    class LoadExamList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String startPostDate = dateSet.DateToFormatdmytomdy(startDate.getText().toString(),0);
        String endPostDate = dateSet.DateToFormatdmytomdy(endDate.getText().toString(),0);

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
        protected String doInBackground(String... params) {

            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences prefs = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                String baseUrl = prefs.getString("BaseUrl", null);
                // The path is appended directly to the stored base, so the base must end with a
                // slash for the two to join.
                URL url = new URL(baseUrl + "api/examlists");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                WsseToken mWsseToken = new WsseToken(getActivity());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", mWsseToken.getAuthorizationHeader());
                // Both authentication headers come from a WsseToken built with the activity.
                urlConnection.setRequestProperty("X-WSSE", mWsseToken.getWsseHeader());
                urlConnection.setDoOutput(true);

                // Uri.Builder percent-encodes each value. getEncodedQuery gives
                // "branchId=…&startDate=…&endDate=…", which is sent as the form body that the
                // Content-Type header announces.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", String.valueOf(prefs.getString("BranchId",null)))
                        .appendQueryParameter("startDate", startPostDate)
                        .appendQueryParameter("endDate", endPostDate);
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                // The body is written and the stream closed before the response code is read,
                // which is what completes the POST.
                writer.close();

                os.close();
                urlConnection.connect();
                int HttpResult = urlConnection.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                String line;
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }

                } else {
                    Log.d("Exam List StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "Default" marks a failed request, and onPostExecute checks for exactly this text.
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Exam List Results",result);
            // The user left the screen while it loaded: there is nothing to show the list on.
            if(getActivity() == null){
                return;
            }
            // Both branches dismiss the progress dialog. The early return above exits before
            // either dismisses it.
            if(result.equals("Default")){
                progressDialog.dismiss();
                Toast.makeText(getActivity(),"Sorry, something went wrong",Toast.LENGTH_SHORT).show();
            }else {
                progressDialog.dismiss();
                ArrayList<ExamListDetails> examListDetailsArray = new ArrayList<ExamListDetails>();
                try {
                    SharedPreferences prefs = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String helpingGuideExam = prefs.getString("HelpingGuideExam",null);
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray resultArray = jsonObject.getJSONArray("exam");
                    // With no exams, only the empty view is attached. The adapter is still set
                    // below with the empty list, so that view appears.
                    if(resultArray.length() == 0){
                        examListView.setEmptyView(view.findViewById(R.id.exam_list_emptyView));
                    }else {
                        // The guide appears only when the list is not empty and the stored flag is
                        // "true". Tapping it stores "false", which stops it on later loads.
                        if(helpingGuideExam.equals("true")){
                            showHelpWindow();
                        }
                        for (int i = 0; i < resultArray.length(); i++) {
                            ExamListDetails examListDetails = new ExamListDetails();
                            JSONObject subObject = resultArray.getJSONObject(i);
                            examListDetails.examID = subObject.getString("id");
                            examListDetails.examName = subObject.getString("name");
                            examListDetails.examTopic = subObject.getString("examTopic");
                            examListDetails.examSubjectName = subObject.getString("subjectName");
                            examListDetails.examHasAttendance = subObject.getString("hasAttendance");
                            examListDetails.examHasResult = subObject.getString("hasResult");
                            // A null mark becomes an empty string. Otherwise the integer is stored
                            // as text, so 50 becomes "50".
                            if(subObject.isNull("totalMarks")){
                                examListDetails.examTotalMarks = "";
                            }else {
                                examListDetails.examTotalMarks = String.valueOf(subObject.getInt("totalMarks"));
                            }

                            if(subObject.isNull("passingMarks")){
                                examListDetails.examPassingMarks = "";
                            }else {
                                examListDetails.examPassingMarks = String.valueOf(subObject.getInt("passingMarks"));
                            }

                            examListDetails.examBatchName = subObject.getString("batches");
                            examListDetails.examType = subObject.getInt("examType");
                            // Both times are nested objects whose "date" text DateSet reduces. The
                            // row's date comes from the start only, and its time is shown as
                            // "start - end".
                            String startTime = subObject.getJSONObject("startTime").getString("date");
                            String endTime = subObject.getJSONObject("endTime").getString("date");
                            examListDetails.examDate = dateSet.DateToDMY(startTime);
                            examListDetails.examTime = (dateSet.time(startTime) + " - " + dateSet.time(endTime));
                            examListDetailsArray.add(examListDetails);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username",null);
                    if(result.equals(null)){
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), result, username);
                        accessDenied.Check();
                    }
                }
                // This runs after a JSON error too. Items are added one at a time, so any exams
                // parsed before the failure are still listed.
                examListAdapter = new ExamListAdapter(getActivity(), examListDetailsArray);
                examListView.setAdapter(examListAdapter);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing the menu after the superclass call leaves the action bar with no items on this
        // screen.
        menu.clear();
    }

    /*
        Help window showing guide to use this screen
     */

    public void showHelpWindow(){
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.help_exam_list_guide);
        ColorDrawable back  = new ColorDrawable(Color.BLACK);
        back.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(back);
        RelativeLayout relativeLayout = dialog.findViewById(R.id.help_exam_list_guide_relativeLayout);
        ImageView image = dialog.findViewById(R.id.help_exam_list_guide_hand);
        TranslateAnimation anim = new TranslateAnimation(0, -400, 0, 0);
        anim.setDuration(5000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        image.startAnimation(anim);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences prefs = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("HelpingGuideExam",String.valueOf("false")).commit();
            }
        });
        dialog.show();
    }
}
