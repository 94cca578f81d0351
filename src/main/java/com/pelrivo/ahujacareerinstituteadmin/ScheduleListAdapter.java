/*
 * Backs a swipeable list of one day's lectures: fillValues binds each ScheduleListDetails row,
 * picking colours and buttons from its attendance state, and wires two actions. The attendance
 * button starts TakeAttendance with the lecture's name, id, state and the adapter's date. The edit
 * button opens a dialog prefilled from the row and runs LoadFacultyList to fill its faculty
 * spinner. On save it runs SaveEditedSchedule, which POSTs the form and toasts the reply. The
 * dialog and both tasks share adapter fields (fId, the two faculty lists and the facultyList
 * spinner), read the base URL from CCPreferences, send headers built by WsseToken, and mark a
 * failed request with the string "Default".
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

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

public class ScheduleListAdapter extends BaseSwipeAdapter {
    /**
     * The caller's list, kept by reference rather than copied; getCount and getItem read it
     * directly, so a caller that changes it must call notifyDataSetChanged.
     */
    ArrayList<ScheduleListDetails> scheduleListDetailsArray;
    Context context;
    /**
     * The day this list shows, passed unchanged as the "date" extra to TakeAttendance; the edit
     * dialog uses each lecture's own scheduleDate instead.
     */
    String Date;
    ArrayAdapter<String> adapter;
    /**
     * Faculty id that a save sends: set to the lecture's faculty when a dialog opens, replaced by
     * the spinner's selection, and read by LoadFacultyList to pick the initial spinner entry. One
     * field serves the whole adapter, so it holds the choice of the most recently opened dialog.
     */
    public String fId = null;
    /**
     * Spinner of the most recently opened edit dialog; LoadFacultyList fills whichever spinner is
     * stored here when its result arrives.
     */
    Spinner facultyList;
    /**
     * Parallel to facultyId: the name at index i belongs to the id at index i. Both lists are
     * cleared and refilled together in LoadFacultyList.onPostExecute.
     */
    public ArrayList<String> facultyNameList = new ArrayList<>();
    /**
     * Read by position in the spinner listener to turn a selected row into an id, and searched
     * with indexOf to preselect fId.
     */
    public ArrayList<String> facultyId = new ArrayList<>();
    DateSet dateSet = new DateSet();
    LayoutInflater inflater;
    /**
     * Set by every generateView call, so it refers to the layout of the most recently created row;
     * the dialog's cancel and save handlers close this one.
     */
    SwipeLayout swipeLayout;
    ScheduleSelectionFragment fragment;

    /**
     * The fragment is used only for the onResume call that follows a save.
     */
    public ScheduleListAdapter(Context context, String date, ArrayList<ScheduleListDetails> scheduleListDetailsArray, ScheduleSelectionFragment scheduleSelectionFragment) {
        this.context = context;
        this.Date = date;
        this.fragment = scheduleSelectionFragment;
        this.scheduleListDetailsArray = scheduleListDetailsArray;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return scheduleListDetailsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return scheduleListDetailsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.schedule_selection_adapter, null);
        // Every position maps to the same swipe layout id, so this finds the row's single
        // SwipeLayout; row data is bound later in fillValues.
        swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
        ScheduleListDetails details = this.scheduleListDetailsArray.get(position);

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        final ScheduleListDetails details = this.scheduleListDetailsArray.get(position);
        // A new holder is built on every bind rather than stored on the view, so these lookups
        // repeat each time a row is filled.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.scheduleSubjectName = convertView.findViewById(R.id.schedule_selection_adapter_subjectName);
        viewHolder.scheduleTime = convertView.findViewById(R.id.schedule_selection_adapter_time);
        viewHolder.scheduleBatchName = convertView.findViewById(R.id.schedule_selection_adapter_batchName);
        viewHolder.facultyName = convertView.findViewById(R.id.schedule_selection_adapter_facultyName);
        viewHolder.cancelStatus = convertView.findViewById(R.id.schedule_selection_adapter_cancelStatus);
        viewHolder.scheduleTopic = convertView.findViewById(R.id.schedule_selection_adapter_scheduleTopic);
        viewHolder.scheduleStatus = convertView.findViewById(R.id.schedule_selection_adapter_status);
        viewHolder.editSchedule = convertView.findViewById(R.id.schedule_selection_adapter_edit);
        viewHolder.takeAttendance = convertView.findViewById(R.id.schedule_selection_adapter_attendance);

        viewHolder.scheduleSubjectName.setText(EveryFirstLetterCapital(details.lectureName));

        // Both the four-letter text "null" and an empty topic show as "-".
        if (!details.scheduleTopic.equals("null") && !details.scheduleTopic.equals("")) {
            viewHolder.scheduleTopic.setText(details.scheduleTopic);
        } else {
            viewHolder.scheduleTopic.setText("-");
        }
        // The exact text of hasAttendance picks one of three states: "Canceled" gives a red bar,
        // hides both buttons and shows the cancel note; "View/Edit Attendance" gives a blue bar
        // and only the attendance button; any other text gives a green bar with both buttons at
        // equal weight. Each branch sets the visibility of all three views, because a reused row
        // keeps whatever the previous row left.
        if (details.hasAttendance.equals("Canceled")) {
            viewHolder.scheduleStatus.setBackgroundColor(Color.parseColor("#e74c3c"));
            viewHolder.editSchedule.setVisibility(View.GONE);
            viewHolder.takeAttendance.setVisibility(View.GONE);
            viewHolder.cancelStatus.setVisibility(View.VISIBLE);
            viewHolder.cancelStatus.setText("This lecture is canceled.");
        } else if (details.hasAttendance.equals("View/Edit Attendance")) {
            viewHolder.scheduleStatus.setBackgroundColor(Color.parseColor("#3498db"));
            // The attendance button's label is the state text itself, which TakeAttendance also
            // receives as hasButtonAttendance.
            viewHolder.takeAttendance.setText(details.hasAttendance);
            viewHolder.editSchedule.setVisibility(View.GONE);
            viewHolder.takeAttendance.setVisibility(View.VISIBLE);
            viewHolder.cancelStatus.setVisibility(View.GONE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2);
            viewHolder.takeAttendance.setLayoutParams(param);
        } else {
            viewHolder.scheduleStatus.setBackgroundColor(Color.parseColor("#2ecc71"));
            viewHolder.takeAttendance.setText(details.hasAttendance);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            viewHolder.takeAttendance.setLayoutParams(param);
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            viewHolder.editSchedule.setLayoutParams(param1);
            viewHolder.editSchedule.setVisibility(View.VISIBLE);
            viewHolder.takeAttendance.setVisibility(View.VISIBLE);
            viewHolder.cancelStatus.setVisibility(View.GONE);
        }
        viewHolder.scheduleTime.setText(details.time);
        viewHolder.scheduleBatchName.setText(details.batchName);
        // A faculty name of "schedule" is shown as "-" rather than capitalised.
        if (details.facultyName.equals("schedule")) {
            viewHolder.facultyName.setText("-");
        } else {
            viewHolder.facultyName.setText(EveryFirstLetterCapital(details.facultyName));
        }

        viewHolder.takeAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scheduleId is already a String, so this only blocks an empty id; a null id
                // becomes the text "null" and still passes.
                if (!String.valueOf(details.scheduleId).equals("")) {
                    Intent goToTakeAttendance = new Intent(context, TakeAttendance.class);
                    goToTakeAttendance.putExtra("lectureName", details.lectureName);
                    goToTakeAttendance.putExtra("hasButtonAttendance", details.hasAttendance);
                    goToTakeAttendance.putExtra("lectureID", String.valueOf(details.scheduleId));
                    goToTakeAttendance.putExtra("date", Date);
                    context.startActivity(goToTakeAttendance);
                }
            }
        });

        viewHolder.editSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog and layout are built on each tap, so nothing from an earlier edit
                // carries over except the adapter's shared fields.
                final Dialog editScheduleDialog = new Dialog(context);
                editScheduleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_edit_schedule, null);
                Button save = dialog.findViewById(R.id.dialog_edit_schedule_save);
                Button cancel = dialog.findViewById(R.id.dialog_edit_schedule_cancel);
                // Stored in the adapter field so LoadFacultyList, started below, can fill this
                // spinner when the reply arrives.
                facultyList = dialog.findViewById(R.id.dialog_edit_schedule_facultyList);
                final Spinner startTime = dialog.findViewById(R.id.dialog_edit_schedule_startTime);
                final Spinner endTime = dialog.findViewById(R.id.dialog_edit_schedule_endTime);

                final EditText scheduleTopic = dialog.findViewById(R.id.dialog_edit_schedule_topicName);
                final EditText scheduleDate = dialog.findViewById(R.id.dialog_edit_schedule_date);
                ImageView selectDate = dialog.findViewById(R.id.dialog_edit_schedule_selectDate);

                editScheduleDialog.setContentView(dialog);
                // Tapping outside does not close the dialog; only the cancel and save handlers
                // dismiss it.
                editScheduleDialog.setCanceledOnTouchOutside(false);
                // Date and topic start from the lecture; the times are matched against the string
                // arrays below.
                scheduleDate.setText(details.scheduleDate);
                scheduleTopic.setText(details.scheduleTopic);

                // The faculty list loads asynchronously, so the spinner is empty until
                // onPostExecute runs and selects the lecture's own faculty, held in fId until then.
                fId = details.facultyId;
                new LoadFacultyList().execute();

                String[] startTimeSelect = context.getResources().
                        getStringArray(R.array.startTime);
                String[] endTimeSelect = context.getResources().
                        getStringArray(R.array.endTime);
                // Indexing endTimeSelect with startTimeSelect's index assumes both arrays are at
                // least as long as startTime. Matching uses contains on the lower-cased time, so
                // the last matching entry is the one that stays selected. setSelection(i, false)
                // settles the start at once, before its listener below is set, so that listener
                // does not replace the lecture's own end time when the dialog first lays out.
                for (int i = 0; i < startTimeSelect.length; i++) {
                    if (startTimeSelect[i].contains(details.startTime.toLowerCase().toString())) {
                        startTime.setSelection(i, false);
                    }
                    if (endTimeSelect[i].contains(details.endTime.toLowerCase().toString())) {
                        endTime.setSelection(i);
                    }
                }

                // Maps the spinner position to an id through the parallel facultyId list, keeping
                // fId in step with the faculty shown.
                facultyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        fId = facultyId.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Also closes the swipe row held in the shared field.
                        editScheduleDialog.dismiss();
                        swipeLayout.close();
                    }
                });

                // Chooses an end time by index whenever the start changes: the "Start Time"
                // placeholder moves the end to the same index, starts from 11:00 pm to 11:45 pm
                // map to fixed end indices 1 to 4, and any other start moves the end four entries
                // further on. For example, a start at index 10 puts the end at index 14.
                startTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (startTime.getSelectedItem().toString().equals("Start Time")) {
                            endTime.setSelection(position);
                        } else if (startTime.getSelectedItem().toString().equals("11:00 pm")) {
                            endTime.setSelection(1);
                        } else if (startTime.getSelectedItem().toString().equals("11:15 pm")) {
                            endTime.setSelection(2);
                        } else if (startTime.getSelectedItem().toString().equals("11:30 pm")) {
                            endTime.setSelection(3);
                        } else if (startTime.getSelectedItem().toString().equals("11:45 pm")) {
                            endTime.setSelection(4);
                        } else {
                            endTime.setSelection(position + 4);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                selectDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date, not on the date already in the field.
                        Calendar cal = Calendar.getInstance();
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int month = cal.get(Calendar.MONTH);
                        int year = cal.get(Calendar.YEAR);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // DatePicker months count from 0, hence the +1: day 7 with month 2
                                // becomes "7/3/" followed by the year.
                                String datepick = dayOfMonth + "/" + (month + 1) + "/" + year;
                                // The day/month/year text is reformatted by DateSet before it
                                // replaces the field's text.
                                String date = dateSet.DateToFormatdmytodmyExam(datepick, 0);
                                scheduleDate.setText(date.toString());
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes and fragment.onResume runs right after execute(); the
                        // reload it starts is queued on the same serial AsyncTask executor, so it
                        // runs after the save and shows the saved data.
                        editScheduleDialog.dismiss();
                        // Every value is read at tap time from the dialog's fields and spinners,
                        // so the save sends what the form shows now.
                        String scheduleId = details.scheduleId;
                        String date = scheduleDate.getText().toString();
                        String sTime = startTime.getSelectedItem().toString();
                        String eTime = endTime.getSelectedItem().toString();
                        // The topic is sent as typed, even when empty.
                        String tName = scheduleTopic.getText().toString();
                        // fId starts as the lecture's own faculty and then follows the spinner's
                        // selection.
                        new SaveEditedSchedule(scheduleId, fId, date, sTime, eTime, tName)
                                .execute();
                        fragment.onResume();
                        swipeLayout.close();
                    }
                });
                editScheduleDialog.show();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Lower-cases the whole string, then upper-cases each letter that follows whitespace or the
     * start of the string. Characters that are neither letters nor whitespace do not end a word,
     * so "JOHN o'NEIL" gives "John O'neil" and "2nd year" gives "2Nd Year".
     */
    public String EveryFirstLetterCapital(String str) {
        char[] charArray = str.toLowerCase().toCharArray();
        // Starts true so the first letter is capitalised even with no space before it.
        boolean foundSpace = true;

        for (int i = 0; i < charArray.length; i++) {

            // if the array element is a letter
            if (Character.isLetter(charArray[i])) {
                // check space is present before the letter
                if (foundSpace) {
                    // change the letter into uppercase
                    charArray[i] = Character.toUpperCase(charArray[i]);
                    foundSpace = false;
                }
            }
            // if the character is not a letter
            else {
                // a whitespace marks the start of a new word
                if (Character.isWhitespace(charArray[i])) {
                    foundSpace = true;
                }
            }
        }
        // convert the char array to the string
        str = String.valueOf(charArray);
        return str;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same id, which generateView uses to find the row's SwipeLayout.
        return R.id.schedule_selection_adapter_swipeLayout;
    }

    /**
     * Fetches the faculty list for the open edit dialog: shows a progress dialog, POSTs to
     * api/facultylistsms in the background, then fills facultyNameList, facultyId and the
     * facultyList spinner on the main thread.
     */
    class LoadFacultyList extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // The progress dialog stays up through outside taps until onPostExecute dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("CCPreferences", context.MODE_PRIVATE);
                String BaseUrl = sharedPreferences.getString("BaseUrl", null);
                // If no base URL is stored the text becomes "nullapi/facultylistsms", new URL
                // throws MalformedURLException, and the task returns "Default".
                String finalURL = BaseUrl + "api/facultylistsms";
                URL url = new URL(finalURL);
                HttpURLConnection reqConnection = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(context);
                reqConnection.setRequestMethod("POST");
                reqConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                reqConnection.setRequestProperty("Content-Language", "en-US");
                reqConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                reqConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                // No body is written, so the POST carries only the headers.
                reqConnection.setDoOutput(true);
                reqConnection.connect();
                int statusCode = reqConnection.getResponseCode();
                // For a status of 400 or more getInputStream throws, which the catch below turns
                // into "Default"; other statuses that are not 200 return an empty string.
                BufferedReader br = new BufferedReader(new InputStreamReader(reqConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } else {
                    Log.d("FacultyDetails StatusCode", String.valueOf(reqConnection.getResponseCode()));
                }
                return stringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failure marker, checked by onPostExecute.
            return "Default";
        }

        /**
         * Runs on the main thread, so it may touch the spinner; the progress dialog is dismissed
         * on both the failure and the success path.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i("Faculty List", s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                // Cleared first so that opening the dialog again does not append a second copy of
                // every faculty.
                facultyNameList.clear();
                facultyId.clear();
                try {
                    JSONArray jArray = new JSONArray(s);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObject = jArray.getJSONObject(i);
                        // A missing firstName, lastName or id throws JSONException, which stops
                        // the loop before the spinner gets its adapter.
                        String name = jsonObject.getString("firstName") + " " + jsonObject.getString("lastName");
                        facultyNameList.add(EveryFirstLetterCapital(name));
                        facultyId.add(jsonObject.getString("id"));
                    }
                    adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, facultyNameList);
                    facultyList.setAdapter(adapter);
                    // Preselects the lecture's own faculty only when its id is in the reply;
                    // otherwise no selection is made here.
                    if (facultyId.contains(fId)) {
                        facultyList.setSelection(facultyId.indexOf(fId));
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON array is handed, with the stored username, to
                    // AccessDenied.Check.
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("CCPreferences", context.MODE_PRIVATE);
                    String userName = sharedPreferences.getString("username", null);
                    if (s.equals("Default")) {
                        Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        new AccessDenied(context, s, userName).Check();
                    }
                }
            }
        }
    }

    /**
     * Sends one edited lecture: the constructor captures the form values, doInBackground POSTs
     * them to api/editschedules, and onPostExecute toasts the server's message.
     */
    class SaveEditedSchedule extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String scheduleID, facultyID, dateSchedule, eTime, sTime, tName;

        public SaveEditedSchedule(String scheduleID, String facultyID, String dateSchedule, String sTime, String eTime, String tName) {
            this.scheduleID = scheduleID;
            this.facultyID = facultyID;
            this.dateSchedule = dateSchedule;
            this.sTime = sTime;
            this.eTime = eTime;
            this.tName = tName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // As in LoadFacultyList, outside taps do not close the progress dialog.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder stringBuilder = new StringBuilder();

            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("CCPreferences", context.MODE_PRIVATE);
                String BaseUrl = sharedPreferences.getString("BaseUrl", null);
                sharedPreferences.getString("BranchId", null);
                String finalURL = BaseUrl + "api/editschedules";
                URL url = new URL(finalURL);
                HttpURLConnection reqConnection = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(context);
                reqConnection.setRequestMethod("POST");
                reqConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                reqConnection.setRequestProperty("Content-Language", "en-US");
                reqConnection.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                reqConnection.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                reqConnection.setDoOutput(true);
                // Builds a form-encoded body: getEncodedQuery gives percent-encoded pairs such as
                // id=...&faculty=..., and the chosen date is sent under the name createAt.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", scheduleID)
                        .appendQueryParameter("faculty", facultyID)
                        .appendQueryParameter("createAt", dateSchedule)
                        .appendQueryParameter("startTime", sTime)
                        .appendQueryParameter("endTime", eTime)
                        .appendQueryParameter("scheduleTopic", tName);
                String query = builder.build().getEncodedQuery();
                OutputStream os = reqConnection.getOutputStream();
                // The body is written as UTF-8 and the streams are closed before the response is
                // read.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                reqConnection.connect();
                int statusCode = reqConnection.getResponseCode();
                // As in LoadFacultyList, a status of 400 or more throws here and ends in
                // "Default".
                BufferedReader br = new BufferedReader(new InputStreamReader(reqConnection.getInputStream()));
                String line;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } else {
                    Log.d("Edit Schedule StatusCode", String.valueOf(reqConnection.getResponseCode()));
                }
                return stringBuilder.toString();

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
            Log.d("Edit Schedule Result ", s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    // The reply must be a JSON object with string fields status and message; the
                    // message text is what gets toasted.
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("status").equals("true")) {
                        Toast.makeText(context, "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse goes to AccessDenied.Check with the stored
                    // username.
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("CCPreferences", context.MODE_PRIVATE);
                    String userName = sharedPreferences.getString("username", null);
                    if (s.equals("Default")) {
                        Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        new AccessDenied(context, s, userName).Check();
                    }
                }
            }
        }
    }

}
