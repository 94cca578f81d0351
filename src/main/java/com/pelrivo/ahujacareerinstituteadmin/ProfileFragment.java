/*
 * Shows the signed-in user's profile and lets them switch the branch's current academic year. When
 * the view is created, a network check starts two background POSTs, or shows a Retry dialog when
 * offline: one fills the year list and id map, and the other fills the profile labels. The toolbar
 * item opens a single-choice dialog over the loaded years, and Save starts a third POST; only a
 * true status from the server updates the stored year and its label. All three requests read the
 * server base URL and an id from the CCPreferences store, send WsseToken headers, and return the
 * body or the marker Default on failure.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.pelrivo.ahujacareerinstituteadmin.utils.CircleViewImage;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views found in onCreateView, which the profile task later writes into, and the year
 * data that the year task fills and the dialog reads.
 */
public class ProfileFragment extends Fragment {
    View view;
    /**
     * Formats the date of birth taken from the profile response.
     */
    DateSet dateSet = new DateSet();
    /**
     * LoadUserProfile sets the text of these labels, and AcademicYearChage rewrites
     * branchAcademicYear after a successful change.
     */
    TextView userName, userMobileNumber, branchAcademicYear, userEmailId, userDOB, userGender, userRole;
    CircleViewImage facultyPhoto;

