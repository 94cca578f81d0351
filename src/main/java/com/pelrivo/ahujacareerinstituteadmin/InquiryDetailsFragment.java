/*
 * Shows the stored branch's inquiries, fetched from a server, in a RecyclerView, and offers a menu
 * entry that opens InquiryDetailsAdd. Every onResume checks for an active network: with one it
 * starts GetInquiryList, and without one it shows a dialog whose Retry button runs the check
 * again. GetInquiryList shows a progress dialog and POSTs the stored branch id with WSSE headers
 * to the stored base URL on a background thread. It returns the body, or "Default" when an
 * exception occurs. Back on the UI thread each JSON item becomes an InquiryDetails in
 * inquiryDetailsArrayList, which is handed to a new InquiryDetailsAdapter; otherwise an empty-list
 * text, a toast or an AccessDenied check is shown.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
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

public class InquiryDetailsFragment extends Fragment
{
    private View view;
    private RecyclerView inquiryLists;
    private Intent intent;
    private InquiryDetailsAdapter inquiryDetailsAdapter;
    /**
     * Null until the first load that returns a non-empty "data" array, then replaced by a new list
     * on each such load; the same list object is passed to the adapter and is what removeItem
     * edits.
     */
    private ArrayList <InquiryDetails> inquiryDetailsArrayList;
    private TextView emptyInquiryListText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        super.onCreateView(inflater, container, bundle);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the add-inquiry item would not appear.
        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.inquiry_details_fragment, container, false);

        setupAllViews(view);

        return view;
    }

    private void setupAllViews(View view)
    {
        inquiryLists = view.findViewById(R.id.inquiry_details_fragment_inquiryList);
        emptyInquiryListText = view.findViewById(R.id.inquiry_details_fragment_emptyList);
    }

    /**
     * The list is fetched again each time the fragment resumes, so coming back from
     * InquiryDetailsAdd reloads it from the server.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        checkConnection();
    }

    private void checkConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; only that null case
        // counts as offline here, and a non-null network that is still connecting goes on to the
        // request.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null)
        {
            init();
        }
        else
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setMessage("Sorry, no internet connectivity detected. Please reconnect and try again.");
            alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Re-running the whole check means the dialog comes back on each Retry until a
                    // network is found, and the list loads as soon as one is.
                    checkConnection();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items that the activity or an earlier fragment put on the shared
        // menu, so only the add-inquiry items show.
        menu.clear();
        inflater.inflate(R.menu.add_inquiry_menu, menu);
    }

    /**
     * The position must be a valid index into the list from the last non-empty load; before such a
     * load the list is null.
     */
    public void removeItem(int position)
    {
        inquiryDetailsArrayList.remove(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add_inquiry:

                intent = new Intent(getActivity(), InquiryDetailsAdd.class);
                getActivity().startActivity(intent);
        }

        // The super result is returned for every item, including the add-inquiry one that this
        // method has just handled.
        return super.onOptionsItemSelected(item);
    }

    private void init()
    {
        new GetInquiryList().execute();
    }

    private class GetInquiryList extends AsyncTask <String, String, String>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it stays on screen for the
         * whole request.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progressdialog));
            progressDialog.setMessage("Loading...");
            // Keeps the dialog from closing on outside taps while the request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            InputStream inputStream = null;
            StringBuilder response = new StringBuilder();
            int responseCode;

            try
            {
                // Preferences are read on the background thread through getActivity(); if the
                // fragment is gone by then, this fails into the catch below and yields "Default".
                SharedPreferences preferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                String baseURL = preferences.getString("BaseUrl", null);

                // The stored base URL is concatenated as is, so it must end with a slash. If it is
                // missing the text becomes "nullapi/inquirylists", which has no protocol, so new
                // URL throws and the task returns "Default".
                URL url = new URL(baseURL + "api/inquirylists");

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                WsseToken wsseToken = new WsseToken(getActivity());

                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Language", "en-US");
                httpURLConnection.setRequestProperty("Authorization", wsseToken.getAuthorizationHeader());
                httpURLConnection.setRequestProperty("X-WSSE", wsseToken.getWsseHeader());

                // Needed to write a request body. All request properties above must be set before
                // getOutputStream, which opens the connection.
                httpURLConnection.setDoOutput(true);

                // Builds a form body such as "branchId=3" for a stored BranchId of "3"; a missing
                // BranchId is sent as the text "null".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("branchId", String.valueOf(preferences.getString("BranchId", null)));

                String parameters = builder.build().getEncodedQuery();

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(parameters);

                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // The connection was already opened by getOutputStream, so this call changes
                // nothing.
                httpURLConnection.connect();

                responseCode = httpURLConnection.getResponseCode();

                // The input stream is requested before the status is checked: for status 400 and
                // above HttpURLConnection throws here, so those requests land in the catch and
                // return "Default".
                inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    String inputString;

                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // line, which still parses.
                    while ((inputString = bufferedReader.readLine()) != null)
                    {
                        response.append(inputString);
                    }
                }
                else
                {
                    Log.d("InquiryListStatusCode", String.valueOf(httpURLConnection.getResponseCode()));
                }
                // For a non-200 status that did not throw, this returns an empty string, which
                // fails JSON parsing below and goes to the JSONException handler.
                return response.toString();
            }
            catch (MalformedURLException malformedURLException)
            {
                malformedURLException.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Sentinel for any exception in the request; onPostExecute checks for this exact text.
            return "Default";
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // The user left the screen while it loaded: there is nothing to show the list on.
            if (getActivity() == null)
            {
                return;
            }

            progressDialog.dismiss();

            // "Default" is returned when the request failed with an exception
            if (s.equals("Default"))
            {
                Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(s);

                    // A missing "status" or "data" key throws JSONException and goes to the
                    // handler at the end, not to the toast.
                    boolean status = jsonObject.getBoolean("status");

                    if (status == true)
                    {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // An empty array only swaps visibility: the previous list and adapter are
                        // left as they were, hidden behind the empty text.
                        if (jsonArray.length() == 0)
                        {
                            inquiryLists.setVisibility(View.GONE);
                            emptyInquiryListText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            inquiryLists.setVisibility(View.VISIBLE);
                            emptyInquiryListText.setVisibility(View.GONE);

                            inquiryDetailsArrayList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject object = jsonArray.getJSONObject(i);

                                InquiryDetails inquiryDetails = new InquiryDetails();

                                inquiryDetails.setInquiryId(object.getInt("inquiryId"));
                                inquiryDetails.setFirstName(object.getString("firstName"));
                                inquiryDetails.setMiddleName(object.getString("middleName"));
                                inquiryDetails.setLastName(object.getString("lastName"));
                                // The three parts are joined with single spaces whatever they
                                // hold, so "A", "", "C" gives "A  C".
                                inquiryDetails.setStudentName(object.getString("firstName") + " " + object.getString("middleName") + " " + object.getString("lastName"));
                                inquiryDetails.setParentName(object.getString("parentName"));

                                // getString runs first and throws when the key is absent, which
                                // sends the whole response to the JSONException handler. A value
                                // that is empty, JSON null or the text "null" is shown as "-". The
                                // same rule is used below for the emails, the address and the
                                // remark.
                                if (!object.getString("studentNumber").equals("") && !object.isNull("studentNumber") && !object.getString("studentNumber").equals("null"))
                                {
                                    inquiryDetails.setStudentMobNumber(object.getString("studentNumber"));
                                }
                                else
                                {
                                    inquiryDetails.setStudentMobNumber("-");
                                }

                                // The three parent numbers are joined with ", " without checks, so
                                // an empty or null value is kept: "a", "null", "" gives "a, null,
                                // ".
                                inquiryDetails.setParentMobNumber(object.getString("parentNumber") + ", " + object.getString("parentNumber1") + ", " + object.getString("parentNumber2"));

                                if (!object.getString("studentEmail").equals("") && !object.isNull("studentEmail") && !object.getString("studentEmail").equals("null"))
                                {
                                    inquiryDetails.setStudentEmailAddress(object.getString("studentEmail"));
                                }
                                else
                                {
                                    inquiryDetails.setStudentEmailAddress("-");
                                }

                                if (!object.getString("parentEmail").equals("") && !object.isNull("parentEmail") && !object.getString("parentEmail").equals("null"))
                                {
                                    inquiryDetails.setParentEmailAddress(object.getString("parentEmail"));
                                }
                                else
                                {
                                    inquiryDetails.setParentEmailAddress("-");
                                }

                                inquiryDetails.setClassId(object.getInt("classId"));

                                inquiryDetails.setClassName(object.getString("className"));

                                if (!object.getString("address").equals("") && !object.isNull("address") && !object.getString("address").equals("null"))
                                {
                                    inquiryDetails.setStudentAddress(object.getString("address"));
                                }
                                else
                                {
                                    inquiryDetails.setStudentAddress("-");
                                }

                                // These keys are read with getString, which throws when a key is
                                // absent, so each item must carry them spelled exactly as written
                                // here.
                                inquiryDetails.setDiscussionWith(object.getString("discusssionWith"));

                                inquiryDetails.setInquiryDescription(object.getString("inquiryDiscription"));

                                if (!object.getString("remark").equals("") && !object.isNull("remark") && !object.getString("remark").equals("null"))
                                {
                                    inquiryDetails.setRemarks(object.getString("remark"));
                                }
                                else
                                {
                                    inquiryDetails.setRemarks("-");
                                }

                                // followUp must be a nested object with a "date" key; any other
                                // shape throws and ends parsing for the whole list.
                                JSONObject dateObject = object.getJSONObject("followUp");

                                inquiryDetails.setFollowUpDate(dateObject.getString("date"));

                                inquiryDetailsArrayList.add(inquiryDetails);
                            }

                            // A new adapter and layout manager are set on each non-empty load
                            // rather than updating the old ones.
                            inquiryDetailsAdapter = new InquiryDetailsAdapter(getActivity(), inquiryDetailsArrayList);

                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            inquiryLists.setLayoutManager(layoutManager);
                            inquiryLists.setItemAnimator(new DefaultItemAnimator());
                            inquiryLists.setAdapter(inquiryDetailsAdapter);

                        }
                    }
                    else
                    {
                        // A well-formed reply with status false gets only this toast; the list is
                        // left as it was.
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    SharedPreferences preferences = getActivity().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                    String username = preferences.getString("username", null);

                    if (s.equals(null))
                    {
                        Toast.makeText(getActivity(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Any body that fails to parse, including the empty string from a non-200
                        // status, is passed with the stored username to AccessDenied.Check.
                        AccessDenied accessDenied = new AccessDenied(getActivity(), s, username);
                        accessDenied.Check();
                    }
                }
            }
        }
    }
}
