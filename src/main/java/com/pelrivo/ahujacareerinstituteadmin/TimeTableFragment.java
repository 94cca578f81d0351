/*
 * Shows a calendar and, for the chosen day, the lectures grouped by batch, fetched from the
 * server. Every onResume checks for a network and then runs init. init sets today's date, starts a
 * GetTimeTableData fetch for it and registers a day-click listener that starts a new fetch for the
 * picked day. Each fetch posts the branch id and date with WsseToken headers, then turns the JSON
 * reply into TimeTableDetails entries for a new TimeTableAdapter, or shows the empty view. The
 * views found in onCreateView must exist before onResume calls init.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivo.ahujacareerinstituteadmin.calendarView.CalendarView;
import com.pelrivo.ahujacareerinstituteadmin.calendarView.listeners.OnDayClickListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableFragment extends Fragment
{
    //Layout objects
    private View view;
    /**
     * Its click listener is registered in init, so it is set again on every resume.
     */
    private CalendarView calendarView;
    /**
     * Gets a new adapter and layout manager after each successful response. It is hidden whenever
     * the server reports status false.
     */
    private RecyclerView lectureList;
    /**
     * Shown in place of lectureList when the server reports no timetable for the date.
     */
    private TextView emptyView;
    private DateSet dateSet;

    //Other Variables and Objects
    private TimeTableAdapter timeTableAdapter;
    /**
     * Rebuilt from scratch on each successful response, with one entry per batch key in the reply.
     */
    private ArrayList<TimeTableDetails> timeTableDetailsArrayList;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TimeTableFragment()
    {

    }

    /**
     * Only inflates the layout and finds views. No data is loaded here, because onResume does
     * that.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.time_table_fragment, container, false);

        //Initializing Objects
        dateSet = new DateSet();
        calendarView = view.findViewById(R.id.time_table_fragment_calendarView);
        lectureList = view.findViewById(R.id.time_table_fragment_lectureList);
        emptyView = view.findViewById(R.id.time_table_Fragment_emptyList);

        return view;
    }

    /**
     * Runs on every return to the fragment, so each resume fetches the timetable of the day the
     * calendar marks (today until another day is tapped).
     */
    @Override
    public void onResume() {
        super.onResume();
        checkConnection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items the host activity added, so the options menu is empty while this
        // fragment is shown. This needs the setHasOptionsMenu(true) call in onCreateView.
        menu.clear();
    }

    /**
     * Any non-null active network counts as online. Otherwise Retry calls this method again, which
     * shows the dialog again until a network appears.
     */
    private void checkConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            init();
        }
        else
        {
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

    private void init()
    {
        //GET Timetable data for the calendar's selected date on inIt
        new GetTimeTableData(dateSet.DateToFormatCalendarDateToYMD(calendarView.getSelectedDate().getTime().toString(), 0)).execute();

        //Calendar OnDayClickListener
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick() {
                //Get Timetable Data..,
                new GetTimeTableData(dateSet.DateToFormatCalendarDateToYMD(calendarView.getSelectedDate().getTime().toString() , 0)).execute();
            }
        });
    }

    /********** Get Time Table Details for a particular Date ***********/
    public class GetTimeTableData extends AsyncTask<String, String , String>{

        /**
         * Created on the UI thread in onPreExecute and dismissed in onPostExecute, which covers
         * both success and failure.
         */
        ProgressDialog progressDialog;
        /**
         * Sent as the "date" form parameter.
         */
        private String selectedDate;
        public GetTimeTableData(String selectedDate)
        {
            this.selectedDate=selectedDate;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // The dialog cannot be dismissed by touching outside it, so it stays up until
            // onPostExecute runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            try {

                // BaseUrl and BranchId come from preferences. If BaseUrl is absent, the text
                // becomes "null" plus the path, which throws MalformedURLException and returns
                // "Default".
                SharedPreferences prefs = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);

                String base_url = prefs.getString("BaseUrl",null);

                String url="api/timetables";

                // The URL is built by plain concatenation, so the stored base URL must already end
                // with a slash.
                URL completeUrl = new URL(base_url + url);

                HttpURLConnection connection = (HttpURLConnection) completeUrl.openConnection();

                //Here we generate the header values...
                WsseToken wsseToken = new WsseToken(getActivity());

                // Setup the connection
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty(WsseToken.HEADER_AUTHORIZATION, wsseToken.getAuthorizationHeader());
                connection.setRequestProperty(WsseToken.HEADER_WSSE, wsseToken.getWsseHeader());
                // setDoOutput(true) is needed before getOutputStream can write the form body of
                // the POST.
                connection.setDoOutput(true);

                // Uri.Builder percent-encodes both values. getEncodedQuery then gives the form
                // body branch_id=…&date=…, which matches the declared content type.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("branch_id", String.valueOf(prefs.getString("BranchId",null))).appendQueryParameter("date", selectedDate);
                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();

                final int statusCode = connection.getResponseCode();
                // For status codes of 400 and above, getInputStream throws an IOException. The
                // catch below then returns "Default" instead of reading the body.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                // Only a 200 body is collected, with line breaks dropped, which is harmless for
                // JSON. Any other non-error status returns an empty string, which then fails to
                // parse in onPostExecute.
                if(statusCode == HttpURLConnection.HTTP_OK)
                {
                    while ((line = rd.readLine()) != null)
                        result.append(line);
                }
                else
                {
                    Log.d("TimeTable StatusCode" , String.valueOf(connection.getResponseCode()));
                }

                return result.toString();
            }

            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            catch (Exception e) {
                e.printStackTrace();
            }
            // "Default" marks every failure, and onPostExecute checks for exactly this value.
            return "Default";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The user left the screen while it loaded: there is nothing to show the timetable on.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            if (s.equals("Default"))
            {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else
            {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing "status" key throws JSONException and ends up in the catch block
                    // below.
                    if(jsonObject.getBoolean("status")) {
                        lectureList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        timeTableDetailsArrayList = new ArrayList<>();
                        // Each key of the "timetable" object is a batch name that maps to an array
                        // of lecture objects.
                        Iterator<String> iterator = jsonObject.getJSONObject("timetable").keys();
                        while (iterator.hasNext()) {
                            TimeTableDetails timeTableDetails = new TimeTableDetails();
                            String batchName = iterator.next();
                            timeTableDetails.batchName = batchName;
                            ArrayList<TimeTableDetails> lectures = new ArrayList<>();
                            // Each batch entry gets its own single-key map, from the batch name to
                            // that batch's lectures.
                            HashMap<String, ArrayList<TimeTableDetails>> map = new HashMap<>();
                            JSONArray jsonArray = jsonObject.getJSONObject("timetable").getJSONArray(batchName);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                TimeTableDetails details = new TimeTableDetails();
                                JSONObject json = jsonArray.getJSONObject(i);
                                details.timeTableId = json.getInt("id");
                                details.facultyName = json.getString("firstName") + " " + json.getString("lastName");
                                // The field is read as "lactures", exactly as named in the reply.
                                // A JSON null, the text "null" or an empty string all show as "-",
                                // and roomNo and subjectName follow the same rule.
                                if (json.isNull("lactures") || json.getString("lactures").equals("null") || json.getString("lactures").equals("")) {
                                    details.lectures = "-";
                                } else
                                    details.lectures = json.getString("lactures");
                                // Start and end times are reformatted by DateSet before display.
                                details.startTime = dateSet.DateToFormatymdtoTimeTabledmy(json.getString("startTime"));
                                details.endTime = dateSet.DateToFormatymdtoTimeTabledmy(json.getString("endTime"));
                                if (json.isNull("roomNo") || json.getString("roomNo").equals("null") || json.getString("roomNo").equals("")) {
                                    details.roomNo = "-";
                                } else
                                    details.roomNo = json.getString("roomNo");
                                if (json.isNull("subjectName") || json.getString("subjectName").equals("null") || json.getString("subjectName").equals("")) {
                                    details.subjectName = "-";
                                } else
                                    details.subjectName = json.getString("subjectName");
                                lectures.add(details);
                            }
                            map.put(batchName, lectures);
                            timeTableDetails.lectureDetails = map;
                            timeTableDetailsArrayList.add(timeTableDetails);
                        }
                        // A new adapter replaces the old one on each response instead of updating
                        // the existing list.
                        timeTableAdapter = new TimeTableAdapter(getActivity(), timeTableDetailsArrayList);
                        lectureList.setLayoutManager(new LinearLayoutManager(getActivity()));
                        lectureList.setHasFixedSize(true);
                        lectureList.setItemAnimator(new DefaultItemAnimator());
                        lectureList.setAdapter(timeTableAdapter);
                    }
                    else
                    {
                        // A false status is treated as an empty timetable for the date.
                        lectureList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any reply that fails to parse, such as an empty body or non-JSON text, is
                    // passed with the stored username to AccessDenied.Check for handling.
                    SharedPreferences prefs = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = prefs.getString("username",null);
                    if(s.equals(null))
                    {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        AccessDenied accessDenied = new AccessDenied(getActivity(),s,username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }
}
