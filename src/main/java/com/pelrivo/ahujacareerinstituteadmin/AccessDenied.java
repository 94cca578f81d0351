/*
 * Turns a server response string into a user-facing outcome. A response containing "access denied"
 * wipes the saved "CCPreferences", finishes the current activity and opens SignIn. The known API
 * error texts each show a matching toast. Callers pass the activity context, the raw response and
 * the username, then call Check, which returns true only when the activity has been finished and
 * the user sent back to sign in.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class AccessDenied {
    private Context context;
    private String response;
    private String username;

    public AccessDenied(Context context, String response, String username){
        this.context = context;
        // A null response becomes "Error", so Check can call toLowerCase without a
        // NullPointerException; "Error" then falls through to the generic toast.
        if(response == null){
            this.response="Error";
        }
        else{
            this.response=response;
        }
        this.username = username;

    }
    public boolean Check(){
        // The match is a case-insensitive substring test, so "Access Denied" anywhere in the
        // response triggers logout.
        if(response.toLowerCase().contains("access denied")){
            SharedPreferences preferences = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
            // commit writes the clearing synchronously, so the stored preferences are already
            // empty when SignIn starts.
            preferences.edit().clear().commit();
            Intent SignINIntent = new Intent(context,SignIn.class);
            SignINIntent.putExtra("flag", true);
            ((AppCompatActivity)context).finish();
            context.startActivity(SignINIntent);
            return true;
        }
        else if(response.equals("User \""+username+"\" not found. = API-ERROR")){
            Toast.makeText(context,"Wrong username or password",Toast.LENGTH_SHORT).show();
        }
        else if(response.equals("WSSE authentication failed. = API-ERROR")){
            Toast.makeText(context,"Wrong username or password",Toast.LENGTH_SHORT).show();
        }
        else if(response.equals("Future token detected. = API-ERROR")||response.equals("Token has expired. = API-ERROR")){
            Toast.makeText(context,"Adjust Date and Time",Toast.LENGTH_SHORT).show();
        }
        else if(response.equals("Unkonwn")){
            Toast.makeText(context,"Sorry, something went wrong",Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(context,"Sorry, something went wrong",Toast.LENGTH_LONG).show();
        }

        return false;
    }
}
