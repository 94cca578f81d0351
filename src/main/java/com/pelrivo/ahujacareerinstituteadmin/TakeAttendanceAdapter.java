/*
 * Backs a list of students on an attendance screen and posts the marks to the server. getView
 * binds each StudentAttendanceDetails row to present, absent and leave buttons. Those buttons
 * write a status code ("p", "a" or "l") and any typed notes straight into the shared list, so that
 * list is the working draft of the attendance. SaveScheduleAttendance or SaveExamAttendance then
 * starts an AsyncTask that turns the same list into a JSON array and sends it as a form-encoded
 * POST with headers from WsseToken. On a JSON reply the task shows a toast and goes back via
 * onBackPressed.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class TakeAttendanceAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, load drawables, read "CCPreferences" and show dialogs; onPostExecute
     * casts it to AppCompatActivity, so it has to be one.
     */
    Context context;
    /**
     * lectureID is sent as "scheduleId" or "examId" depending on which save runs. Only the exact
     * value "false" for examStatus hides the notes field and the absent and leave markers; any
     * other value shows them for absent and leave rows.
     */
    String lectureID, date, examStatus;
    /**
     * Held by reference: row clicks and note edits change its elements in place, and both save
     * tasks read those same elements.
     */
    ArrayList<StudentAttendanceDetails> studentAttendanceDetailsArray;
    LayoutInflater inflater;

    public TakeAttendanceAdapter() {
    }

    public TakeAttendanceAdapter(Context context, String lectureID, String date, ArrayList<StudentAttendanceDetails> studentAttendanceDetailsArray, String examStatus) {
        this.context = context;
        this.lectureID = lectureID;
        this.date = date;
        this.examStatus = examStatus;
        this.studentAttendanceDetailsArray = studentAttendanceDetailsArray;
        // Looked up once here and reused for every row that getView inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An empty list still builds the adapter; getCount then returns 0 and only this toast
        // tells the user.
        if (studentAttendanceDetailsArray.size() == 0) {
            Toast.makeText(context, "No Students", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getCount() {
        return studentAttendanceDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return studentAttendanceDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change when the list is reordered.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        ViewHolder viewHolder;

        final StudentAttendanceDetails studentAttendanceDetails = studentAttendanceDetailsArray.get(i);

        // A row is inflated and its views looked up only when the list gives no view to reuse; a
        // reused row gets its holder back from the tag set below.
        if (view == null) {

            view = inflater.inflate(R.layout.take_attendance_adapter, viewgroup, false);

            viewHolder = new ViewHolder();
            viewHolder.studentRollNumber = view.findViewById(R.id.take_attendance_adapter_studentRollNumber);
            viewHolder.studentName = view.findViewById(R.id.take_attendance_adapter_studentName);
            viewHolder.present = view.findViewById(R.id.take_attendance_adapter_present);
            viewHolder.absent = view.findViewById(R.id.take_attendance_adapter_absent);
            viewHolder.leave = view.findViewById(R.id.take_attendance_adapter_leave);
            viewHolder.notes = view.findViewById(R.id.take_attendance_adapter_notes);
            viewHolder.viewLeave = view.findViewById(R.id.take_attendance_adapter_viewLeave);
            viewHolder.viewAbsent = view.findViewById(R.id.take_attendance_adapter_viewAbsent);


            view.setTag(viewHolder);
            // The notes view is also stored under its own id key, separate from the holder tag
            // read back at getTag().
            view.setTag(R.id.take_attendance_adapter_notes, viewHolder.notes);

        } else {

            viewHolder = (ViewHolder) view.getTag();
        }

        final ViewHolder holder = viewHolder;

        // Reset on every bind because a reused row now shows a different student; the text watcher
        // reads this tag when the text changes to find which list element to update.
        holder.notes.setTag(i);

        // Names are shown with the first letter of each word in capitals, whatever case the data
        // uses.
        holder.studentName.setText(EveryFirstLetterCapital(studentAttendanceDetails.studentName));

        // Falls back to the admission number when the roll number equals JSONObject.NULL or is
        // empty; for example roll "" and admission "A12" shows "# A12".
        if (studentAttendanceDetails.studentRollNumber.equals(JSONObject.NULL) || studentAttendanceDetails.studentRollNumber.equals("")) {
            holder.studentRollNumber.setText("# " + studentAttendanceDetails.studentAdmissionNo);
        } else {
            holder.studentRollNumber.setText("# " + studentAttendanceDetails.studentRollNumber);
        }

        // Each status sets all three button images, so exactly one shows selected; present also
        // hides the notes field and both markers.
        if (studentAttendanceDetails.studentStatus.equals("p")) {
            holder.present.setBackgroundResource(R.mipmap.ic_present_selected);
            holder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
            holder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
            holder.viewAbsent.setVisibility(View.GONE);
            holder.viewLeave.setVisibility(View.GONE);
            holder.notes.setVisibility(View.GONE);
        }

        if (studentAttendanceDetails.studentStatus.equals("a")) {
            holder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
            holder.absent.setBackgroundResource(R.mipmap.ic_absent_selected);
            holder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);

            // setBackground only exists from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_absent));
            } else {
                holder.notes.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_absent));
            }

            if (examStatus.equals("false")) {
                holder.notes.setVisibility(View.GONE);
                holder.viewAbsent.setVisibility(View.GONE);
                holder.viewLeave.setVisibility(View.GONE);
            } else {
                holder.notes.setVisibility(View.VISIBLE);
                // The notes text is restored from the model on each bind, so a reused row shows
                // this student's notes rather than the previous occupant's.
                holder.notes.setText(studentAttendanceDetails.notes);
                holder.viewAbsent.setVisibility(View.VISIBLE);
                holder.viewLeave.setVisibility(View.GONE);
            }
        }

        if (studentAttendanceDetails.studentStatus.equals("l")) {
            holder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
            holder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
            holder.leave.setBackgroundResource(R.mipmap.ic_leave_selected);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_leave));
            } else {
                holder.notes.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_leave));
            }

            if (examStatus.equals("false")) {
                holder.notes.setVisibility(View.GONE);
                holder.viewAbsent.setVisibility(View.GONE);
                holder.viewLeave.setVisibility(View.GONE);
            } else {
                holder.notes.setVisibility(View.VISIBLE);
                holder.notes.setText(studentAttendanceDetails.notes);
                holder.viewAbsent.setVisibility(View.GONE);
                holder.viewLeave.setVisibility(View.VISIBLE);
            }
        }

        // Each change copies the whole text into the list element at the position held in the
        // notes tag. setText calls in this method and in the click handlers also fire it, so they
        // write into the model too.
        holder.notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The position is read from the tag when the edit happens instead of being
                // captured from i, so it follows the row's current student.
                int position = (int) holder.notes.getTag();
                studentAttendanceDetailsArray.get(position).setNotes(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Marks the row present, hides the notes field and markers, and sets status "p".
        holder.present.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.present.setBackgroundResource(R.mipmap.ic_present_selected);
                holder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
                holder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
                holder.viewAbsent.setVisibility(View.GONE);
                holder.viewLeave.setVisibility(View.GONE);
                holder.notes.setVisibility(View.GONE);
                studentAttendanceDetails.studentStatus = "p";
                // Clearing the text fires the watcher, which stores "" as this student's notes, so
                // notes typed for an earlier absent or leave status are not sent.
                holder.notes.setText("");
            }
        });

        // Marks the row absent with the absent-coloured notes border; the notes field and absent
        // marker are shown only when examStatus is not "false".
        holder.absent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
                holder.absent.setBackgroundResource(R.mipmap.ic_absent_selected);
                holder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_absent));
                } else {
                    holder.notes.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_absent));
                }

                if (examStatus.equals("false")) {
                    holder.notes.setVisibility(View.GONE);
                    holder.viewAbsent.setVisibility(View.GONE);
                    holder.viewLeave.setVisibility(View.GONE);
                } else {
                    holder.notes.setVisibility(View.VISIBLE);
                    // Putting the stored notes back into the field fires the watcher with the same
                    // text, so the model is left unchanged.
                    holder.notes.setText(studentAttendanceDetails.notes);
                    holder.viewAbsent.setVisibility(View.VISIBLE);
                    holder.viewLeave.setVisibility(View.GONE);
                }
                // The status is written after the view changes; the save tasks send whatever
                // status is held here.
                studentAttendanceDetails.studentStatus = "a";
            }
        });

        // Mirrors the absent handler, but uses the leave border and leave marker and sets status
        // "l".
        holder.leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
                holder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
                holder.leave.setBackgroundResource(R.mipmap.ic_leave_selected);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_leave));
                } else {
                    holder.notes.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_leave));
                }

                if (examStatus.equals("false")) {
                    holder.notes.setVisibility(View.GONE);
                    holder.viewAbsent.setVisibility(View.GONE);
                    holder.viewLeave.setVisibility(View.GONE);
                } else {
                    holder.notes.setVisibility(View.VISIBLE);
                    holder.notes.setText(studentAttendanceDetails.notes);
                    holder.viewAbsent.setVisibility(View.GONE);
                    holder.viewLeave.setVisibility(View.VISIBLE);
                }
                studentAttendanceDetails.studentStatus = "l";
            }
        });

        return view;
    }

    /**
     * Lowercases the whole name, then capitalises the first letter found after the start or after
     * each whitespace. Other characters do not reset the search: "JOHN o'neil" becomes "John
     * O'neil", and "2ND year" becomes "2Nd Year" because the digit is skipped and the next letter
     * is capitalised.
     */
    public String EveryFirstLetterCapital(String name) {

        name = name.toLowerCase();

        char[] array = name.toCharArray();
        // Uppercase the first letter of each word
        boolean found = false;
        for (int i = 0; i < array.length; i++) {
            if (!found && Character.isLetter(array[i])) {
                array[i] = Character.toUpperCase(array[i]);
                found = true;
            } else if (Character.isWhitespace(array[i])) { // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(array);
    }

    /**
     * The category becomes the "category" form field; each call starts a new task that reads the
     * list as it stands at that moment.
     */
    public void SaveScheduleAttendance(String category) {
        new ScheduleAttendance(category).execute();
    }

    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground posts the attendance,
     * and onPostExecute dismisses the dialog and handles the reply.
     */
    class ScheduleAttendance extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String status;

        public ScheduleAttendance(String status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Outside touches cannot dismiss the dialog; it stays up until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try {

                JSONArray studentAttendancesArray = new JSONArray();
                String studentDetails = null;

                // Each entry carries id, roll number, status and notes; with an empty list,
                // studentDetails stays null and the request parameter is built from that null.
                for (int i = 0; i < studentAttendanceDetailsArray.size(); i++) {

                    StudentAttendanceDetails studentAttendanceDetails = studentAttendanceDetailsArray.get(i);

                    try {
                        JSONObject jsonObject = new JSONObject();
                        // Sends id, roll number, status and notes for each student. org.json's put
                        // with a null value leaves that key out, so a student with null notes has
                        // no "notes" key.
                        jsonObject.put("id", studentAttendanceDetails.studentID);
                        jsonObject.put("rollNumber", studentAttendanceDetails.studentRollNumber);
                        jsonObject.put("status", studentAttendanceDetails.studentStatus);
                        jsonObject.put("notes", studentAttendanceDetails.notes);

                        studentAttendancesArray.put(jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Rebuilt after each element, so after the loop it holds the string of the
                    // whole array.
                    studentDetails = studentAttendancesArray.toString();
                }

                SharedPreferences settings = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // The path is joined straight onto the stored base URL, so the base must end with
                // a slash. A missing value gives "nullapi/takeattendances", which fails as a
                // malformed URL and ends in "Default".
                String baseUrl = settings.getString("BaseUrl", null);

                URL url = new URL(baseUrl + "api/takeattendances");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                // WsseToken provides the values for both the Authorization and X-WSSE headers.
                WsseToken wsseToken = new WsseToken(context);
                String security = wsseToken.getAuthorizationHeader();
                String headerWSSE = wsseToken.getWsseHeader();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", security);
                httpURLConnection.setRequestProperty("X-WSSE", headerWSSE);
                httpURLConnection.setDoOutput(true);

                // Uri.Builder percent-encodes each value, so the JSON array can travel in the form
                // body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("scheduleId", lectureID)
                        .appendQueryParameter("category", status)
                        .appendQueryParameter("studentDetails", studentDetails);

                // getEncodedQuery returns "key=value&..." without a leading "?", which is the
                // form-encoded body format.
                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                // Writing the body already opens the connection, so the later connect() call has
                // no further effect.
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                httpURLConnection.connect();

                int statusCode = httpURLConnection.getResponseCode();

                // HttpURLConnection throws from getInputStream on 4xx and 5xx replies, so those
                // end in the catch with "Default". Other non-200 codes reach the else branch and
                // return an empty string.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                } else {
                    Log.d("TakeScheduleAttendance StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }

                // An empty reply fails JSON parsing in onPostExecute and is passed to
                // AccessDenied.
                return sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returned after any exception, including a bad URL or a network error; onPostExecute
            // treats this string as failure.
            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("TakeScheduleAttendance Result", result);

            // Both branches dismiss the dialog before showing their toast.
            if (result.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    // Either way the server's "message" is shown and the screen goes back, so the
                    // user leaves the screen on success or rejection alike.
                    if (object.getString("status").equals("true")) {
                        Toast.makeText(context, "" + object.getString("message"), Toast.LENGTH_SHORT).show();
                        ((AppCompatActivity) context).onBackPressed();
                    } else {
                        Toast.makeText(context, "" + object.getString("message"), Toast.LENGTH_SHORT).show();
                        ((AppCompatActivity) context).onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences settings = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = settings.getString("username", null);

                    if (result.equals(null)) {
                        Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        new AccessDenied(context, result, username).Check();
                    }
                }

            }
        }
    }

    /**
     * Same flow as SaveScheduleAttendance, but against the exam endpoint with "examId", and with
     * no notes sent.
     */
    public void SaveExamAttendance(String category) {
        new ExamAttendances(category).execute();
    }

    class ExamAttendances extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        String status;

        public ExamAttendances(String status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try {

                JSONArray studentAttendancesArray = new JSONArray();
                String studentDetails = null;

                for (int i = 0; i < studentAttendanceDetailsArray.size(); i++) {

                    StudentAttendanceDetails studentAttendanceDetails = studentAttendanceDetailsArray.get(i);

                    try {
                        JSONObject jsonObject = new JSONObject();
                        // Unlike the schedule save, no "notes" key is sent for any student.
                        jsonObject.put("id", studentAttendanceDetails.studentID);
                        jsonObject.put("rollNumber", studentAttendanceDetails.studentRollNumber);
                        jsonObject.put("status", studentAttendanceDetails.studentStatus);

                        studentAttendancesArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    studentDetails = studentAttendancesArray.toString();
                }

                SharedPreferences settings = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = settings.getString("BaseUrl", null);

                URL url = new URL(baseUrl + "api/saveattendanceforexams");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                WsseToken wsseToken = new WsseToken(context);
                String security = wsseToken.getAuthorizationHeader();
                String headerWSSE = wsseToken.getWsseHeader();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", security);
                httpURLConnection.setRequestProperty("X-WSSE", headerWSSE);
                httpURLConnection.setDoOutput(true);

                // lectureID is sent here as the exam id.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("examId", lectureID)
                        .appendQueryParameter("category", status)
                        .appendQueryParameter("studentDetails", studentDetails);

                String query = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                httpURLConnection.connect();

                int statusCode = httpURLConnection.getResponseCode();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                } else {
                    Log.d("TakeExamAttendance StatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }

                return sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "Default";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("TakeExamAttendance Result", result);

            if (result.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    // This task shows fixed texts instead of the server's "message", and goes back
                    // whether or not the save succeeded.
                    if (object.getString("status").equals("true")) {
                        Toast.makeText(context, "Attendance Save Successfully", Toast.LENGTH_SHORT).show();
                        ((AppCompatActivity) context).onBackPressed();
                    } else {
                        Toast.makeText(context, "Attendance Not Successfully Save", Toast.LENGTH_SHORT).show();
                        ((AppCompatActivity) context).onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences settings = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = settings.getString("username", null);

                    if (result.equals(null)) {
                        Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        new AccessDenied(context, result, username).Check();
                    }
                }

            }
        }
    }
}
