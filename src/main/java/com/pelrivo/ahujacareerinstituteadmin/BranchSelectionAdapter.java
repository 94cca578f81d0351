/*
 * Shows one card per branch in a RecyclerView and, when a card's login button is tapped, saves
 * that branch's id, name, current year id, current year and attendance type into the
 * "CCPreferences" shared preferences, then closes the hosting screen and opens MainActivity. The
 * adapter reads the caller's list by position, so changes to that list appear only after the
 * caller notifies the adapter. The context passed in must be an AppCompatActivity, because the
 * click handler casts it in order to finish it.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BranchSelectionAdapter extends RecyclerView.Adapter<BranchSelectionAdapter.ViewHolder> {

    ArrayList<BranchDetails> branchDetailArray;
    LayoutInflater inflater;
    Context context;


    /**
     * The inflater fetched here is not what builds rows; onCreateViewHolder inflates from the
     * parent's context instead.
     */
    public BranchSelectionAdapter(Context context, ArrayList<BranchDetails> arrayBranchDetails) {
        this.context = context;
        this.branchDetailArray = arrayBranchDetails;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public BranchSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.branch_selection_adapter, parent, false);
        return new BranchSelectionAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BranchSelectionAdapter.ViewHolder holder, int position) {
        final BranchDetails details = branchDetailArray.get(position);
        // Integer.parseInt throws NumberFormatException unless branchId and branchAttendanceType
        // hold whole-number text. The second setTag replaces the first, so the tag ends up holding
        // the parsed attendance type, which the login click reads back.
        holder.branchName.setTag(Integer.parseInt(details.branchId));
        holder.branchName.setTag(Integer.parseInt(details.branchAttendanceType));
        holder.branchName.setText(details.branchName);
        holder.branchNumber.setText(details.branchNumber);
        // Picasso shows the branch logo mipmap while the image loads and again if the load fails.
        Picasso.with(context).load(details.branchUrl.toString()).placeholder(R.mipmap.ic_branch_logo).error(R.mipmap.ic_branch_logo).into(holder.branchImage);

        holder.branchLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                SharedPreferences preferences = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Each put is committed straight away, a synchronous write, so the values are
                // saved before MainActivity starts.
                editor.putString("BranchId", details.branchId).commit();
                editor.putString("BranchName", details.branchName).commit();
                editor.putString("BranchCurrentYearID", details.branchCurrentYearId).commit();
                editor.putString("BranchCurrentYear", details.branchCurrentYear).commit();
                // Saved as the tag's text, e.g. an attendance type "2" parsed to Integer 2 and
                // stored back as "2".
                editor.putString("BranchAttendanceType",holder.branchName.getTag().toString()).commit();
                Toast.makeText(context, "Loading " + holder.branchName.getText().toString(), Toast.LENGTH_SHORT).show();
                ((AppCompatActivity) context).finish();
                // The branch list was finished just before this, so going back from MainActivity
                // does not return to it.
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return branchDetailArray.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView branchName, branchNumber;
        ImageView branchImage;
        Button branchLogin;

        public ViewHolder(View itemView) {
            super(itemView);
            branchName = itemView.findViewById(R.id.branch_selection_adapter_name);
            branchNumber = itemView.findViewById(R.id.branch_selection_adapter_number);
            branchImage = itemView.findViewById(R.id.branch_selection_adapter_image);
            branchLogin = itemView.findViewById(R.id.branch_selection_adapter_login);
        }
    }
}
