/*
 * Builds a screen for composing an SMS and sending it through a web API, to a batch's students and
 * their guardians, to faculty, or to numbers typed by hand. On creation it checks for a network
 * and loads the message templates; the student, faculty and custom radio buttons then switch the
 * visible controls and start background loads whose results open pick-list dialogs that write
 * numbers into the shared number field. Each server call is an AsyncTask that POSTs, with WSSE
 * headers, to a path under the stored base URL and returns either the reply body or the sentinel
 * "Default" for onPostExecute to handle on the UI thread. The adapters held in fields carry the
 * dialog picks to SendSMSData, which turns the checked radio buttons into a status code and
 * recipient list, sends them, and then resets the screen to custom mode.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SearchView;
import android.widget.Spinner;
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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole send-SMS screen: view references found once in onCreateView, the state shared
 * between click handlers and background tasks, and the inner AsyncTask classes that talk to the
 * server. Everything runs on the UI thread except each task's doInBackground, which reads the
 * fragment's activity and, in SendSMSData, its views.
 */
public class SendSMSFragment extends Fragment {

    /**
     * Filled together by LoadBatchList, so index i of batchName and index i of batchId describe
     * the same batch; the batch spinner shows batchName, and its listener maps a picked name back
     * to an id through this shared index. Both stay null until the first batch list arrives.
     */
    ArrayList<String> batchName, batchId;
    View view;
    RadioButton selectStudent, selectParent, selectStudentNo, selectParentsNo, selectBoth, student, custom, faculty, selectFacultyNo;
    EditText message;
    EditText studentList;
    Spinner batchList, template;
    /**
     * selectedPos is the picked batch's index in batchName and selectedId its parsed id.
     * LoadStudentList posts selectedId, so it has to be set before that task runs, as the batch
     * spinner listener does.
     */
    int selectedPos, selectedId;
    /**
     * Replaced by each student dialog and by every search or select-all change inside it. The
     * number buttons, the dialog's Done button and SendSMSData all read whichever instance was set
     * last, and the field initializer gives them an object before any dialog has opened.
     */
    SendSMSAdapter sendSMSAdapter = new SendSMSAdapter();
    RadioGroup selectionSMS, selectionText, selectionNo;
    /**
     * Plays the same role for faculty picks: the faculty dialog rebuilds it, and its Done button
     * reads it, as does SendSMSData when the faculty number button is checked.
     */
    SendSMSFacultyAdapter sendSMSFacultyAdapter = new SendSMSFacultyAdapter();
    ArrayAdapter<String> templateAdapter;
    /**
     * Copied from the template popup just before SaveTemplateData runs; that task reads them on
     * its background thread as the name and body to post.
     */
    String templateTitle, templateMessage;
    /**
     * Kept in a field so the popup's save and cancel handlers can dismiss the dialog they belong
     * to.
     */
    Dialog templateDialog;
    ImageView addTemplate;
    TextView smsCharacterCount, selectTv;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, and the send and info actions would not
        // reach the toolbar.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.send_sms_fragment, container, false);
        selectionSMS = view.findViewById(R.id.send_sms_fragment_selectCategory);
        selectionNo = view.findViewById(R.id.send_sms_fragment_sendSMS);
        selectionText = view.findViewById(R.id.send_sms_fragment_selectText);
        custom = view.findViewById(R.id.send_sms_fragment_custom);
        student = view.findViewById(R.id.send_sms_fragment_student);
        faculty = view.findViewById(R.id.send_sms_fragment_faculty);
        selectStudentNo = view.findViewById(R.id.send_sms_fragment_smsStudent);
        selectParentsNo = view.findViewById(R.id.send_sms_fragment_smsParents);
        selectBoth = view.findViewById(R.id.send_sms_fragment_smsBoth);
        selectFacultyNo = view.findViewById(R.id.send_sms_fragment_smsFaculty);
        selectParent = view.findViewById(R.id.send_sms_fragment_dearParent);
        selectStudent = view.findViewById(R.id.send_sms_fragment_dearStudent);
        batchList = view.findViewById(R.id.send_sms_fragment_batchList);
        template = view.findViewById(R.id.send_sms_fragment_templateList);
        addTemplate = view.findViewById(R.id.send_sms_fragment_addTemplate);
        selectTv = view.findViewById(R.id.textViewSelect);
        smsCharacterCount = view.findViewById(R.id.send_sms_fragment_counter);
        studentList = view.findViewById(R.id.send_sms_fragment_studentList);
        message = view.findViewById(R.id.send_sms_fragment_message);

        // The Scroller, the visible vertical bar and the scrolling movement method let the number
        // field scroll through a long list of numbers. Top-left gravity keeps the first number at
        // the top when the box is taller than its text.
        studentList.setScroller(new Scroller(getActivity()));
        studentList.setVerticalScrollBarEnabled(true);
        studentList.setMovementMethod(new ScrollingMovementMethod());
        studentList.setGravity(Gravity.TOP | Gravity.LEFT);

