/*
 * Signs a user in by checking that the email and password fields are filled, confirming there is
 * an active network, saving the base URL and credentials to preferences, and then posting them to
 * the login endpoint on a background task. The JSON reply decides the outcome. On success the user
 * id and guide flags are saved and SelectBranch opens. A false status shows the server's message.
 * A reply that does not parse as JSON goes to AccessDenied. A "flag" extra in the starting intent
 * shows the session-ended notice.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText emailEditText, passwordEditText;
    private Button signInButton;
    private SharedPreferences preferences;
    private String BaseUrl;
    /**
     * These are fields, so the Login task reads the values captured at click time from both its
     * background thread and onPostExecute.
     */
    private String email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        toolbar = findViewById(R.id.sign_in_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(" Sign In");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // checkConnection and onPostExecute both write to this same private preferences file.
        preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        BaseUrl = getString(R.string.base_url);

        emailEditText = findViewById(R.id.sign_in_email);
        passwordEditText = findViewById(R.id.sign_in_password);
        signInButton = findViewById(R.id.sign_in_button);

        // SelectBranch puts "flag" as a String, AccessDenied as a boolean: only its presence counts.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("flag")) {
            Toast.makeText(SignIn.this, "Your session has ended, please sign in again", Toast.LENGTH_LONG).show();
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is not, so spaces typed in the password
                // are sent as they are.
                email = emailEditText.getText().toString().trim();
                password = passwordEditText.getText().toString();
                // The checks run in order and stop at the first empty field, so the network is
                // only checked once both fields are filled.
                if (email.equals("")) {
                    Toast.makeText(SignIn.this, "Please enter email", Toast.LENGTH_SHORT).show();
                } else if (password.equals("")) {
                    Toast.makeText(SignIn.this, "Please enter password", Toast.LENGTH_SHORT).show();
                } else {
                    checkConnection();
                }
            }
        });
    }

    private void checkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active. A non-null network can
        // still fail to reach the server, and that failure ends in doInBackground's catch, which
        // returns "Default".
        if (activeNetwork != null) {

            // WsseToken reads the credentials from the preferences, so they are stored before the call.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BaseUrl", BaseUrl);
            editor.putString("tempUserName", email);
            editor.putString("tempPassword", password);
            // commit writes synchronously, so the values are stored before Login starts and before
            // WsseToken is built inside it.
            editor.commit();

            Login login = new Login();
            login.execute();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(SignIn.this);

            builder.setTitle("No Internet Connection");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Retry re-reads the network state, so the dialog reappears on each tap while
                    // the device is still offline.
                    checkConnection();
                }
            });

            builder.show();
        }
    }

    /**
     * The varargs parameters are never used. The task works only from the activity's fields.
     */
    class Login extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SignIn.this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(SignIn.this, R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // The dialog stays up until onPostExecute dismisses it, which blocks further taps
            // during the request.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {
            StringBuilder builder = new StringBuilder();
            try {

                URL url = new URL(BaseUrl + "api/login");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                WsseToken wsseToken = new WsseToken(SignIn.this);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty(WsseToken.HEADER_AUTHORIZATION, wsseToken.getAuthorizationHeader());
                connection.setRequestProperty(WsseToken.HEADER_WSSE, wsseToken.getWsseHeader());
                connection.setDoOutput(true);

                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("password", password);
                String query = uriBuilder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();

                int statusCode = connection.getResponseCode();

                // HttpURLConnection throws from getInputStream on error statuses such as 401 or
                // 500, so those reach the catch and become "Default". Other non-200 codes are only
                // logged.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String json;
                    while ((json = bufferedReader.readLine()) != null) {
                        builder.append(json);
                    }
                } else {
                    Log.d("SignIn StatusCode", String.valueOf(connection.getResponseCode()));
                }

                // A 200 reply returns its lines joined without newlines. A non-200 reply that did
                // not throw returns an empty string.
                return builder.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "Default" is the sentinel for any exception in the request.
            return "Default";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            if (s.equals("Default")) {
                Toast.makeText(SignIn.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getBoolean and getString throw JSONException when a key is missing, and that
                    // also sends the reply to AccessDenied.
                    if (jsonObject.getBoolean("status")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("username", email);
                        editor.putString("password", password);
                        editor.putString("userId", jsonObject.getString("userId"));
                        // The guide flags are stored as the string "true", not as booleans.
                        editor.putString("HelpingGuideExam", "true");
                        editor.putString("HelpingGuideSchedule", "true");
                        editor.commit();

                        Intent selectBranch = new Intent(SignIn.this, SelectBranch.class);
                        // Calling finish before startActivity removes SignIn from the back stack,
                        // so Back from SelectBranch does not return here.
                        finish();
                        startActivity(selectBranch);
                    } else {
                        Toast.makeText(SignIn.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // This handles any body that is not a JSON object, including the empty string
                    // from a non-200 reply, and passes AccessDenied the raw text and the email.
                    AccessDenied accessDenied = new AccessDenied(SignIn.this, s, email);
                    accessDenied.Check();
                }
            }
        }
    }
}