    /**
     * Id of the toolbar item, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int MENUITEM_ACADEMIC_YEAR = 1;
    /**
     * Year names in server order; the dialog lists them and uses an index into this list to
     * preselect the stored year. Each LoadAcademicYears run appends to it, so a second run in the
     * same instance repeats the names.
     */
    private ArrayList<String> academicYearList = new ArrayList<String>();
    /**
     * Maps a year name to its server id kept as a string; a repeated name keeps the id of the
     * later entry.
     */
    private HashMap<String,String> academicYearIds = new HashMap<String, String>();
    /**
     * Name last tapped in the year dialog: null until the first tap, and kept across dialogs.
     */
    private String academicYear;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.profile_fragment, container, false);
        userName = view.findViewById(R.id.profile_fragment_userName);
        userMobileNumber = view.findViewById(R.id.profile_fragment_userNumber);
        branchAcademicYear = view.findViewById(R.id.profile_fragment_academicYear);
        userEmailId = view.findViewById(R.id.profile_fragment_userEmail);
        userDOB = view.findViewById(R.id.profile_fragment_birthDate);
        userGender = view.findViewById(R.id.profile_fragment_gender);
        userRole = view.findViewById(R.id.profile_fragment_userRole);
        facultyPhoto = view.findViewById(R.id.profile_fragment_facultyImage);

        // The requests start here, so each time the view is created the profile and the years are
        // loaded again.
        checkConnection();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or by other fragments, so this screen
        // shows only its year item.
        menu.clear();

        MenuItem item = menu.add(Menu.NONE, MENUITEM_ACADEMIC_YEAR, Menu.NONE, "Academic Year");
        item.setIcon(R.mipmap.ic_academic_year);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the dialog but still returns the superclass result rather than true.
        if (item.getItemId() == MENUITEM_ACADEMIC_YEAR){
            showAcademicPopupWindow();
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Only a null active network counts as offline.
        if (networkInfo != null) {
            // Years are started first; AsyncTask.execute runs tasks one after another on a shared
            // background thread, in the order they were started.
            new LoadAcademicYears().execute();
            new LoadUserProfile().execute();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set title
            alertDialogBuilder.setTitle("No Internet Connection");
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

            // set dialog message
            alertDialogBuilder
                    .setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry repeats the whole check, so a device that is still offline
                            // gets a fresh dialog and one that is online starts both loads.
                            checkConnection();
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }

    public void showAcademicPopupWindow(){
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
        String selectedValue = sharedpreferences.getString("BranchCurrentYear",null);
        // indexOf gives -1 when no year is stored or the stored name is not in the list, and the
        // dialog then opens with nothing checked. Example: list [A, B] with B stored checks index
        // 1.
        int selectedAcademicYear = academicYearList.indexOf(selectedValue);

        // If the years have not loaded yet, the list is empty and the dialog shows no choices.
        final CharSequence[] items = academicYearList.toArray(new CharSequence[academicYearList.size()]);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("Change Academic Year");
        alertDialogBuilder.setSingleChoiceItems(items, selectedAcademicYear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Only records the choice; nothing is sent until Save.
                academicYear = academicYearList.get(item).toString();
            }
        });
        //set positive button
        alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Save without a tap in this dialog reuses the name from an earlier dialog. When
                // no name was ever tapped, the HashMap lookup with a null key finds no id.
                String selectedYearIdValue = academicYearIds.get(academicYear);
                // nothing chosen yet
                if (selectedYearIdValue == null) {
                    return;
                }
                // The id string came from String.valueOf of a JSON int, so it parses back to the
                // same number.
                int selectedYearId = Integer.parseInt(selectedYearIdValue);
                // The stored year and label change only once the server accepts the change.
                new AcademicYearChage(selectedYearId).execute();
            }
        });
        //set negative button
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel leaves academicYear at any tapped name, which a later Save may reuse.
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Fetches the profile of the stored userId, then fills the labels and the photo and stores the
     * name and email.
     */
    class LoadUserProfile extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // The dialog cannot be dismissed by touching outside it; onPostExecute dismisses it
            // once a result arrives.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String url = sharedpreferences.getString("BaseUrl", null);

                // If BaseUrl is absent, the address starts with null and the URL constructor
                // throws, which ends in Default.
                URL apiUrl = new URL(url + "api/profiledetails");
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                // WsseToken supplies the values of both the Authorization and the X-WSSE headers.
                WsseToken wsseToken = new WsseToken(getActivity());

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                // Needed before getOutputStream so the POST can carry a body.
                urlConnection.setDoOutput(true);
                String facultyId = sharedpreferences.getString("userId", null);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("facultyId", facultyId);

                // The encoded query is written as the form body, e.g. facultyId=12.
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer;
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Writing the body has already opened the connection, so this call changes
                // nothing.
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                // For a status of 400 or above getInputStream throws, so such responses end in the
                // catch and return Default; other non-200 statuses return an empty body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null)
                        result.append(inputLine);
                } else {
                    Log.d("User Profile StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Marker for any failure; onPostExecute compares against it, so a body that is
            // literally Default is also treated as a failure.
            return "Default";
        }

        @Override
        protected void onPostExecute(String resultValue) {
            super.onPostExecute(resultValue);
            Log.d("Profile Details Result ", resultValue);
            // The user left the screen while it loaded: there is nothing to show the profile on.
            if (getActivity() == null) {
                return;
            }
            // Default means the request failed before a body was read.
            if (resultValue.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                // Read before parsing: the year label comes from the stored BranchCurrentYear, not
                // from this response.
                String currentBranchYear = sharedpreferences.getString("BranchCurrentYear", null);

                try {
                    SharedPreferences sharedpref = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefsEditor = sharedpref.edit();
                    JSONObject object = new JSONObject(resultValue);
                    // Each entry overwrites the same locals, so the labels show the last entry. An
                    // empty array leaves the locals null and the labels empty.
                    JSONArray userProfileDetails = object.getJSONArray("userProfileDetails");
                    String name = null, phoneNumber = null, email = null, dob = null, userRoleValue = null, gender = null;
                    for (int i = 0; i < userProfileDetails.length(); i++) {
                        JSONObject userProfileJsonObject = userProfileDetails.getJSONObject(i);
                        name = userProfileJsonObject.getString("firstName") + " " + userProfileJsonObject.getString("lastName");
                        // facultyName is committed for each entry, so the stored name ends as the
                        // last entry's name.
                        sharedPrefsEditor.putString("facultyName", name).commit();

                        // isNull is true both for a missing key and for a JSON null; either case
                        // shows a dash.
                        if(!userProfileJsonObject.isNull("phoneNumber")){
                            phoneNumber = userProfileJsonObject.getString("phoneNumber");
                        }else{
                            phoneNumber = "-";
                        }

                        if(!userProfileJsonObject.isNull("email")){
                            email = userProfileJsonObject.getString("email");
                            // Only a real email is stored; a null email leaves any earlier
                            // facultyEmail in place.
                            sharedPrefsEditor.putString("facultyEmail", email).commit();
                        }else{
                            email = "-";
                        }
                        if(!userProfileJsonObject.isNull("dob")){
                            JSONObject dobDate = userProfileJsonObject.getJSONObject("dob");
                            // dob is an object whose date string goes to the DateSet formatter
                            // with a second argument of 0.
                            dob = dateSet.DateToFormatymdhmstodayMy(dobDate.getString("date"), 0);
                        }else{
                            dob = "-";
                        }

                        // Any gender other than m, including an empty string, shows as Female; a
                        // missing key throws and goes to the catch.
                        if(userProfileJsonObject.getString("gender").equals("m")){
                            gender = "Male";
                        }else{
                            gender = "Female";
                        }

                        userRoleValue = userProfileJsonObject.getString("userRole");
                        // Checked in this order, so a value holding both ROLE_ADMIN and ROLE_STAFF
                        // shows Administrator, and any other value shows Faculty.
                        if(userRoleValue.contains("ROLE_ADMIN")){
                            userRoleValue = "Administrator";
                        }else if(userRoleValue.contains("ROLE_STAFF")){
                            userRoleValue = "Staff Member";
                        }else{
                            userRoleValue = "Faculty";
                        }

                        String imageUrl = userProfileJsonObject.getString("imagePath");
                        // Takes the text after the last slash. A path ending in
                        // /x/faculty_default.png gives faculty_default.png, which loads the
                        // bundled icon instead of the server file.
                        String facultyImageName = imageUrl.substring(imageUrl
                                .lastIndexOf('/') + 1);
                        // Gender picks the bundled default icon, and for a remote photo it also
                        // picks the placeholder and the error image.
                        if(gender.equals("Male")){
                            if(facultyImageName.equals("faculty_default.png")){
                                Picasso.with(getActivity()).load(R.mipmap.ic_male)
                                        .into(facultyPhoto);
                            }else{
                                Picasso.with(getActivity()).load(userProfileJsonObject.getString("imagePath")).placeholder(R.mipmap.ic_male).error(R.mipmap.ic_male)
                                        .into(facultyPhoto);
                            }
                        }else{
                            if(facultyImageName.equals("faculty_default.png")){
                                Picasso.with(getActivity()).load(R.mipmap.ic_female)
                                        .into(facultyPhoto);
                            }else{
                                Picasso.with(getActivity()).load(userProfileJsonObject.getString("imagePath")).placeholder(R.mipmap.ic_female).error(R.mipmap.ic_female)
                                        .into(facultyPhoto);
                            }
                        }
                    }
                    userName.setText(name);
                    userMobileNumber.setText(phoneNumber);
                    branchAcademicYear.setText(currentBranchYear);
                    userEmailId.setText(email);
                    userDOB.setText(dob);
                    userGender.setText(gender);
                    userRole.setText(userRoleValue);

                } catch (JSONException e) {
                    // A body that is not the expected JSON, such as the empty body from a non-200
                    // status, goes to AccessDenied together with the stored username.
                    e.printStackTrace();
                    String username = sharedpreferences.getString("username", null);
                    if(resultValue.equals(null)){
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }else {
                        AccessDenied accessDenied = new AccessDenied(getActivity(), resultValue, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }

    /**
     * Fetches the year list for the stored BranchId and fills academicYearList and
     * academicYearIds, without a progress dialog.
     */
    class LoadAcademicYears extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String url = sharedpreferences.getString("BaseUrl", null);

                URL apiUrl = new URL(url + "api/getbranchyearlists");
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                WsseToken wsseToken = new WsseToken(getActivity());

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                urlConnection.setDoOutput(true);
                // The form body carries only branchId.
                String branchId = sharedpreferences.getString("BranchId", null);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", branchId);
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer;
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                // As in LoadUserProfile, a status of 400 or above throws here and the task returns
                // Default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null)
                        result.append(inputLine);
                } else {
                    Log.d("Academic Year StatusCode", String.valueOf(urlConnection.getResponseCode()));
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
        protected void onPostExecute(String resultValue) {
            super.onPostExecute(resultValue);
            Log.d("Academic Year Result ", resultValue);
            // The user left the screen while it loaded: there is nothing to show the years on.
            if (getActivity() == null) {
                return;
            }
            if (resultValue.equals("Default")) {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject object = new JSONObject(resultValue);
                    // A missing status key throws and is only logged, which leaves the year list
                    // and map unchanged.
                    boolean status = object.getBoolean("status");
                    if(status){
                        JSONArray acedemicYear = object.getJSONArray("acedemicYear");
                        for (int i = 0; i < acedemicYear.length(); i++) {
                            JSONObject yearJsonObject = acedemicYear.getJSONObject(i);
                            String branchYearName = null, branchYearId = null;
                            branchYearName = yearJsonObject.getString("yearName");
                            // A non-numeric yearId throws JSONException and stops the loop,
                            // keeping the years added before it.
                            branchYearId = String.valueOf(yearJsonObject.getInt("yearId"));

                            // The list and the map are filled together, so each listed name has an
                            // id.
                            academicYearList.add(branchYearName);
                            academicYearIds.put(branchYearName, String.valueOf(branchYearId));
                        }
                    }else{
                        Toast.makeText(getActivity(), "Sorry, something wents wrong.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts BranchId and the chosen yearId to api/changecurrentyears, and once the server accepts
     * it saves the year locally and shows it.
     */
    class AcademicYearChage extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Server id of the chosen year, fixed at construction; the label written on success comes
         * from the academicYear field instead.
         */
        int academicYearId;
        public AcademicYearChage(int academicYearId) {
            this.academicYearId = academicYearId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            try {
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String url = sharedpreferences.getString("BaseUrl", null);

                URL apiUrl = new URL(url + "api/changecurrentyears");
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                WsseToken wsseToken = new WsseToken(getActivity());

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Language", "en-US");
                urlConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                urlConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());
                urlConnection.setDoOutput(true);
                String branchId = sharedpreferences.getString("BranchId", null);
                // The body carries both ids, e.g. branchId=3&yearId=7.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", branchId)
                        .appendQueryParameter("yearId", String.valueOf(academicYearId));
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer;
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null)
                        result.append(inputLine);
                } else {
                    Log.d("Academic Year Change StatusCode", String.valueOf(urlConnection.getResponseCode()));
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same failure marker as in the other two tasks.
            return "Default";
        }

        @Override
        protected void onPostExecute(String resultValue) {
            super.onPostExecute(resultValue);
            Log.d("Change Academic Year ", resultValue);
            // The user left the screen while it saved: there is nothing to show the outcome on.
            if (getActivity() == null) {
                return;
            }
            if (resultValue.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(resultValue);
                    boolean status = object.getBoolean("status");
                    // A false status only shows a toast and keeps the stored year.
                    if(status){
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("CCPreferences",Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefsEditor = sharedpreferences.edit();
                        // Both keys are committed. The dialog reads BranchCurrentYear to preselect
                        // a year, and the profile task reads it for the label.
                        sharedPrefsEditor.putString("BranchCurrentYearID", String.valueOf(academicYearId)).commit();
                        sharedPrefsEditor.putString("BranchCurrentYear", academicYear).commit();
                        // Updates the label in place, so the profile does not need to be reloaded.
                        branchAcademicYear.setText(academicYear);
                        Toast.makeText(getActivity(),"Academic year changed.", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getActivity(),"Academic year not changed.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the stored year stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }
}
