/*
 * Keeps three pieces of shared state that the callbacks hand between each other. The batch lists
 * are filled by LoadBatchList. The studentDetails list is replaced by LoadStudentList, and its
 * objects carry each student's selection flag. The attachmentFiles list is appended to by
 * onActivityResult, removed from by SendNotesAttachmentAdapter, and copied and later cleared by
 * SendNotesData. selectedId, set by the spinner listener, is read on worker threads by both
 * LoadStudentList and SendNotesData. onCreateView must build the attachment adapter and attach the
 * listeners in init before checkConnection starts the first load, since that load ends by setting
 * the spinner adapter.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for sending notes to students of a batch: pick a batch, select its students, attach
 * images or PDFs through CustomGalleryActivity, type a title and send everything as one
 * multipart request to api/sendnotes. Each server call runs in its own AsyncTask inner class,
 * which reports failure by returning the literal "Default" from doInBackground.
 */
public class SendNotesFragment extends Fragment {

    /**
     * batchName and batchId are parallel lists filled together by LoadBatchList.
     */
    ArrayList<String> batchName, batchId;
    /**
     * Replaced by a new list on each student load rather than cleared, so adapters built over an
     * older list keep showing it until a new adapter is set.
     */
    ArrayList<SendNotesDetails> studentDetails = new ArrayList<>();
    /**
     * Paths of the attached files, shown by attachmentAdapter and sent as the "files" parts.
     */
    ArrayList<String> attachmentFiles = new ArrayList<>();
    View view;
    Spinner batchList;
    SearchView searchView;
    TextView selectAllTv;
    CheckBox checkAll;
    ListView studentList, attachmentList;
    Button attachImage, attachPDF, send;
    EditText title;
    int selectedPos, selectedId;
    /**
     * Replaced on every search change, select-all change and student load; the send check and
     * SendNotesData build their own adapter instead of reading this one.
     */
    SendNotesAdapter sendNotesAdapter;
    SendNotesAttachmentAdapter attachmentAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.send_notes_fragment, container, false);
        batchList = view.findViewById(R.id.send_notes_fragment_batchList);
        searchView = view.findViewById(R.id.send_notes_fragment_search);
        selectAllTv = view.findViewById(R.id.send_notes_fragment_selectAllTv);
        checkAll = view.findViewById(R.id.send_notes_fragment_selectAll);
        studentList = view.findViewById(R.id.send_notes_fragment_studentList);
        attachImage = view.findViewById(R.id.send_notes_fragment_attachImage);
        attachPDF = view.findViewById(R.id.send_notes_fragment_attachPDF);
        attachmentList = view.findViewById(R.id.send_notes_fragment_attachmentList);
        title = view.findViewById(R.id.send_notes_fragment_title);
        send = view.findViewById(R.id.send_notes_fragment_send);

        // Built over the same list object as attachmentFiles, so additions and clears made through
        // the field show after notifyDataSetChanged.
        attachmentAdapter = new SendNotesAttachmentAdapter(getActivity(), attachmentFiles);
        attachmentList.setAdapter(attachmentAdapter);

        // init runs first so the spinner listener is in place before LoadBatchList's onPostExecute
        // sets the spinner adapter.
        init();
        checkConnection();
        return view;
    }

    /**
     * Only tests that some active network exists. With no network, Retry calls this method again.
     */
    private void checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            new LoadBatchList().execute();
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

    private void init() {
        searchView.setQueryHint("Search Student Name...");

        batchList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = parent.getItemAtPosition(position).toString();
                // Batches are matched by display name; with two batches of the same name indexOf
                // yields the first one's id, and parseInt throws NumberFormatException if that id
                // is not whole-number text.
                selectedPos = batchName.indexOf(name);
                selectedId = Integer.parseInt(batchId.get(selectedPos));
                // Each selection reloads the student list, which resets all selections and the
                // search text.
                new LoadStudentList().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opening the search hides select-all and closing it shows it again, so select-all only
        // works on the whole batch.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllTv.setVisibility(View.INVISIBLE);
                checkAll.setVisibility(View.INVISIBLE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                selectAllTv.setVisibility(View.VISIBLE);
                checkAll.setVisibility(View.VISIBLE);
                // false keeps SearchView's own close handling, which clears the query and
                // collapses the field.
                return false;
            }
        });

        // Each change builds a plain adapter over the whole batch and filters it. Selections live
        // on the SendNotesDetails objects, so they carry across searches.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false leaves submit to SearchView's default handling; filtering already happens
                // on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                sendNotesAdapter = new SendNotesAdapter(getActivity(), studentDetails, 0);
                sendNotesAdapter.getFilter().filter(newText.toString());
                studentList.setAdapter(sendNotesAdapter);
                return false;
            }
        });

        // Select-all sets or clears every student's flag once, and a plain adapter shows them, so
        // a student unticked afterwards stays unticked when the rows are drawn again.
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < studentDetails.size(); i++) {
                    studentDetails.get(i).setIsSelected(isChecked);
                }
                sendNotesAdapter = new SendNotesAdapter(getActivity(), studentDetails, 0);
                // A new adapter rather than a notify, so the rows are rebuilt from the updated
                // flags.
                studentList.setAdapter(sendNotesAdapter);
            }
        });

        attachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomGalleryActivity.class);
                intent.putExtra("selectFile", "galleryImage");
                // Request codes 1 and 2 are not told apart in onActivityResult, so images and PDFs
                // go into the same attachment list.
                startActivityForResult(intent, 1);
            }
        });

        attachPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomGalleryActivity.class);
                intent.putExtra("selectFile", "galleryPDF");
                startActivityForResult(intent, 2);
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read from the whole batch, not only the students a search shows.
                if (new SendNotesAdapter(getActivity(), studentDetails, 0).getDataID().isEmpty()) {
                    // Checked in this order: at least one selected student, then a title;
                    // attachments are optional, so notes with zero files can be sent.
                    Toast.makeText(getActivity(), "Please select at least one student", Toast.LENGTH_SHORT).show();
                } else if (title.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), "Please enter title", Toast.LENGTH_SHORT).show();
                } else {
                    new SendNotesData().execute();
                }
            }
        });
    }

    /**
     * CustomGalleryActivity returns the picked paths as one ArrayList.toString() text, e.g.
     * "[/sdcard/a.jpg, /sdcard/b.jpg]", and "[]" when nothing was picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data adds nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String selectedFiles = data.getStringExtra("selectedFileArray");
            // length > 2 skips "[]"; e.g. "[/x/a.jpg, /x/b.jpg]" is cut to "/x/a.jpg, /x/b.jpg"
            // and split into two paths. Nothing removes duplicates, so a file picked twice is
            // listed and uploaded twice.
            if (selectedFiles != null && selectedFiles.length() > 2) {
                String[] files = selectedFiles.substring(1, selectedFiles.length() - 1).split(", ");
                for (String file : files) {
                    attachmentFiles.add(file);
                }
                attachmentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the batches of the stored branch and fills the batch spinner with their names.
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
                // With no BaseUrl stored, the URL text has no protocol, so new URL throws
                // MalformedURLException and the task returns "Default".
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = sharedPreferences.getString("BaseUrl", null);

                // BaseUrl must end with a slash, since "api/batchlist" is appended directly.
                URL url = new URL(baseUrl + "api/batchlist");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A new WsseToken per request; both auth headers come from that one instance.
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // Form body such as "branchId=4" for a stored BranchId of 4.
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
                // Ignored, because getOutputStream already opened the connection.
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Opened before the status test; HttpURLConnection throws IOException here for
                // error statuses such as 404 or 500, which ends in "Default".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("BatchList StatusCode", String.valueOf(conn.getResponseCode()));
                }

                // A non-OK status that did not throw returns empty text, which fails JSON parsing
                // in onPostExecute.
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
            // Dismissed before the branch, so both outcomes close it.
            progressDialog.dismiss();
            if (s.equals("Default")) {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                // New lists on each load, so the spinner listener looks up the latest batches.
                batchId = new ArrayList<>();
                batchName = new ArrayList<>();
                try {
                    JSONObject object = new JSONObject(s);
                    JSONArray array = object.getJSONArray("batchListEntity");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Adding at index i equals appending, since i equals the current size, so
                        // both lists stay aligned by index.
                        batchId.add(i, jsonObject.getString("id"));
                        batchName.add(i, jsonObject.getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Batches parsed before the failing element stay and still reach the spinner;
                    // the raw text and the stored username go to AccessDenied.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    if (s.equals(null)) {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    } else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
                // Setting the adapter makes the spinner select its first batch, which loads that
                // batch's students.
                ArrayAdapter batchAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, batchName);
                // With no batches the spinner selects nothing, so no student list is requested.
                batchList.setAdapter(batchAdapter);
            }
        }
    }

    /**
     * Loads the students of the selected batch into the student list, all unselected.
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
                // Same request shape as LoadBatchList, posting the batch id to api/studentdetail.
                URL url = new URL(baseUrl + "api/studentdetail");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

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
                // Error statuses throw here as in LoadBatchList and end in "Default".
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("StudentList Results ", s);
            // The user left the screen while it loaded: there is nothing to show the students on.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            if (s.equals("Default")) {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                // Built fresh, so the new batch's students start with isSelected false; anything
                // parsed before a JSONException is still shown.
                ArrayList<SendNotesDetails> details = new ArrayList<>();
                try {
                    // A JSON object with one student object per key; the key order is the list
                    // order.
                    JSONObject object = new JSONObject(s);
                    for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                        JSONObject jsonObject = object.getJSONObject(iter.next());
                        SendNotesDetails sendNotesDetails = new SendNotesDetails();
                        // studentId is kept as text; getString also turns a numeric id into text,
                        // e.g. 42 becomes "42".
                        sendNotesDetails.studentId = jsonObject.getString("studentId");
                        // The three parts are joined with single spaces, so an empty middle name
                        // gives two spaces, e.g. "A", "", "C" gives "A  C"; a missing key throws
                        // JSONException and drops this and every later student.
                        sendNotesDetails.studentName = jsonObject.getString("firstName") + " " + jsonObject.getString("middleName") + " " + jsonObject.getString("lastName");
                        details.add(sendNotesDetails);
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
                // The new batch starts with nothing selected and no search text.
                studentDetails = details;
                // Fires the select-all listener only if the box was ticked; that clears flags that
                // are already false and sets another adapter.
                checkAll.setChecked(false);
                // false: the empty query is set without submitting it.
                searchView.setQuery("", false);
                sendNotesAdapter = new SendNotesAdapter(getActivity(), studentDetails, 0);
                studentList.setAdapter(sendNotesAdapter);
            }
        }
    }

    /**
     * Posts the notes as multipart/form-data: text parts branchId, userId, batchId, title and
     * studentIds (JSON array text), then one "files" part per attachment.
     */
    class SendNotesData extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Snapshots taken in onPreExecute, so the worker thread reads neither views nor the live
         * attachment list.
         */
        String studentIds, noteTitle;
        ArrayList<String> files;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view values are read here, on the UI thread, before the upload starts.
            studentIds = new JSONArray(new SendNotesAdapter(getActivity(), studentDetails, 0).getDataID()).toString();
            noteTitle = title.getText().toString();
            // A copy, so deleting an attachment during the upload does not change the parts being
            // written.
            files = new ArrayList<>(attachmentFiles);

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
                // A missing userId stays null and is sent as the text "null" by writeTextPart,
                // while a missing BranchId below is sent as empty text.
                String userId = sharedPreferences.getString("userId", null);
                // The current time in milliseconds makes the boundary differ per request; the same
                // string must open each part and, with a trailing "--", close the body.
                String boundary = "----NotesBoundary" + System.currentTimeMillis();

                URL url = new URL(baseUrl + "api/sendnotes");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                WsseToken wsse = new WsseToken(getActivity());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Authorization", wsse.getAuthorizationHeader());
                conn.setRequestProperty("X-WSSE", wsse.getWsseHeader());
                conn.setDoOutput(true);

                // writeBytes keeps only the low byte of each char, so it is used only for fixed
                // ASCII framing; names and values that may hold other characters go through
                // getBytes("UTF-8").
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                writeTextPart(os, boundary, "branchId", sharedPreferences.getString("BranchId", ""));
                writeTextPart(os, boundary, "userId", userId);
                writeTextPart(os, boundary, "batchId", String.valueOf(selectedId));
                writeTextPart(os, boundary, "title", noteTitle);
                writeTextPart(os, boundary, "studentIds", studentIds);
                // Files are written in the order they were attached, each as its own "files" part.
                for (int i = 0; i < files.size(); i++) {
                    // Only the last path segment goes into filename, e.g. "/storage/x/b.jpg" is
                    // sent as "b.jpg".
                    File file = new File(files.get(i));
                    os.writeBytes("--" + boundary + "\r\n");
                    os.write(("Content-Disposition: form-data; name=\"files\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8"));
                    // Guessed from the extension, e.g. "b.jpg" gives "image/jpeg"; an unknown
                    // extension falls back to application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    if (contentType == null) {
                        contentType = "application/octet-stream";
                    }
                    os.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
                    // A path that no longer exists throws FileNotFoundException, which ends the
                    // whole send in "Default".
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[4096];
                    int read;
                    // The file is streamed in 4096-byte chunks rather than read whole into one
                    // array.
                    while ((read = fileInputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    fileInputStream.close();
                    // CRLF ends the file bytes before the next delimiter line.
                    os.writeBytes("\r\n");
                }
                // The closing delimiter is the boundary with "--" on both sides, written once
                // after the last part.
                os.writeBytes("--" + boundary + "--\r\n");
                os.flush();
                os.close();
                // Ignored, since getOutputStream already opened the connection.
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Opened before the status test, so error statuses throw and end in "Default".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                } else {
                    Log.d("SendNotes StatusCode", String.valueOf(conn.getResponseCode()));
                }

                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Default";
        }

        /**
         * Writes one text part; e.g. name "title" and value "Week 3" give "--" plus the boundary,
         * then Content-Disposition with name="title", an empty line, and "Week 3", each line ended
         * by CRLF. A null value is sent as the text "null".
         */
        private void writeTextPart(DataOutputStream os, String boundary, String name, String value) throws Exception {
            os.writeBytes("--" + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            os.write(String.valueOf(value).getBytes("UTF-8"));
            os.writeBytes("\r\n");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("SendNotes Results ", s);
            // The user left the screen while the notes were sent: there is nothing to show the
            // outcome on.
            if (getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            if (s.equals("Default")) {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject object = new JSONObject(s);
                    // Expects "message" and "status"; the message toast is shown first, so a
                    // response missing "status" shows its message and then still falls into the
                    // JSONException branch.
                    Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_LONG).show();
                    // Once sent, the title and attachments are cleared for the next notes.
                    if (object.getBoolean("status")) {
                        // Student selections are kept, so the same students stay ticked for
                        // another send.
                        title.setText("");
                        attachmentFiles.clear();
                        attachmentAdapter.notifyDataSetChanged();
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
}
