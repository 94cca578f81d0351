/*
 * Shows one date's lectures and exams for the stored user, fetched from the server and shown in
 * two tabs that share one ListView. The date comes from the fragment arguments, the date picker or
 * today, and is kept in firstTimeDate. LoadSchedule converts it and posts it with the stored user
 * and branch ids to BaseUrl + "api/schedules" under WSSE headers. It then parses the "schedule"
 * and "exam" arrays into two lists and shows the selected tab. Each load first checks for a
 * network, and with none a Retry dialog calls the check again.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSelectionFragment extends Fragment {

    /**
     * Date shown as the menu title and handed to each LoadSchedule, in the form DateSet's
     * converters return; null until a date is passed in, picked or defaulted to today.
     */
    String firstTimeDate;
    View view;
    /**
     * One DateSet helper used for every conversion, both when building dates and when parsing
     * server times.
     */
    DateSet dateSet = new DateSet();
    ListView scheduleAndExamList;
    /**
     * Selects the tab drawn after a load: 0, the int default, gives the schedule tab, any other
     * value the exam tab.
     */
    int currentTab;
    TextView scheduleTab, examTab;
    /**
     * Both lists are replaced with new ones on each successful load, so the tab click handlers
     * always read the latest load's results.
     */
    ArrayList<ScheduleListDetails> scheduleDetailsArray;
    ArrayList<ExamListDetails> examListDetailsArray;
    /**
     * Calendar-style values: month is zero-based, so every string built from them adds 1. January
     * is month 0 and is written as "1".
     */
    int day, month, year;

    /**
     * Keeps the inflated root in view, since the list helpers later look up the empty-state views
     * through it.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Opts in to the options menu, which holds the date item whose title shows the selected
        // date.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.schedule_selection_fragment, container, false);

        scheduleTab = view.findViewById(R.id.schedule_selection_fragment_scheduleTab);
        examTab = view.findViewById(R.id.schedule_selection_fragment_examTab);
        scheduleAndExamList = view.findViewById(R.id.schedule_selection_fragment_listView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items other fragments or the activity may have added, so only the date menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.schedule_date, menu);

        // Any active network counts as online; a null NetworkInfo means there is no active
        // network.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {

            // Expects an arguments bundle to have been set on this fragment. The "Key" entry (the
            // name MainActivity puts it under) is optional: when it is there, that date is shown
            // and loaded, and when it is absent the title falls back to today.
            String receivedDate = getArguments().getString("Key");
            if (receivedDate != null) {
                // The passed-in date goes through DateToFormat before being kept, so the title and
                // later reloads use the converted string.
                receivedDate = dateSet.DateToFormat(receivedDate, 0);
                firstTimeDate = receivedDate;
                MenuItem menuItem = menu.findItem(R.id.schedule_date_Date);
                menuItem.setTitle(receivedDate);

                new LoadSchedule(receivedDate).execute();
            } else {

                // Without a passed date the title shows today. This branch starts no load itself,
                // which leaves loading to checkConnection.
                final Calendar c = Calendar.getInstance();
                day = c.get(Calendar.DAY_OF_MONTH);
                month = c.get(Calendar.MONTH);
                year = c.get(Calendar.YEAR);

                // With month 0 and day 5 the input string is "5/1/" followed by the year, and
                // DateToFormatdmytodmy turns it into the title's form.
                firstTimeDate = new DateSet().DateToFormatdmytodmy(day + "/" + (month + 1) + "/" + year, 0);
                MenuItem menuItem = menu.findItem(R.id.schedule_date_Date);
                menuItem.setTitle(firstTimeDate);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            // Retry runs the same connection check again. While still offline it shows this dialog
            // once more, and once online it loads the shown date's schedule.
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });
            builder.show();
        }
    }

    /**
     * Opens a date picker for the date item and loads the picked day; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Runs when the user confirms a date. It overwrites the shared day, month and year,
        // updates firstTimeDate so later resumes reload the same day, sets the title and starts a
        // new load.
        DatePickerDialog.OnDateSetListener mDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int monthOfYear, int dayOfMonth) {

                        day = dayOfMonth;
                        month = monthOfYear;
                        year = selectedYear;

                        firstTimeDate = dateSet.DateToFormatdmytodmy(day + "/" + (month + 1) + "/" + year, 0);

                        if (item.getItemId() == (R.id.schedule_date_Date)) {
                            item.setTitle(firstTimeDate);
                        }

                        new LoadSchedule(firstTimeDate).execute();
                    }
                };

        // Resetting these to today before building the dialog means the picker always opens on
        // today, not on the last picked date.
        final Calendar c = Calendar.getInstance();
        day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);

        if (item.getItemId() == (R.id.schedule_date_Date)) {
            DatePickerDialog dialog = new DatePickerDialog(
                    getActivity(), mDateSetListener, year, month, day);
            dialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the date the menu title shows: one picked earlier or passed in the
        // arguments, else today.
        checkConnection();
    }

    /**
     * Loads the shown date's schedule (today when none was picked or handed in) when a network is
     * active. With no network it shows the Retry dialog, which calls back into this method.
     */
    private void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            // Only defaults to today when no date was set yet, so a passed-in or picked date
            // survives across resumes.
            if (firstTimeDate == null) {
                final Calendar c = Calendar.getInstance();
                day = c.get(Calendar.DAY_OF_MONTH);
                month = c.get(Calendar.MONTH);
                year = c.get(Calendar.YEAR);
                firstTimeDate = dateSet.DateToFormatdmytodmy(day + "/" + (month + 1) + "/" + year, 0);
            }
            new LoadSchedule(firstTimeDate).execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });
            builder.show();
        }
    }

    /**
     * Fetches and shows one date's schedule and exams: the progress dialog runs on the main
     * thread, the HTTP call in the background, and parsing plus list setup back on the main
     * thread.
     */
    class LoadSchedule extends AsyncTask<String, String, String> {
        /**
         * The converted form of the date, sent as the "date" form field and also passed to
         * ScheduleListAdapter.
         */
        String Date;
        ProgressDialog progressDialog;

        /**
         * Converts from the title format with DateToFormatdmytomdy before anything is sent.
         */
        public LoadSchedule(String date) {
            Date = dateSet.DateToFormatdmytomdy(date, 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created in onPreExecute and dismissed on both result paths in
            // onPostExecute. A load that finishes after the fragment has left its activity finds
            // getActivity() null and shows nothing.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Returns the raw response body on success, an empty string for a non-200 code that still
         * yields a stream, and the sentinel "Default" on any exception.
         */
        @Override
        protected String doInBackground(String... strings) {

            StringBuilder jsonBuffer = new StringBuilder();
            String BaseUrl;
            URL url;
            HttpURLConnection httpURLConnection;
            try {
                SharedPreferences sharedPreferences =
                        getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // With no stored BaseUrl the concatenation below starts with "null", which new URL
                // rejects, so the task ends with "Default".
                BaseUrl = sharedPreferences.getString("BaseUrl", null);

                url = new URL(BaseUrl + "api/schedules");
                httpURLConnection = (HttpURLConnection) url.openConnection();

                // Built per request from the activity; its two header values go into Authorization
                // and X-WSSE.
                WsseToken wsseToken = new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());

                // Makes this a request with a body: the form fields are written to the output
                // stream, not to the URL.
                httpURLConnection.setDoOutput(true);

                // Uri.Builder is used only to URL-encode the three fields as a form body such as
                // facultyId=..&branchId=..&date=.. matching the Content-Type above.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("facultyId", sharedPreferences.getString("userId", null))
                        .appendQueryParameter("branchId", sharedPreferences.getString("BranchId", null))
                        .appendQueryParameter("date", Date);
                String query = builder.build().getEncodedQuery();

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                httpURLConnection.connect();
                String json;
                // The response stream is requested before the status is checked. For codes of 400
                // and above HttpURLConnection throws there, which ends in "Default", so the else
                // branch only sees other non-200 codes.
                int statusCode = httpURLConnection.getResponseCode();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpURLConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    while ((json = bufferedReader.readLine()) != null) {

                        jsonBuffer.append(json);
                    }
                } else {

                    Log.d("Schedule StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }
                // Lines are joined without separators, which is enough for a JSON body.
                return jsonBuffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        /**
         * Dismisses the dialog, then either reports a failure or builds both lists and wires the
         * two tabs to switch the shared ListView between them.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Schedule Selection Result", s);
            // The user left the screen while it loaded: there is nothing to show the schedule on.
            if (getActivity() == null) {
                return;
            }
            // The sentinel from doInBackground: only a toast, and the list keeps whatever it
            // showed before.
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

            } else {

                progressDialog.dismiss();
                // Created before parsing and used after the catch, so a JSON error part-way still
                // shows the items parsed before it.
                scheduleDetailsArray = new ArrayList<>();
                examListDetailsArray = new ArrayList<>();

                try {

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    // The help overlay appears only when this preference holds the string "true";
                    // a missing value or "false" skips it.
                    String isFirst = sharedPreferences.getString("HelpingGuideSchedule", null);

                    JSONObject jsonObject = new JSONObject(s);

                    JSONArray jsonArray = jsonObject.getJSONArray("schedule");
                    JSONArray jsonArrayExam = jsonObject.getJSONArray("exam");

                    // Exams are parsed after this branch, so a day with no lectures still shows
                    // its exams.
                    if (jsonArray.length() == 0) {

                        Toast.makeText(getActivity(), "No Lectures", Toast.LENGTH_SHORT).show();
                    } else {

                        // The guide is only shown on a day that has lectures.
                        if ("true".equals(isFirst)) {
                            showHelpWindow();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {

                            ScheduleListDetails scheduleDet = new ScheduleListDetails();
                            JSONObject scheduleObj = jsonArray.getJSONObject(i);

                            scheduleDet.lectureName = scheduleObj.getString("subjectName");
                            scheduleDet.scheduleId = scheduleObj.getString("id");
                            scheduleDet.hasAttendance = "";
                            // A cancelled lecture reads "Canceled" whatever its attendance flag.
                            // Otherwise a hasAttendance of exactly "false" gives "Take Attendance"
                            // and any other value "View/Edit Attendance".
                            if (scheduleObj.getBoolean("isCancel")) {
                                scheduleDet.hasAttendance = "Canceled";
                            } else {
                                if (scheduleObj.getString("hasAttendance").equals("false")) {
                                    scheduleDet.hasAttendance = "Take Attendance";
                                } else {
                                    scheduleDet.hasAttendance = "View/Edit Attendance";
                                }
                            }
                            scheduleDet.batchName = scheduleObj.getString("batchname");
                            scheduleDet.scheduleTopic = scheduleObj.getString("scheduleTopic");
                            // Start and end times each come as an object whose "date" string is
                            // passed to DateSet for both the date and the time parts.
                            JSONObject jsonObjectStartTime = scheduleObj.getJSONObject("startTime");
                            String startTime = jsonObjectStartTime.getString("date");

                            JSONObject jsonObjectEndTime = scheduleObj.getJSONObject("endTime");
                            String endTime = jsonObjectEndTime.getString("date");

                            // The shown time range is the two converted times joined by " - ", and
                            // they are also stored separately.
                            String time = dateSet.time(startTime) + " - " + dateSet.time(endTime);
                            scheduleDet.scheduleDate = dateSet.DateToFormatymdtodmy(startTime);
                            scheduleDet.startTime = dateSet.time(startTime);
                            scheduleDet.endTime = dateSet.time(endTime);
                            scheduleDet.time = time;
                            scheduleDet.facultyId = scheduleObj.getString("facultyId");


                            scheduleDet.facultyName = scheduleObj.getString("facultyName");
                            scheduleDetailsArray.add(scheduleDet);
                        }
                    }

                    for (int i = 0; i < jsonArrayExam.length(); i++) {

                        ExamListDetails examListDetails = new ExamListDetails();
                        JSONObject examObj = jsonArrayExam.getJSONObject(i);
                        examListDetails.examName = examObj.getString("name");
                        examListDetails.examID = examObj.getString("id");
                        examListDetails.examHasResult = examObj.getString("hasResult");
                        examListDetails.examSubjectName = examObj.getString("subjectName");
                        examListDetails.examTopic = examObj.getString("examTopic");
                        // Marks are read as JSON ints and stored as strings; a non-numeric value
                        // throws JSONException and stops the loop.
                        examListDetails.examPassingMarks = String.valueOf(examObj.getInt("passingMarks"));
                        examListDetails.examHasAttendance = examObj.getString("hasAttendance");
                        examListDetails.examTotalMarks = String.valueOf(examObj.getInt("totalMarks"));
                        examListDetails.examBatchName = examObj.getString("batchName");
                        examListDetails.examType = examObj.getInt("examType");
                        JSONObject jsonObjectExamStartTime = examObj.getJSONObject("startTime");
                        String startExamTime = jsonObjectExamStartTime.getString("date");

                        JSONObject jsonObjectExamEndTime = examObj.getJSONObject("endTime");
                        String endExamTime = jsonObjectExamEndTime.getString("date");
                        String examDate = dateSet.DateToDMY(startExamTime);
                        String examTime = dateSet.time(startExamTime) + " - " + dateSet.time(endExamTime);

                        examListDetails.examDate = examDate;
                        examListDetails.examTime = examTime;
                        examListDetailsArray.add(examListDetails);
                    }

                } catch (JSONException e) {
                    // A body that is not the expected JSON, including an empty one from a non-200
                    // response, is handed with the stored username to AccessDenied.Check.
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String userName = sharedPreferences.getString("username", null);
                    if(s.equals("Default")){
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }else {
                        new AccessDenied(getActivity(), s, userName).Check();
                    }
                }
                // Both paths that reach here, a full parse or a JSON error, redraw the list and
                // the tab backgrounds.
                if (currentTab == 0) {

                    setScheduleList();
                    scheduleTab.setBackgroundResource(R.drawable.selectedtab);
                    examTab.setBackgroundResource(R.drawable.unselectedtab);
                } else {

                    setExamList();
                    examTab.setBackgroundResource(R.drawable.selectedtab);
                    scheduleTab.setBackgroundResource(R.drawable.unselectedtab);
                }

                // Listeners are set again on each load. They belong to this task, so tab clicks
                // use its Date while reading the fragment's current lists.
                scheduleTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setScheduleList();
                        scheduleTab.setBackgroundResource(R.drawable.selectedtab);
                        examTab.setBackgroundResource(R.drawable.unselectedtab);
                    }
                });

                examTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setExamList();
                        examTab.setBackgroundResource(R.drawable.selectedtab);
                        scheduleTab.setBackgroundResource(R.drawable.unselectedtab);
                    }
                });
            }
        }

        /**
         * Fills the shared ListView with lectures. With none, it hides the list, registers the
         * shared empty view and sets its text for the schedule tab.
         */
        void setScheduleList() {

            if (scheduleDetailsArray.size() == 0) {

                ScheduleListAdapter scheduleListAdapter = new ScheduleListAdapter(getActivity(), Date, scheduleDetailsArray, ScheduleSelectionFragment.this);
                scheduleAndExamList.setAdapter(scheduleListAdapter);
                // Once an empty view is set, ListView itself shows it in place of the list while
                // the adapter is empty.
                scheduleAndExamList.setVisibility(View.GONE);
                scheduleAndExamList.setEmptyView(view.findViewById(R.id.schedule_selection_fragment_noSchedule));
                TextView textView = view.findViewById(R.id.schedule_selection_fragment_emptyText);
                textView.setText("No Schedule on Selected Date");
            } else {

                ScheduleListAdapter scheduleListAdapter = new ScheduleListAdapter(getActivity(), Date, scheduleDetailsArray, ScheduleSelectionFragment.this);
                scheduleAndExamList.setAdapter(scheduleListAdapter);
            }
        }

        /**
         * Same as setScheduleList but for exams, with the same empty view and an exam-specific
         * text.
         */
        void setExamList() {

            if (examListDetailsArray.size() == 0) {

                ExamListAdapter examListAdapter = new ExamListAdapter(getActivity(), examListDetailsArray);
                scheduleAndExamList.setAdapter(examListAdapter);
                scheduleAndExamList.setVisibility(View.GONE);
                scheduleAndExamList.setEmptyView(view.findViewById(R.id.schedule_selection_fragment_noSchedule));
                TextView textView = view.findViewById(R.id.schedule_selection_fragment_emptyText);
                textView.setText("No Exam on Selected Date");
            } else {

                ExamListAdapter examListAdapter = new ExamListAdapter(getActivity(), examListDetailsArray);
                scheduleAndExamList.setAdapter(examListAdapter);
            }
        }
    }

    /**
     * Shows a full-screen translucent guide with an animated hand over the list; one tap anywhere
     * on it closes it for good.
     */
    public void showHelpWindow() {

        final Dialog helpWindow = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        helpWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpWindow.setContentView(R.layout.help_schedule_guide);
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 dims the screen behind the guide to about half.
        cd.setAlpha(130);
        helpWindow.getWindow().setBackgroundDrawable(cd);

        RelativeLayout relativeLayout = helpWindow.findViewById(R.id.help_schedule_guide_relativeLayout);

        ImageView imageView = helpWindow.findViewById(R.id.help_schedule_guide_hand);
        // Moves the hand 400 pixels to the left over 5000 ms and jumps back to start, repeating
        // until the dialog closes.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0.0f, -400.0f,
                0.0f, 0.0f
        );
        translateAnimation.setDuration(5000);
        translateAnimation.setRepeatCount((Animation.INFINITE));
        translateAnimation.setRepeatMode(Animation.RESTART);
        imageView.startAnimation(translateAnimation);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Storing "false" stops later loads from showing the guide; commit writes it at
                // once, before the next load reads it.
                helpWindow.dismiss();
                getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE)
                        .edit().putString("HelpingGuideSchedule", "false")
                        .commit();
            }
        });
        helpWindow.show();
    }
}
