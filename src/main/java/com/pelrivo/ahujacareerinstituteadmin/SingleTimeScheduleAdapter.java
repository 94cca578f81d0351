/*
 * Drives the attendance screen for one batch on one date: each row shows a student with present,
 * absent and leave buttons, and a notes field that is visible only for absent and leave. A tap on
 * a button writes the new status straight into the StudentAttendanceDetails object in the list
 * given to the constructor, and typing in the notes field writes the notes into that object too.
 * The list is held by reference, so the caller's objects carry every edit. The inner
 * SaveAttendance task turns that same list into a JSON array and posts it with the batch, date,
 * category and session. On a successful reply it goes back through the activity that supplied the
 * context.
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

public class SingleTimeScheduleAdapter extends BaseAdapter {
    Context context;
    String batchId, date;
    SingleTimeScheduleFragment singleTimeScheduleFragment;
    /**
     * The constructor replaces this empty list with the caller's list, so status and notes edits
     * made in rows change the caller's objects.
     */
    ArrayList<StudentAttendanceDetails> studentDetailsArray=new ArrayList<>();
    SharedPreferences preferences;
    LayoutInflater inflater;

    /**
     * The context must supply a LayoutInflater, and SaveAttendance's success path casts it to
     * AppCompatActivity, so an activity context is expected.
     */
    public SingleTimeScheduleAdapter(Context c, ArrayList<StudentAttendanceDetails> arrayList, String aBatchId, String aDate) {
        this.context = c;
        this.studentDetailsArray = arrayList;
        this.batchId=aBatchId;
        this.date=aDate;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences=context.getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return studentDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return studentDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids are stable only while the list order does not
        // change.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Final so the watcher and the click listeners created below can reach this row's views.
        final ViewHolder viewHolder;
        // Captured by the click listeners, which write the status into this exact object; each
        // bind sets new listeners, so a recycled row always points at its current student.
        final StudentAttendanceDetails studentAttendanceDetails = studentDetailsArray.get(i);
        if (view == null) {
            view = inflater.inflate(R.layout.single_time_schedule_adapter, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.studentRollNumber = view.findViewById(R.id.single_time_schedule_adapter_studentRollNumber);
            viewHolder.studentName = view.findViewById(R.id.single_time_schedule_adapter_studentName);
            viewHolder.present = view.findViewById(R.id.single_time_schedule_adapter_present);
            viewHolder.absent = view.findViewById(R.id.single_time_schedule_adapter_absent);
            viewHolder.leave = view.findViewById(R.id.single_time_schedule_adapter_leave);
            viewHolder.notes = view.findViewById(R.id.single_time_schedule_adapter_notes);
            viewHolder.viewLeave=view.findViewById(R.id.single_time_schedule_adapter_viewLeave);
            viewHolder.viewAbsent=view.findViewById(R.id.single_time_schedule_adapter_viewAbsent);
            // The holder is stored as the untagged tag; the notes view is also stored under its
            // own id key, and recycled rows read the holder back from the untagged tag.
            view.setTag(viewHolder);
            view.setTag(R.id.single_time_schedule_adapter_notes,viewHolder.notes);
        } else {
            viewHolder=(ViewHolder)view.getTag();
        }
        // The position is kept on the notes field so the watcher finds the row's current student
        // when text changes, even after the view has been recycled for another position.
        viewHolder.notes.setTag(i);
        viewHolder.studentName.setText(EveryFirstLetterCapital(studentAttendanceDetails.studentName));
        // Falls back to the admission number when the roll number is empty or equals the JSON null
        // marker; for example a roll number of "" and admission number "A12" shows "# A12".
        if(!studentAttendanceDetails.studentRollNumber.equals(JSONObject.NULL)&&!studentAttendanceDetails.studentRollNumber.equals("")) {
            viewHolder.studentRollNumber.setText("# " + studentAttendanceDetails.studentRollNumber);
        } else {
            viewHolder.studentRollNumber.setText("# " + studentAttendanceDetails.studentAdmissionNo);
        }
        // The three status checks are independent; a status other than "p", "a" or "l" matches
        // none of them and changes no buttons or notes.
        if(studentAttendanceDetails.studentStatus.equals("p")) {
            viewHolder.present.setBackgroundResource(R.mipmap.ic_present_selected);
            viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
            viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
            viewHolder.viewAbsent.setVisibility(View.GONE);
            viewHolder.viewLeave.setVisibility(View.GONE);
            viewHolder.notes.setVisibility(View.GONE);
        }
        if(studentAttendanceDetails.studentStatus.equals("a")) {
            viewHolder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
            viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_selected);
            viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
            viewHolder.viewAbsent.setVisibility(View.VISIBLE);
            viewHolder.viewLeave.setVisibility(View.GONE);
            // setBackground exists only from Jelly Bean (API 16), so older devices use
            // setBackgroundDrawable with the same border.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_absent));
            } else {
                viewHolder.notes.setBackground(ContextCompat.getDrawable(context,R.drawable.rectangle_border_absent));
            }
            viewHolder.notes.setVisibility(View.VISIBLE);
            // A recycled row still holds the previous student's text, so the field is refilled
            // from this student's notes; the watchers write the same value back to this position.
            viewHolder.notes.setText(studentAttendanceDetails.notes);
        }
        // Same as the absent case but with leave icons, and with the leave border on the notes
        // field.
        if(studentAttendanceDetails.studentStatus.equals("l")) {
            viewHolder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
            viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
            viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_selected);
            viewHolder.viewAbsent.setVisibility(View.GONE);
            viewHolder.viewLeave.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_leave));
            } else {
                viewHolder.notes.setBackground(ContextCompat.getDrawable(context,R.drawable.rectangle_border_leave));
            }
            viewHolder.notes.setVisibility(View.VISIBLE);
            viewHolder.notes.setText(studentAttendanceDetails.notes);
        }

        // Every text change, including the setText calls during binding and in the click handlers,
        // is copied into the list entry at the tagged position.
        viewHolder.notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The tag is read when the event fires, not when the watcher was made, so the
                // write goes to whichever student the row currently shows.
                int pos=(Integer)viewHolder.notes.getTag();
                studentDetailsArray.get(pos).setNotes(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Marking present hides the notes; setText("") fires the watcher, so the student's stored
        // notes become "".
        viewHolder.present.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.present.setBackgroundResource(R.mipmap.ic_present_selected);
                viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
                viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
                viewHolder.viewAbsent.setVisibility(View.GONE);
                viewHolder.viewLeave.setVisibility(View.GONE);
                studentAttendanceDetails.studentStatus="p";
                viewHolder.notes.setVisibility(View.GONE);
                viewHolder.notes.setText("");
            }
        });
        // Switching to absent clears the notes field, and through the watcher the stored notes, so
        // a note typed under leave is not kept.
        viewHolder.absent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
                viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_selected);
                viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_unselected);
                viewHolder.viewAbsent.setVisibility(View.VISIBLE);
                viewHolder.viewLeave.setVisibility(View.GONE);
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_absent));
                } else {
                    viewHolder.notes.setBackground(ContextCompat.getDrawable(context,R.drawable.rectangle_border_absent));
                }
                studentAttendanceDetails.studentStatus="a";
                viewHolder.notes.setVisibility(View.VISIBLE);
                viewHolder.notes.setText("");
            }
        });
        // Mirrors the absent handler with leave icons and the leave border, and also clears the
        // stored notes.
        viewHolder.leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.present.setBackgroundResource(R.mipmap.ic_present_unselected);
                viewHolder.absent.setBackgroundResource(R.mipmap.ic_absent_unselected);
                viewHolder.leave.setBackgroundResource(R.mipmap.ic_leave_selected);
                viewHolder.viewAbsent.setVisibility(View.GONE);
                viewHolder.viewLeave.setVisibility(View.VISIBLE);
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.notes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle_border_leave));
                } else {
                    viewHolder.notes.setBackground(ContextCompat.getDrawable(context,R.drawable.rectangle_border_leave));
                }
                studentAttendanceDetails.studentStatus="l";
                viewHolder.notes.setVisibility(View.VISIBLE);
                viewHolder.notes.setText("");
            }
        });
        return view;
    }

    /**
     * Lowercases the name, then uppercases the first letter after the start or after any
     * whitespace. For example, "rAHUL  kumar" becomes "Rahul  Kumar", and "1st year" becomes "1St
     * Year" because the digit is not a letter and leaves the flag unset. The name must not be
     * null.
     */
    public String EveryFirstLetterCapital(String name) {
        char[] chars = name.toLowerCase().toCharArray();
        boolean found = false;
        for (int j = 0; j < chars.length; j++) {
            if (!found && Character.isLetter(chars[j])) {
                chars[j] = Character.toUpperCase(chars[j]);
                found = true;
            } else if (Character.isWhitespace(chars[j])) {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Posts the whole list for this adapter's batch and date; status is sent as the "category"
     * field and sessionId as "session".
     */
    class SaveAttendance extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String status;
        int sessionId;
        public SaveAttendance(String aStatus,int aSessionId)
        {
            this.status=aStatus;
            this.sessionId=aSessionId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Collects the response body; a status other than 200 that does not make
            // getInputStream throw leaves it empty and returns "".
            StringBuilder json = new StringBuilder();
            try {
                String attendanceData = null;
                JSONArray jsonArray = new JSONArray();
                // Each student becomes {id, rollNo, status, notes}, with the admission number sent
                // as rollNo when the roll number is "". attendanceData is rebuilt on each pass, so
                // it ends as the full array; with an empty list it stays null.
                for (int i = 0; i < studentDetailsArray.size(); i++) {
                    StudentAttendanceDetails attendanceDetails = studentDetailsArray.get(i);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id",attendanceDetails.studentID);
                        if(attendanceDetails.studentRollNumber.equals(""))
                            jsonObject.put("rollNo",attendanceDetails.studentAdmissionNo);
                        else
                            jsonObject.put("rollNo", attendanceDetails.studentRollNumber);
                        jsonObject.put("status", attendanceDetails.studentStatus);
                        jsonObject.put("notes", attendanceDetails.notes);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    attendanceData = jsonArray.toString();
                }

                SharedPreferences store = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // The path is appended directly, so the stored base must end with "/". With no
                // stored value the URL becomes "nullapi/saveattendance", which has no protocol, so
                // a MalformedURLException leads to the "Default" result.
                String baseUrl = store.getString("BaseUrl", null);
                URL saveAttendance = new URL(baseUrl + "api/saveattendance");
                HttpURLConnection httpURLConnection = (HttpURLConnection) saveAttendance.openConnection();
                // Both auth headers, Authorization and X-WSSE, take their values from this token
                // built from the context.
                WsseToken wsseToken = new WsseToken(context);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                httpURLConnection.setDoOutput(true);

                // Uri.Builder percent-encodes each key and value, so getEncodedQuery gives a form
                // body such as "batchId=7&branchId=…&studentDetails=%5B…%5D" that matches the
                // urlencoded Content-Type.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("batchId",batchId).
                                        appendQueryParameter("branchId", store.getString("BranchId", "")).
                                        appendQueryParameter("userId",store.getString("userId", "")).
                                        appendQueryParameter("attendanceDate",date).
                                        appendQueryParameter("category", status).
                                        appendQueryParameter("session",String.valueOf(sessionId)).
                                        appendQueryParameter("studentDetails",attendanceData);

                String postData = builder.build().getEncodedQuery();
                // getOutputStream opens the connection itself, so the body is sent here; the later
                // connect() call has no further effect.
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                httpURLConnection.connect();

                int statusCode = httpURLConnection.getResponseCode();
                // HttpURLConnection's getInputStream throws for 4xx/5xx replies, which ends in the
                // catch blocks and the "Default" result.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String oneLine = null;
                    while ((oneLine = bufferedReader.readLine()) != null) {
                        json.append(oneLine);
                    }
                } else {
                    Log.d("SaveAttendance StatusCode",String.valueOf(httpURLConnection.getResponseCode()));
                }
                return json.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "Default" marks a failure from any exception and is checked for in onPostExecute.
            return "Default";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("SaveAttendance Result",result);
            if (result.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(context, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("true")) {
                        Toast.makeText(context, "Attendance Save Successfully", Toast.LENGTH_SHORT).show();
                        ((AppCompatActivity)context).onBackPressed();
                    } else {
                        Toast.makeText(context, "Attendance Not Successfully Save", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