        // While a finger is on the number field, the parent view is told not to take over the
        // gesture, so vertical drags scroll the field's own text; the hold is released again on
        // ACTION_UP.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the parent know we want to intercept
                // touch events.
                if ((v.getId() == R.id.send_sms_fragment_studentList))
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking with ACTION_MASK removes the pointer-index bits, so ACTION_UP still
                    // matches when more than one finger is involved.
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_UP:
                            // Let the parent know that it's
                            // fine to intercept touch events from now on.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the field still handles it
                // itself for scrolling, cursor placement and the scroll bar.
                return false;
            }
        };
        studentList.setOnTouchListener(listener);

        // checkConnection only starts LoadTemplate, whose result arrives after init has wired the
        // other listeners; until then the template spinner has no adapter.
        checkConnection();
        init();
        return view;
    }

    /**
     * Starts the template load when an active network exists. Otherwise it shows a dialog whose
     * Retry button calls this method again, so the dialog returns on each retry until a network is
     * present. An active network does not mean the server answers; an unreachable server shows up
     * later as LoadTemplate's "Default" result.
     */
    private void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            new LoadTemplate().execute();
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
     * Wires every listener on the screen. It runs once from onCreateView after all views are
     * found, and every handler works on the shared fields rather than on local state.
     */
    private void init() {

        // When the custom radio button is already checked as the view is built, this applies part
        // of the custom-mode layout that the custom click handler also sets: fixed greeting shown,
        // number buttons hidden, empty field.
        if (custom.isChecked())
        {
            selectTv.setVisibility(View.VISIBLE);
            selectionNo.setVisibility(View.GONE);
            studentList.setText("");
            studentList.setHint("Custom Numbers");
            selectTv.setText("Dear Student, ");
        }

        // The field's own key listener is saved in the view tag once, so custom mode can restore
        // it however often student or faculty mode has removed it.
        studentList.setTag(studentList.getKeyListener());

        // Student mode: the number field becomes read-only and is filled only from the batch
        // dialog or the three number buttons.
        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Student mode starts from an empty number field and an empty message, with Dear
                // Parent and the both-numbers button checked; the batch dialog's Done button fills
                // in exactly those both-number picks.
                studentList.setHint("Selected Numbers");
                studentList.setText("");
                studentList.setKeyListener(null);
                batchList.setVisibility(View.VISIBLE);
                selectStudentNo.setVisibility(View.VISIBLE);
                selectParentsNo.setVisibility(View.VISIBLE);
                selectBoth.setVisibility(View.VISIBLE);
                studentList.setVisibility(View.VISIBLE);
                selectionNo.setVisibility(View.VISIBLE);
                selectFacultyNo.setVisibility(View.GONE);
                selectParent.setChecked(true);
                // Resetting the template spinner to its placeholder clears the message through the
                // template listener only when the selection actually changes. The explicit setText
                // covers the case where the placeholder was already selected.
                template.setSelection(0);
                message.setText("");
                selectBoth.setChecked(true);

                // selectBoth was checked just above, so this branch shows the greeting radio group
                // and hides the fixed greeting text.
                if(selectBoth.isChecked())
                {
                    selectionText.setVisibility(View.VISIBLE);
                    selectTv.setVisibility(View.GONE);
                }

                // The batch list is fetched again on every tap. When it arrives, the batch spinner
                // is reset and its selection listener loads the students of the selected batch.
                new LoadBatchList().execute();
            }
        });

        faculty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field becomes read-only, as in student mode; only the faculty dialog's Done
                // button fills it.
                studentList.setHint("Selected Numbers");
                studentList.setText("");
                studentList.setKeyListener(null);
                selectionNo.setVisibility(View.VISIBLE);
                selectFacultyNo.setVisibility(View.VISIBLE);
                studentList.setVisibility(View.VISIBLE);
                selectTv.setVisibility(View.VISIBLE);
                batchList.setVisibility(View.GONE);
                selectStudentNo.setVisibility(View.GONE);
                selectParentsNo.setVisibility(View.GONE);
                selectBoth.setVisibility(View.GONE);
                selectionText.setVisibility(View.GONE);
                template.setSelection(0);
                message.setText("");
                // SendSMSData later reads this checked button to send with status F and the
                // faculty adapter's details.
                selectFacultyNo.setChecked(true);

                if(selectFacultyNo.isChecked())
                {
                    selectTv.setText("Dear Faculty,");
                }

                // Two tasks start together, each with its own progress dialog. The templates are
                // reloaded, and the faculty list is fetched; the faculty list opens the faculty
                // pick dialog when it arrives.
                new LoadTemplate().execute();
                new LoadFacultyDetails().execute();
            }
        });

        // Custom mode gives the field back the key listener saved in the tag, so typing works
        // again.
        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studentList.setHint("Custom Numbers");
                studentList.setText("");
                // Hides the batch spinner and both radio groups, so no number button stays
                // visible. SendSMSData then takes its custom branch, because neither student nor
                // faculty is checked.
                batchList.setVisibility(View.GONE);
                selectionNo.setVisibility(View.GONE);
                selectionText.setVisibility(View.GONE);
                selectTv.setVisibility(View.VISIBLE);
                selectTv.setText("Dear Student, ");
                studentList.setKeyListener((KeyListener) studentList.getTag());
            }
        });

        // This is the counter text before any typing. After the first edit the watcher below takes
        // over, and it never shows less than 14, because it adds 14 to the length.
        smsCharacterCount.setText("0/160");
        batchList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner item is a batch name, and indexOf returns its first position in
                // batchName, so two batches with the same name both resolve to the first one's id.
                // parseInt throws if the server's id is not an integer.
                String name = parent.getItemAtPosition(position).toString();
                selectedPos = batchName.indexOf(name);
                selectedId = Integer.parseInt(batchId.get(selectedPos));
                // The field is cleared before loading so the previous batch's numbers are not left
                // in it; new numbers come only from the student dialog or the number buttons.
                studentList.setText("");
                new LoadStudentList().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        selectStudentNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the student numbers held by the adapter from the last student dialog; an
                // empty list just clears the field. In both branches the fixed Dear Student
                // greeting replaces the greeting radio group.
                if (sendSMSAdapter.getStudentNumber().isEmpty()) {
                    selectionText.setVisibility(View.GONE);
                    selectTv.setVisibility(View.VISIBLE);
                    selectTv.setText("Dear Student,");
                    studentList.setText("");
                } else {
                    selectionText.setVisibility(View.GONE);
                    selectTv.setVisibility(View.VISIBLE);
                    selectTv.setText("Dear Student,");
                    studentList.setText(TextUtils.join(", ", sendSMSAdapter.getStudentNumber()));
                }
            }
        });

        selectParentsNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guardian numbers come from the same adapter. For parents, the greeting radio
                // group is shown instead of fixed text, so the sender can pick Dear Parent or Dear
                // Student, and SendSMSData passes that choice on.
                if (sendSMSAdapter.getGuardianNumber().isEmpty()) {
                    studentList.setText("");
                    selectTv.setVisibility(View.GONE);
                    selectionText.setVisibility(View.VISIBLE);
                } else {
                    selectTv.setVisibility(View.GONE);
                    selectionText.setVisibility(View.VISIBLE);
                    studentList.setText(TextUtils.join(", ", sendSMSAdapter.getGuardianNumber()));
                }
            }
        });

        selectBoth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the guardian button, but uses student and guardian numbers together,
                // the same list the dialog's Done button writes.
                if (sendSMSAdapter.getBothNumber().isEmpty()) {
                    studentList.setText("");
                    selectionText.setVisibility(View.VISIBLE);
                    selectTv.setVisibility(View.GONE);
                } else {
                    selectionText.setVisibility(View.VISIBLE);
                    selectTv.setVisibility(View.GONE);
                    studentList.setText(TextUtils.join(", ", sendSMSAdapter.getBothNumber()));
                }
            }
        });

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 14 is added to the typed length before it is compared with the part limits.
                // Example: "Hello" gives 5 + 14 = 19 and shows 19/160, and an empty message shows
                // 14/160.
                int counts = s.length() + 14;
                // During this callback, message and s hold the same text. An empty text skips the
                // character scan and shows the single-part limit of 160.
                if (message.getText().toString().equals("")) {
                    smsCharacterCount.setText(String.valueOf(counts + "/160"));
                } else {

                    // Splitting the text into one-character strings lets findUnicodeData test
                    // every char. A character outside the Basic Multilingual Plane, such as an
                    // emoji, becomes two surrogate halves, and neither half is in Basic Latin.
                    String[] str = splitContent(s.toString());
                    int basicLatin = findUnicodeData(str);

                    // basicLatin is 0 when any character is outside Basic Latin. Such messages use
                    // the smaller 70-based steps: 70 for one part, then 134, 201 and so on.
                    if (basicLatin == 0) {
                        if (counts <= 70) {
                            smsCharacterCount.setText(String.valueOf(counts + "/70"));
                        } else if (counts > 70 && counts <= 134) {
                            smsCharacterCount.setText(String.valueOf(counts + "/134 (2)"));
                        } else if (counts > 134 && counts <= 201) {
                            smsCharacterCount.setText(String.valueOf(counts + "/201 (3)"));
                        } else if (counts > 201 && counts <= 268) {
                            smsCharacterCount.setText(String.valueOf(counts + "/268 (4)"));
                        } else if (counts > 268 && counts <= 335) {
                            smsCharacterCount.setText(String.valueOf(counts + "/335 (5)"));
                        } else if (counts > 335 && counts <= 402) {
                            smsCharacterCount.setText(String.valueOf(counts + "/402 (6)"));
                        } else if (counts > 402 && counts <= 469) {
                            smsCharacterCount.setText(String.valueOf(counts + "/469 (7)"));
                        } else if (counts > 469) {
                            smsCharacterCount.setText(String.valueOf(counts + "/500 (8)"));
                        }
                    } else if (basicLatin == 1) {
                        // Basic Latin text uses 160 for one part and multiples of 153 from two
                        // parts on: 306, 459, 612, 765, 918. Example: 150 typed characters give
                        // 164, shown as 164/306 (2).
                        if (counts <= 160) {
                            smsCharacterCount.setText(String.valueOf(counts + "/160"));
                        } else if (counts > 160 && counts <= 306) {
                            smsCharacterCount.setText(String.valueOf(counts + "/306 (2)"));
                        } else if (counts > 306 && counts <= 459) {
                            smsCharacterCount.setText(String.valueOf(counts + "/459 (3)"));
                        } else if (counts > 459 && counts <= 612) {
                            smsCharacterCount.setText(String.valueOf(counts + "/612 (4)"));
                        } else if (counts > 612 && counts <= 765) {
                            smsCharacterCount.setText(String.valueOf(counts + "/765 (5)"));
                        } else if (counts > 765 && counts <= 918) {
                            smsCharacterCount.setText(String.valueOf(counts + "/918 (6)"));
                        } else if (counts > 918) {
                            smsCharacterCount.setText(String.valueOf(counts + "/1000 (7)"));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the popup in which a new template is named, written and saved to the
                // server.
                LoadPopupTemplateWindow();
            }
        });

    }

    /**
     * Turns a string into an array of one-character strings, one per char and in order; an empty
     * string yields an empty array. The char array is only a staging copy for each value.
     */
    public String[] splitContent(String str) {
        char[] ch = new char[str.length()];
        String[] array = new String[ch.length];
        for (int i = 0; i < str.length(); i++) {
            ch[i] = str.charAt(i);
            array[i] = String.valueOf(ch[i]);
        }
        return array;
    }

    // Returns 1 if every character is basic Latin, 0 otherwise
    public int findUnicodeData(String[] array) {
        // Starting at 1 makes an empty array count as Basic Latin. The loop stops at the first
        // char outside the block, and only the first char of each string is tested, which is the
        // only char splitContent puts in each.
        int basicLatin = 1;
        for (int k = 0; k < array.length; k++) {
            if (Character.UnicodeBlock.of(
                    array[k].toString().charAt(0)) == Character.UnicodeBlock.BASIC_LATIN) {
                basicLatin = 1;
            } else {
                basicLatin = 0;
                break;
            }
        }
        return basicLatin;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes the items already in the menu, so only the send and info actions
        // from send_sms show while this fragment is active.
        menu.clear();
        inflater.inflate(R.menu.send_sms, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.send_sms) {

            // The checks run in this order and stop at the first failure: a category must be
            // chosen, the number field must hold text, and the message must hold text. Only after
            // all three pass does SendSMSData start; the format of the numbers is not checked
            // here.
            if (!student.isChecked() && !faculty.isChecked() && !custom.isChecked()) {
                Toast.makeText(getActivity(), "Please select the at least one category", Toast.LENGTH_SHORT).show();
            } else if (studentList.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Please put mobile number", Toast.LENGTH_SHORT).show();
            } else if (message.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Please enter message", Toast.LENGTH_SHORT).show();
            } else {
                new SendSMSData().execute();
            }
            // Both handled items return true to mark the click as consumed; any other item goes to
            // the superclass.
            return true;
        } else if (id == R.id.sms_info) {
            popupWindow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the faculty list and lets the user pick recipients in a dialog; the dialog's Done
     * button writes their numbers into the number field.
     */
    class LoadFacultyDetails extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the request starts. Touches outside do not close it,
            // and onPostExecute dismisses it on both the failure path and the parse path.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            try {

                // Runs on a background thread. Any failure here or below, including an exception
                // when the activity is gone, falls to the catch blocks and returns "Default". If
                // BaseUrl is missing, the null concatenates into a URL with no protocol, and new
                // URL throws MalformedURLException.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                String userId = sharedPreferences.getString("userId", null);

                URL url = new URL(baseUrl + "api/facultylistsms");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                // Authorization and X-WSSE both come from one WsseToken built for this request.
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);
                conn.connect();

                // getResponseCode sends the request if connect has not. For a 4xx or 5xx status,
                // getInputStream throws IOException, so those end in the catch as "Default"; any
                // other non-200 code is only logged, and an empty body is returned.
                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("FacultyDetails StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            Log.d("FacultyDetails Results ", s);
            // The user left the screen while it loaded: there is nothing to show the faculty on.
            if (getActivity() == null) {
                return;
            }
            // "Default" marks a failed request. Anything else, an empty body included, goes to the
            // JSON parser.
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went worng", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                final ArrayList<SendSMSFacultyDetails> details = new ArrayList<>();
                try {
                    // The body must be a JSON array of faculty objects. A missing field in any
                    // object throws JSONException before the dialog is built, so no dialog opens.
                    JSONArray array = new JSONArray(s);
                    for (int i = 0; i < array.length(); i++) {
                        SendSMSFacultyDetails sendSMSFacultyDetails = new SendSMSFacultyDetails();
                        JSONObject object = array.getJSONObject(i);
                        sendSMSFacultyDetails.facultyId = object.getString("id");
                        // The shown name is the first and last names joined by one space.
                        sendSMSFacultyDetails.facultyName = object.getString("firstName") + " " + object.getString("lastName");
                        sendSMSFacultyDetails.email = object.getString("email");
                        sendSMSFacultyDetails.phoneNumber = object.getString("phoneNumber");
                        details.add(sendSMSFacultyDetails);
                    }

                    // The faculty dialog reuses the student dialog's layout, with its search box,
                    // select-all box and list.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setTitle("Faculty List");
                    dialog.setContentView(R.layout.dialog_send_sms_student);
                    final TextView tv = dialog.findViewById(R.id.dialog_send_sms_selectAllTv);
                    final SearchView searchView = dialog.findViewById(R.id.dialog_send_sms_search);
                    final CheckBox checkAll = dialog.findViewById(R.id.dialog_send_sms_select_all);
                    final ListView listView = dialog.findViewById(R.id.dialog_send_sms_list);
                    Button done = dialog.findViewById(R.id.dialog_send_sms_done);
                    Button cancel = dialog.findViewById(R.id.dialog_send_sms_cancel);

                    // Multiple-choice mode lets several rows stay checked at once.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setFastScrollEnabled(false);

                    searchView.setQueryHint("Enter Faculty Name...");
                    // The adapter's third argument is 0 here and for every search, 1 after
                    // select-all is ticked, and 2 after it is unticked. Each change builds a new
                    // adapter over the full details list instead of changing the current one.
                    sendSMSFacultyAdapter = new SendSMSFacultyAdapter(getActivity(), details, 0);
                    listView.setAdapter(sendSMSFacultyAdapter);

                    // Opening the search box hides select-all and its label, and closing it shows
                    // them again, so select-all is not visible while a search is open.
                    searchView.setOnSearchClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv.setVisibility(View.INVISIBLE);
                            checkAll.setVisibility(View.INVISIBLE);
                        }
                    });

                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            tv.setVisibility(View.VISIBLE);
                            checkAll.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Numbers are read from the adapter current at the moment of the tap,
                            // over the whole list: faculty ticked before a search that hides them
                            // are included.
                            studentList.setText(TextUtils.join(", ", sendSMSFacultyAdapter.getFacultyNumber()));
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting does nothing extra; filtering already follows each text
                            // change.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Every query change builds a fresh adapter from the full list and
                            // filters it; earlier checks stay on the faculty. select-all is unticked
                            // to match, which clears every check if it was ticked.
                            sendSMSFacultyAdapter = new SendSMSFacultyAdapter(getActivity(), details, 0);
                            sendSMSFacultyAdapter.getFilter().filter(newText.toString());
                            listView.setAdapter(sendSMSFacultyAdapter);
                            checkAll.setChecked(false);
                            return false;
                        }
                    });

                    // Ticking or unticking builds a new adapter over the full list with mode 1 or
                    // 2. The search listener also unticks this box, which runs this listener only
                    // if the box was ticked, since setting an unchanged state fires no callback.
                    checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                sendSMSFacultyAdapter = new SendSMSFacultyAdapter(getActivity(), details, 1);
                                listView.setAdapter(sendSMSFacultyAdapter);
                            } else {
                                sendSMSFacultyAdapter = new SendSMSFacultyAdapter(getActivity(), details, 2);
                                listView.setAdapter(sendSMSFacultyAdapter);
                            }
                        }
                    });

                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON, such as an error payload or an empty
                    // string, is passed to AccessDenied.Check together with the stored username.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Fetches the SMS templates and fills the template spinner; choosing a template copies its
     * body into the message box. It runs at start-up, on every faculty tap and after a template is
     * saved.
     */
    class LoadTemplate extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            try {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                // Only BaseUrl is read here, and, as with the faculty list, no form body is
                // written. Error statuses throw from getInputStream and end as "Default".
                URL url = new URL(baseUrl + "api/smstemplatelists");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);
                conn.connect();

                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("TemplateList StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            Log.d("TemplateList Results ", s);
            // The user left the screen while it loaded: there is nothing to show the templates on.
            if (getActivity() == null) {
                return;
            }
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                // map holds each template's name and body. templateNames keeps server order behind
                // a "Select Template" placeholder at position 0, which other handlers reset the
                // spinner to. A repeated name appears twice in the list but keeps only the last
                // body in the map, so both entries insert that body.
                final HashMap<String, String> map = new HashMap<>();
                final ArrayList<String> templateNames = new ArrayList<>();
                templateNames.add("Select Template");

                // Parsing stops at the first bad entry, yet the spinner below is still rebuilt
                // with the placeholder and every template read before the failure.
                try {
                    JSONArray array = new JSONArray(s);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String templateName = object.getString("templateName");
                        String templateBody = object.getString("template");
                        templateNames.add(templateName);
                        map.put(templateName, templateBody);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
                // Each load replaces both the adapter and the listener, so the map the listener
                // reads belongs to the latest load.
                templateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, templateNames);
                template.setAdapter(templateAdapter);
                template.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String selected = template.getSelectedItem().toString();
                        // The placeholder match ignores case, so a template named "select
                        // template" also clears the message instead of inserting its body. Setting
                        // the message text runs the character-counter watcher.
                        if (selected.equalsIgnoreCase("Select Template")){
                            message.setText("");
                        }
                        else {
                            message.setText(map.get(selected));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
    }

    /**
     * Fetches the students of the batch in selectedId and opens a pick dialog; its Done button
     * writes the chosen student and guardian numbers into the number field.
     */
    class LoadStudentList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            try {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                String userId = sharedPreferences.getString("userId", null);
                URL url = new URL(baseUrl + "api/studentdetail");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // The form's only field is the batch id, URL-encoded by Uri.Builder and written as
                // UTF-8. getOutputStream already opens the connection, so the later connect call
                // adds nothing.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("batchId", String.valueOf(selectedId));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("StudentList StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            Log.d("StudentList Results ", s);
            // The user left the screen while it loaded: there is nothing to show the students on.
            if (getActivity() == null) {
                return;
            }
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went worng", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                final ArrayList<SendSMSStudentDetails> details = new ArrayList<>();

                try {
                    // The body is a JSON object whose values are student objects; the keys are
                    // used only to reach each value.
                    JSONObject object = new JSONObject(s);
                    for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                        SendSMSStudentDetails studentDetails = new SendSMSStudentDetails();

                        String key = iter.next();
                        JSONObject jsonObject = object.getJSONObject(key);

                        studentDetails.studentId = jsonObject.getString("studentId");
                        // The name parts are joined with single spaces. A JSON null middle name
                        // comes back from getString as the text "null" and appears in the name as
                        // that text.
                        studentDetails.studentName = jsonObject.getString("firstName") + " " + jsonObject.getString("middleName") + " " + jsonObject.getString("lastName");
                        // A JSON null phone number arrives as the text "null" and is stored as an
                        // empty string instead.
                        if (!jsonObject.getString("phoneNumber").equals("null")) {
                            studentDetails.studentNo = jsonObject.getString("phoneNumber");
                        }
                        else {
                            studentDetails.studentNo = "";
                        }

                        // Each student's guardianDetails is itself an object of guardian objects.
                        // A guardian is kept only when neither its first name nor its mobile
                        // number is "null", and the four lists grow together, so index i in each
                        // describes the same guardian.
                        JSONObject guardianDetailsObject = jsonObject.getJSONObject("guardianDetails");
                        ArrayList<String> guardianId = new ArrayList<>();
                        ArrayList<String> guardianName = new ArrayList<>();
                        ArrayList<String> guardianNo = new ArrayList<>();
                        ArrayList<String> guardianRelation = new ArrayList<>();
                        for (Iterator guardianKeys = guardianDetailsObject.keys(); guardianKeys.hasNext(); ) {
                            JSONObject guardianObject = guardianDetailsObject.getJSONObject((String) guardianKeys.next());
                            if (!guardianObject.getString("guardianFirstName").equals("null") && !guardianObject.getString("mobileNumber").equals("null")) {
                                guardianId.add(guardianObject.getString("guardianId"));
                                guardianName.add(guardianObject.getString("guardianFirstName") + " " + guardianObject.getString("guardinLastName"));
                                guardianNo.add(guardianObject.getString("mobileNumber"));
                                guardianRelation.add(guardianObject.getString("reletion"));
                            }
                        }
                        studentDetails.guardianId = guardianId;
                        studentDetails.guardianName = guardianName;
                        studentDetails.guardianNumber = guardianNo;
                        studentDetails.guardianRole = guardianRelation;
                        details.add(studentDetails);
                    }

                    // The dialog title is the batch name showing in the spinner at the moment the
                    // list arrives.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setTitle(batchList.getSelectedItem().toString());
                    dialog.setContentView(R.layout.dialog_send_sms_student);
                    final SearchView searchView = dialog.findViewById(R.id.dialog_send_sms_search);
                    final CheckBox checkAll = dialog.findViewById(R.id.dialog_send_sms_select_all);
                    final ListView listView = dialog.findViewById(R.id.dialog_send_sms_list);
                    Button done = dialog.findViewById(R.id.dialog_send_sms_done);
                    Button cancel = dialog.findViewById(R.id.dialog_send_sms_cancel);
                    final TextView tv = dialog.findViewById(R.id.dialog_send_sms_selectAllTv);

                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setFastScrollEnabled(false);

                    searchView.setQueryHint("Search Student Name...");
                    // Mode 0 is used for the first display. The search and select-all listeners
                    // below rebuild the adapter with 0, 1 or 2, the same way the faculty dialog
                    // does.
                    sendSMSAdapter = new SendSMSAdapter(getActivity(), details, 0);
                    listView.setAdapter(sendSMSAdapter);


                    searchView.setOnSearchClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv.setVisibility(View.INVISIBLE);
                            checkAll.setVisibility(View.INVISIBLE);
                        }
                    });

                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            tv.setVisibility(View.VISIBLE);
                            checkAll.setVisibility(View.VISIBLE);
                            return false;
                        }
                    });

                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing picked, Done only clears the field and leaves the
                            // dialog open. Otherwise it fills the field with the student and
                            // guardian numbers together and closes. The numbers come from
                            // whichever adapter is current at the tap.
                            if (sendSMSAdapter.getBothNumber().isEmpty()) {
                                studentList.setText("");
                            } else {
                                studentList.setText(TextUtils.join(", ", sendSMSAdapter.getBothNumber()));
                                dialog.dismiss();
                            }
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Each search change rebuilds the adapter and unticks select-all.
                            // Checks made before the search stay on the students, unless
                            // select-all was ticked: unticking it clears every check.
                            sendSMSAdapter = new SendSMSAdapter(getActivity(), details, 0);
                            sendSMSAdapter.getFilter().filter(newText.toString());
                            listView.setAdapter(sendSMSAdapter);
                            checkAll.setChecked(false);
                            return false;
                        }
                    });

                    // Rebuilds the adapter on each toggle, as the faculty dialog does: mode 1 on
                    // tick, 2 on untick.
                    checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                sendSMSAdapter = new SendSMSAdapter(getActivity(), details, 1);
                                listView.setAdapter(sendSMSAdapter);
                            } else {
                                sendSMSAdapter = new SendSMSAdapter(getActivity(), details, 2);
                                listView.setAdapter(sendSMSAdapter);
                            }
                        }
                    });

                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable body goes to AccessDenied.Check with the stored username, as
                    // in the other tasks.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Posts the message and the recipient list to the send endpoint. When the reply parses, it
     * resets the screen to custom mode whether the server reports success or failure.
     */
    class SendSMSData extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                String userId = sharedPreferences.getString("userId", null);
                URL url = new URL(baseUrl + "api/sendsms");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // This custom branch runs when neither student nor faculty is checked, which after
                // the menu's checks means custom. The typed text is split on commas, and each
                // piece is sent untrimmed with status C: "111, 222" becomes "111" and " 222".
                if (!student.isChecked() && !faculty.isChecked()) {
                    JSONArray forStudent = new JSONArray();
                    JSONObject objectStudent;
                    String sendSMSList = null;
                    String numberStudent = studentList.getText().toString();
                    ArrayList<String> number = new ArrayList<>();
                    String[] numberArray = numberStudent.split(",");
                    for (String str : numberArray) {
                        number.add(str);
                    }
                    for (int i = 0; i < number.size(); i++) {
                        try {
                            objectStudent = new JSONObject();
                            objectStudent.put("mobileNumber", number.get(i));
                            objectStudent.put("status", "C");
                            forStudent.put(objectStudent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The whole array is serialised again after each number, so after the loop
                        // sendSMSList holds every number. If the split yields no pieces, as with
                        // text made only of commas, it stays null.
                        sendSMSList = forStudent.toString();
                    }

                    // The form fields are userId and BranchId from preferences, the message text
                    // read from its view, status C, and the JSON list; Uri.Builder encodes each
                    // value.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userId", userId)
                            .appendQueryParameter("branchId", sharedPreferences.getString("BranchId", null))
                            .appendQueryParameter("message", message.getText().toString())
                            .appendQueryParameter("status", "C")
                            .appendQueryParameter("SMSSendList", sendSMSList);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
                else
                {
                    String sendSMSList = null;
                    String status = null;
                    // The number buttons are tested in this order, and the first checked one
                    // decides: B for both, S for student, P for parents, F for faculty. For B and
                    // P, the Dear Parent or Dear Student choice adds P or S as the second
                    // argument, and S passes an empty string. If none is checked, status and list
                    // stay null.
                    if (selectBoth.isChecked()) {
                        status = "B";
                        if (selectParent.isChecked()) {
                            sendSMSList = sendSMSAdapter.getDetails(status, "P");
                        } else {
                            sendSMSList = sendSMSAdapter.getDetails(status, "S");
                        }
                    } else if (selectStudentNo.isChecked()) {
                        status = "S";
                        sendSMSList = sendSMSAdapter.getDetails(status, "");
                    } else if (selectParentsNo.isChecked()) {
                        status = "P";
                        if (selectParent.isChecked()) {
                            sendSMSList = sendSMSAdapter.getDetails(status, "P");
                        } else {
                            sendSMSList = sendSMSAdapter.getDetails(status, "S");
                        }
                    } else if (selectFacultyNo.isChecked()) {
                        status = "F";
                        // Faculty details come from the faculty adapter; the other three cases use
                        // the student adapter.
                        sendSMSList = sendSMSFacultyAdapter.getDetails(status);
                    }

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userId", userId)
                            .appendQueryParameter("branchId", sharedPreferences.getString("BranchId", null))
                            .appendQueryParameter("message", message.getText().toString())
                            .appendQueryParameter("status", status)
                            .appendQueryParameter("SMSSendList", sendSMSList);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }

                // The reply is read as in the other tasks: a 4xx or 5xx status throws in
                // getInputStream, and the task returns "Default".
                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("SendSMS StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();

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
            Log.d("SendSMS Results ", s);
            // The user left the screen while the SMS was sent: there is nothing to show the result
            // on.
            if (getActivity() == null) {
                return;
            }
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(s);
                    // Only the text "false" in status counts as failure, and any other value shows
                    // success. A reply without status throws JSONException and goes to
                    // AccessDenied.
                    if (object.getString("status").equals("false")) {
                        Toast.makeText(getActivity(), "SMS Not Send", Toast.LENGTH_LONG).show();
                        studentList.setText("");
                        message.setText("");
                        batchList.setVisibility(View.GONE);
                        template.setSelection(0);
                        // Both outcomes reset the screen to custom mode and clear the stored
                        // selections. The two branches differ only in the toast and the greeting
                        // text. Checking custom by code runs no click handler, so the field's key
                        // listener is given back here as that handler does.
                        custom.setChecked(true);
                        studentList.setKeyListener((KeyListener) studentList.getTag());
                        selectTv.setVisibility(View.VISIBLE);
                        selectionText.setVisibility(View.GONE);
                        selectionNo.setVisibility(View.GONE);
                        sendSMSAdapter.getBothNumber().clear();
                        sendSMSAdapter.getStudentNumber().clear();
                        sendSMSFacultyAdapter.getFacultyNumber().clear();
                        selectTv.setText("Dear Student, ");
                        studentList.setHint("Custom Numbers");
                    } else {
                        Toast.makeText(getActivity(), "SMS Send Successfully...", Toast.LENGTH_LONG).show();
                        studentList.setText("");
                        message.setText("");
                        batchList.setVisibility(View.GONE);
                        template.setSelection(0);
                        custom.setChecked(true);
                        studentList.setKeyListener((KeyListener) studentList.getTag());
                        selectTv.setVisibility(View.VISIBLE);
                        selectionNo.setVisibility(View.GONE);
                        selectionText.setVisibility(View.GONE);
                        sendSMSAdapter.getBothNumber().clear();
                        sendSMSAdapter.getStudentNumber().clear();
                        sendSMSFacultyAdapter.getFacultyNumber().clear();
                        selectTv.setText("Dear, ");
                        studentList.setHint("Custom Numbers");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Posts a new template built from templateTitle and templateMessage, which the popup sets
     * before executing this task, and shows a toast saying whether the server accepted it.
     */
    class SaveTemplateData extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);
                String userId = sharedPreferences.getString("userId", null);
                URL url = new URL(baseUrl + "api/addsmstemplates");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // Three URL-encoded fields are sent. Name and body are the fields the popup's save
                // handler set, so they must be non-null by the time this runs.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("templateName", templateTitle.toString())
                        .appendQueryParameter("template", templateMessage.toString())
                        .appendQueryParameter("userId", userId);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("SaveTemplate StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();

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
            Log.d("SaveTemplate Results ", s);
            // The user left the screen while the template was saved: there is nothing to show the
            // result on.
            if (getActivity() == null) {
                return;
            }
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(s);
                    // Only the text "true" counts as success, and any other value shows the
                    // not-added toast. A missing status throws JSONException.
                    if (object.getString("status").equals("true")) {
                        Toast.makeText(getActivity(), "Template Successfully Added", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Template Not Successfully Added", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Fetches the batches of the stored branch and fills the batch spinner with their names,
     * keeping their ids in the parallel batchId list.
     */
    class LoadBatchList extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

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
        protected String doInBackground(String... args) {
            StringBuilder result = new StringBuilder();

            try {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);

                URL url = new URL(baseUrl + "api/batchlist");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // BranchId from preferences is the only form field.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", sharedPreferences.getString("BranchId", null));
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("BatchList StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();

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
            Log.d("BatchList Result ", s);
            // The user left the screen while it loaded: there is nothing to show the batches on.
            if (getActivity() == null) {
                return;
            }
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                // Fresh lists are created before parsing, so a failed parse leaves them empty or
                // partly filled, and the spinner shows only what was read.
                batchId = new ArrayList<>();
                batchName = new ArrayList<>();
                try {
                    JSONObject object = new JSONObject(s);
                    JSONArray array = object.getJSONArray("batchListEntity");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);

                        // add at index i is the same as appending here, because both lists start
                        // empty and gain one entry per loop.
                        batchId.add(i, jsonObject.getString("id"));
                        batchName.add(i, jsonObject.getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
                // The spinner adapter wraps batchName itself. With at least one batch, the spinner
                // reports its first item as selected once laid out, and that starts
                // LoadStudentList for that batch.
                ArrayAdapter batchAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, batchName);
                batchList.setAdapter(batchAdapter);
            }
        }
    }

    /**
     * Shows a popup without a title for naming and writing a template. Save checks both fields and
     * hands them to SaveTemplateData, and cancel closes the popup without sending anything.
     */
    public void LoadPopupTemplateWindow() {
        templateDialog = new Dialog(getActivity());
        templateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        templateDialog.setContentView(R.layout.popup_template_window);
        final EditText title = templateDialog.findViewById(R.id.popup_template_title);
        final EditText content = templateDialog.findViewById(R.id.popup_template_content);
        final TextView messageCounter = templateDialog.findViewById(R.id.popup_template_countCharacter);
        Button save = templateDialog.findViewById(R.id.popup_template_save);
        Button cancel = templateDialog.findViewById(R.id.popup_template_cancel);

        // A counter reading "0" is shown blank, here and after every edit, so an empty body shows
        // no count.
        if (messageCounter.getText().toString().equals("0")) {
            messageCounter.setText("");
        }

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Worked example: the body "a" shows 1. Deleting it sets 0 in onTextChanged, and
                // afterTextChanged then blanks it; from a blank counter, the next keystroke shows
                // the new length. No 14 is added here, unlike the message counter.
                if (messageCounter.getText().toString().equals("0")) {
                    messageCounter.setText("");
                } else {
                    messageCounter.setText(String.valueOf(s.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (messageCounter.getText().toString().equals("0")) {
                    messageCounter.setText("");
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked before the body. The first empty one gets an error and the
                // focus, and nothing is sent.
                if (title.getText().toString().equals("")) {
                    title.setError("Please enter template title");
                    title.requestFocus();
                } else if (content.getText().toString().equals("")) {
                    content.setError("Please enter template message");
                    content.requestFocus();
                } else {
                    // The fields are stored before execute, because SaveTemplateData reads them on
                    // its background thread.
                    templateTitle = title.getText().toString();
                    templateMessage = content.getText().toString();
                    // By default AsyncTask.execute runs tasks one after another on a single
                    // background thread. The reload's request therefore starts only after the save
                    // request has finished, so the reloaded list can include the new template.
                    new SaveTemplateData().execute();
                    templateDialog.dismiss();
                    new LoadTemplate().execute();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                templateDialog.dismiss();
            }
        });

        templateDialog.show();
    }

    /**
     * Shows the information popup for the toolbar's info action; tapping the close area dismisses
     * it.
     */
    public void popupWindow() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_sendsms_information);
        RelativeLayout close = dialog.findViewById(R.id.popupStudentMoreInfoCloseTv);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
