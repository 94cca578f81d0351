/*
 * Gates the branch list behind runtime permissions, a stored sign-in and an app version check,
 * then fetches and shows the branches the stored account may use. onCreate reads the shared
 * preferences file and calls startApp. startApp either requests camera and storage permissions,
 * sends the user to SignIn when no username is stored, or starts LoadVersion. LoadVersion compares
 * a remote version list with the installed version code; when no update is needed it calls
 * checkConnection, which starts GetAllBranchList. That task posts the stored credentials, writes
 * the user's name and permission flags back into the same preferences, and fills the RecyclerView
 * with BranchDetails entries.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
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

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SelectBranch extends AppCompatActivity{

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code fall through the switch with no action.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Opened in onCreate only to read BaseUrl; the other methods reopen the same "CCPreferences"
     * file by name, so they all see the same keys.
     */
    private SharedPreferences preferences;
    private Toolbar toolbar;
    /**
     * Read once in onCreate and may be null if never stored. It prefixes branch image URLs, while
     * the request URL in GetAllBranchList comes from a fresh read of the preferences.
     */
    private String BaseUrl;
    /**
     * Assigned only when a branch response arrives, in GetAllBranchList.onPostExecute.
     */
    private RecyclerView branchGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_branch);

        toolbar=findViewById(R.id.select_branch_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(" Bright Academy Admin");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        BaseUrl = preferences.getString("BaseUrl",null);

        // Runs on every creation of the activity, so the permission check, sign-in check and
        // network calls repeat each time.
        startApp();
    }

    /**
     * Asks for write, camera and read in that order; onRequestPermissionsResult reads grantResults
     * by position and relies on this order.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(SelectBranch.this, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA,READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    private void startApp(){

        if (checkPermission()) {

            SharedPreferences getPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
            // A stored username is the only sign-in test here; the stored password is read later,
            // by GetAllBranchList.
            String email = getPreferences.getString("username",null);
            if (email==null){
                Intent SignInPage = new Intent(SelectBranch.this,SignIn.class);
                // Finishing before starting SignIn removes this screen from the back stack, so
                // pressing back from SignIn does not return here.
                finish();
                startActivity(SignInPage);
            }else{
                newUpdateAvailable();
            }
        } else {

            // Once the user answers, onRequestPermissionsResult calls startApp again if all three
            // are granted, which repeats the check above.
            requestPermission();
        }

    }

    /**
     * Returns true only when all three permissions are granted; if even one is missing, startApp
     * requests all three again.
     */
    private boolean checkPermission() {
        int cameraPermissionStatus = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
        int ReadExternalStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(),READ_EXTERNAL_STORAGE);
        int WriteExternalStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);

        return WriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED &&cameraPermissionStatus == PackageManager.PERMISSION_GRANTED&&ReadExternalStoragePermission==PackageManager.PERMISSION_GRANTED;
    }
    
    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, skips every
                // branch and leaves the screen waiting.
                if (grantResults.length > 0) {

                    // Indices 0, 1 and 2 follow the array order in requestPermission: write
                    // storage, camera, read storage.
                    boolean WriteExternalStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;


                    if (WriteExternalStoragePermission && cameraPermission&&ReadExternalStoragePermission) {

                        startApp();
                    }else{

                        // Shown whenever any permission is denied. If the system would still show
                        // a rationale, a second dialog offering to ask again is shown as well.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectBranch.this);
                        builder.setTitle("Settings");
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage("Please enable the required permission from the Settings and use the application.");

                        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                // A "package" URI holding this app's package name makes the
                                // details-settings screen open on this app's own page.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                            }
                        });
                        builder.show();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // shouldShowRequestPermissionRationale returns false after the user
                            // picks "don't ask again", so then only the settings route above
                            // remains.
                            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(CAMERA)||shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                                showMessageOkCancel(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // Re-requesting with the same code sends the new
                                            // answer back into this method.
                                            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA,READ_EXTERNAL_STORAGE},
                                                    PERMISSION_REQUEST_CODE);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }


                break;
        }
    }
    /**
     * Only the OK button runs the caller's listener; Cancel has a null listener and just closes
     * the dialog.
     */
    protected void showMessageOkCancel(DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(SelectBranch.this)
                .setMessage("You need to allow access camera and storage.")
                .setPositiveButton("Ok", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Tests only that an active network object exists before the version check. With none, the
     * Retry button calls this method again, so the dialog keeps coming back until a network
     * appears.
     */
    private void newUpdateAvailable(){

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {

            LoadVersion loadVersion = new LoadVersion();
            loadVersion.execute();


        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(SelectBranch.this);

            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");

            builder.setPositiveButton("Retry",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which) {
                    newUpdateAvailable();
                }
            });

            builder.show();
        }
    }

    /**
     * Follows the same pattern as newUpdateAvailable but starts the branch fetch instead; Retry
     * calls checkConnection again.
     */
    private void checkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {

            GetAllBranchList GetBranchList = new GetAllBranchList();
            GetBranchList.execute();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(SelectBranch.this);

            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");

            builder.setPositiveButton("Retry",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which) {
                    checkConnection();
                }
            });

            builder.show();
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the logout item from being added twice if the menu is built again.
        menu.clear();
        getMenuInflater().inflate(R.menu.logout_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            // Clears every key in the shared file, including BaseUrl, username and the permission
            // flags, so the next startApp sends the user to SignIn.
            SharedPreferences.Editor editor = getSharedPreferences("CCPreferences",Context.MODE_PRIVATE).edit();
            editor.clear().commit();
            Intent signIn = new Intent(SelectBranch.this,SignIn.class);
            finish();
            startActivity(signIn);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the version list in the background and returns either the response body or the
     * sentinel "Default"; onPostExecute then chooses between an update prompt and the branch
     * fetch.
     */
    class LoadVersion extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SelectBranch.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(SelectBranch.this,R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... param) {
            StringBuilder builder = new StringBuilder();
            try {

                // A fixed host is used here, unlike the branch request, which builds its URL from
                // the stored BaseUrl.
                URL url = new URL("http://app.example/mini/appVesionList.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");

                connection.setDoOutput(true);
                // getResponseCode sends the request. For error statuses of 400 and above, the
                // later getInputStream throws IOException, which returns "Default".
                int statusCode = connection.getResponseCode();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String json;
                    while ((json = bufferedReader.readLine()) != null) {
                        builder.append(json);
                    }
                } else {
                    Log.d("VersionCode Status Code", String.valueOf(connection.getResponseCode()));
                }

                // For a non-200 status below 400, the body is not read and an empty string is
                // returned. JSONArray then fails to parse it, and onPostExecute's catch block
                // handles it.
                return builder.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an exception; onPostExecute compares the result against this
            // exact string.
            return "Default";

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(SelectBranch.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }else{
                progressDialog.dismiss();

                try {

                    // Stays 0 if the package lookup fails, so any listed version above 0 would
                    // bring up the update prompt.
                    int versionCode=0;
                    try {
                        PackageManager packageManager = getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),0);
                        versionCode = packageInfo.versionCode;

                    } catch (PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                    }

                    // Expects a JSON array of objects, each with applicationName and versionName.
                    // versionName is parsed as an integer and compared with versionCode: a listed
                    // "12" against an installed 11 prompts an update, while "11" against 11 goes
                    // on to checkConnection.
                    JSONArray array = new JSONArray(s);

                    // Ask for an update when the listed version is newer than the installed one
                    for (int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        String applicationName = object.getString("applicationName");
                        if (applicationName.equals("ClasscareFaculty")) {
                            if(Integer.parseInt(object.getString("versionName"))>versionCode){
                                AlertDialog.Builder builder = new AlertDialog.Builder(SelectBranch.this);
                                builder.setTitle("Sample Classes New Update is Available");
                                builder.setMessage("We have updated the Application with some improvements, new features, and lots more. Please update your Application and you get those new changes.");
                                // Not cancelable, so the user must choose update or exit, and both
                                // choices finish this activity.
                                builder.setCancelable(false);

                                builder.setPositiveButton(getString(R.string.update_btn), (dialog, id) -> {

                                    final String appPackageName = getPackageName();
                                    try {
                                        // The market scheme is tried first; if no app handles it,
                                        // ActivityNotFoundException falls back to opening the web
                                        // page for the same package.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        anfe.printStackTrace();
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    finish();

                                });

                                builder.setNegativeButton(getString(R.string.exit_btn), (dialog, id) -> {
                                    dialog.dismiss();
                                    finish();
                                });

                                AlertDialog updateDialog = builder.create();
                                updateDialog.show();

                            }else{
                                // Only an entry that matches the name and is not newer leads to
                                // checkConnection and the branch fetch.
                                checkConnection();
                            }
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    // An unreadable version list does not keep the user from the branches.
                    checkConnection();
                }

            }
        }

    }


    /**
     * POSTs the stored email and password with WSSE headers, stores the returned user details and
     * permission flags, and builds the branch list shown in the RecyclerView.
     */
    class GetAllBranchList extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SelectBranch.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(SelectBranch.this,R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... param) {
            StringBuilder builder = new StringBuilder();
            try {
                // Credentials and BaseUrl are read fresh here, on the background thread, rather
                // than taken from the field.
                SharedPreferences preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseUrl = preferences.getString("BaseUrl",null);
                String username = preferences.getString("username", null);
                String password = preferences.getString("password", null);

                // The stored BaseUrl is joined to the path with no separator, so it must already
                // end with "/" for the path to come out right.
                URL url = new URL(baseUrl+"api/branchlists");


                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Both the Authorization and X-WSSE header values come from one WsseToken built on
                // this activity.
                final WsseToken wsseToken = new WsseToken(SelectBranch.this);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                connection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());

                connection.setDoOutput(true);

                // Uri.Builder only form-encodes the pair; getEncodedQuery yields
                // "email=...&password=...", which is written as the body to match the
                // form-urlencoded Content-Type.
                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("email",username)
                        .appendQueryParameter("password",password);
                String query = uriBuilder.build().getEncodedQuery();
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                connection.connect();

                int statusCode = connection.getResponseCode();

                // As in LoadVersion, an error status of 400 or above makes getInputStream throw,
                // and the catch returns "Default".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String json;
                    while ((json = bufferedReader.readLine()) != null) {
                        builder.append(json);
                    }
                } else {
                    Log.d("SelectBranch StatusCode", String.valueOf(connection.getResponseCode()));
                }

                return builder.toString();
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
            // The raw body, or the sentinel, is logged before any parsing.
            Log.d("Branch Details Results ",s);
            if (s.equals("Default")) {
                progressDialog.dismiss();
                Toast.makeText(SelectBranch.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }else{
                progressDialog.dismiss();
                ArrayList<BranchDetails> array = new ArrayList<>();
                try {
                    // Expects an object with userDetails, a userRole array, a branchlist array
                    // and, for staff, a userMenu array. Any missing key throws JSONException,
                    // which the catch below handles.
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing userDetails throws JSONException rather than returning null, so
                    // that case goes to the catch block.
                    if (jsonObject.getJSONObject("userDetails")!=null) {
                        JSONArray userRole = jsonObject.getJSONArray("userRole");
                        JSONObject userDetails = jsonObject.getJSONObject("userDetails");
                        SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String name = userDetails.getString("firstName") + " " + userDetails.getString("lastName");
                        // Each commit writes to disk synchronously before the next put.
                        editor.putString("userFacultyName", name).commit();
                        editor.putString("facultyGender", userDetails.getString("gender")).commit();
                        // Roles are scanned in order. The first role containing ROLE_ADMIN sets
                        // all seven flags and stops the loop, while a ROLE_STAFF role sets flags
                        // only for the menus listed. Flags are only ever written as "true" here,
                        // so earlier values stay until logout clears the file.
                        for (int j = 0; j < userRole.length(); j++) {

                            String role = userRole.getString(j);
                            // contains matches any role string that includes the substring, not
                            // just an exact value.
                            if (role.contains("ROLE_ADMIN")) {
                                editor.putString("attendanceReportPermission", "true").commit();
                                editor.putString("studentPermission", "true").commit();
                                editor.putString("sendSMSPermission", "true").commit();
                                editor.putString("feesPermission", "true").commit();
                                editor.putString("expensesPermission", "true").commit();
                                editor.putString("addStudentPermission", "true").commit();
                                editor.putString("inquiryDetailsPermission", "true").commit();
                                break;
                            } else if (role.contains("ROLE_STAFF")) {
                                // userMenu is read only for a staff role, so an admin response can
                                // omit it without throwing.
                                JSONArray userMenu = jsonObject.getJSONArray("userMenu");
                                for (int k = 0; k < userMenu.length(); k++) {
                                    JSONObject menuObject = userMenu.getJSONObject(k);
                                    String menu = menuObject.getString("menu");
                                    if (menu.equals("STUDENT")) {
                                        editor.putString("studentPermission", "true").commit();
                                    }
                                    if (menu.equals("SMS")) {
                                        editor.putString("sendSMSPermission", "true").commit();
                                    }

                                    if (menu.equals("FEES")) {
                                        editor.putString("feesPermission", "true").commit();
                                    }

                                    if (menu.equals("EXPENSES")) {
                                        editor.putString("expensesPermission", "true").commit();
                                    }
                                }
                            }
                        }


                        JSONArray jsonArray = jsonObject.getJSONArray("branchlist");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject object = jsonArray.getJSONObject(j);

                            BranchDetails details = new BranchDetails();
                            details.branchId = object.getString("branchId");
                            // Joins the BaseUrl field from onCreate, a "/" and the image path; for
                            // example, BaseUrl "base" and image "a.png" give "base/a.png".
                            details.branchUrl = BaseUrl + "/" + object.getString("branchImage");
                            details.branchName = object.getString("branchName");
                            details.branchNumber = object.getString("BranchContactNo");
                            details.branchAttendanceType = object.getString("attendanceType");
                            details.branchCurrentYearId = object.getString("currentYearId");
                            details.branchCurrentYear = object.getString("currentYear");
                            array.add(details);
                        }
                    }else {

                        // Clears all stored keys, then passes the extra "flag" with the value
                        // "Expierd" to SignIn.
                        SharedPreferences.Editor editor = getSharedPreferences("CCPreferences",Context.MODE_PRIVATE).edit();
                        editor.clear().commit();
                        Intent signIn = new Intent(SelectBranch.this,SignIn.class);
                        signIn.putExtra("flag","Expierd");
                        finish();
                        startActivity(signIn);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    SharedPreferences sharedPreferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = sharedPreferences.getString("username", null);
                    // The else branch always runs here, so every parse failure reaches
                    // AccessDenied.
                    if (s.equals(null)){
                        Toast.makeText(SelectBranch.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }else{
                        // The raw response body and the stored username go to AccessDenied, whose
                        // Check decides what follows.
                        AccessDenied accessDenied = new AccessDenied(SelectBranch.this,s,username);
                        accessDenied.Check();
                    }
                }

                // Runs even after a parse failure or a redirect, using whatever entries were added
                // before the exception, possibly none.
                branchGridView = findViewById(R.id.select_branch_gridView);
                BranchSelectionAdapter adapter = new BranchSelectionAdapter(SelectBranch.this, array);
                branchGridView.setLayoutManager(new LinearLayoutManager(SelectBranch.this));
                // Tells the RecyclerView that item changes do not alter its own size, which lets
                // it skip relayout of itself.
                branchGridView.setHasFixedSize(true);
                branchGridView.setItemAnimator(new DefaultItemAnimator());
                branchGridView.setAdapter(adapter);
            }
        }

    }
}
