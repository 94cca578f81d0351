/*
 * Binds each InquiryDetails of the caller's list to a RecyclerView row and rebuilds the edit click
 * handler on every bind. The parent numbers are cleaned once per bind, and that same text fills
 * both the row and the edit list, while a single DateSet formats the follow-up date for both uses.
 * The adapter keeps the caller's list object, so changes to it appear only after the caller
 * notifies the adapter.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per inquiry. The edit icon opens InquiryDetailsAdd with the inquiry as the
 * "inquiryData" string list, in the positions InquiryDetailsAdd reads it.
 */
public class InquiryDetailsAdapter extends RecyclerView.Adapter<InquiryDetailsAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<InquiryDetails> inquiryDetailsArrayList;
    private DateSet dateSet = new DateSet();

    public InquiryDetailsAdapter(Activity activity, ArrayList<InquiryDetails> inquiryDetailsArrayList) {
        this.activity = activity;
        this.inquiryDetailsArrayList = inquiryDetailsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inquiry_details_adapter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // final so the anonymous click listener captures this row's inquiry rather than whatever
        // the recycled holder later shows.
        final InquiryDetails details = inquiryDetailsArrayList.get(position);
        final String parentNumbers = parentNumbers(details.getParentMobNumber());

        holder.studentName.setText(details.getStudentName());
        holder.parentName.setText(details.getParentName());
        holder.studentNumber.setText(details.getStudentMobNumber());
        holder.parentNumber.setText(parentNumbers);
        holder.className.setText(details.getClassName());
        // The raw "yyyy-MM-dd HH:mm:ss" date is shown as dd-MM-yyyy.
        holder.followUpDate.setText(dateSet.DateToFormatymdtodmy(details.getFollowUpDate()));

        // Re-set on every bind, so a recycled holder's icon opens the inquiry now in that
        // position.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions as InquiryDetailsAdd reads them; "-" placeholders go back as empty
                // text so the form fields start empty.
                ArrayList<String> inquiryData = new ArrayList<>();
                // Numbers go in as decimal text, e.g. inquiryId 15 as "15"; classId goes in the
                // same way at the tenth position.
                inquiryData.add(String.valueOf(details.getInquiryId()));
                inquiryData.add(noPlaceholder(details.getFirstName()));
                inquiryData.add(noPlaceholder(details.getMiddleName()));
                inquiryData.add(noPlaceholder(details.getLastName()));
                inquiryData.add(noPlaceholder(details.getParentName()));
                inquiryData.add(noPlaceholder(details.getStudentMobNumber()));
                // The cleaned numbers rather than the raw field, so the form starts with the same
                // text the row shows.
                inquiryData.add(parentNumbers);
                inquiryData.add(noPlaceholder(details.getStudentEmailAddress()));
                inquiryData.add(noPlaceholder(details.getParentEmailAddress()));
                inquiryData.add(String.valueOf(details.getClassId()));
                inquiryData.add(noPlaceholder(details.getStudentAddress()));
                inquiryData.add(noPlaceholder(details.getDiscussionWith()));
                inquiryData.add(noPlaceholder(details.getInquiryDescription()));
                inquiryData.add(noPlaceholder(details.getRemarks()));
                // InquiryDetailsAdd parses the follow-up date as dd-MMMM-yyyy.
                inquiryData.add(dateSet.DateToToFormatymdTodmy(details.getFollowUpDate(), 0));

                Intent intent = new Intent(activity, InquiryDetailsAdd.class);
                intent.putStringArrayListExtra("inquiryData", inquiryData);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return inquiryDetailsArrayList.size();
    }

    private String noPlaceholder(String value) {
        // null and "-" become empty text; anything else is returned unchanged and untrimmed, e.g.
        // " - " stays as it is.
        if (value == null || value.equals("-")) {
            return "";
        }
        return value;
    }

    /**
     * The list joins the three parent numbers with ", " and a missing one reads "null" or "";
     * only the real numbers are kept, joined the same way.
     */
    private String parentNumbers(String joined) {
        ArrayList<String> numbers = new ArrayList<>();
        // E.g. "111, null, 222" splits into "111", "null", "222" and returns "111, 222", and ""
        // returns "". Numbers separated by "," without a space are not split apart, and joined
        // must not be null, since split is called on it.
        for (String number : joined.split(", ")) {
            if (!number.trim().equals("") && !number.equals("null")) {
                numbers.add(number.trim());
            }
        }
        // TextUtils.join on an empty list gives empty text.
        return TextUtils.join(", ", numbers);
    }

    /**
     * Looks up the seven views once per inflated row, so binding only sets their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView studentName, parentName, studentNumber, parentNumber, className, followUpDate;
        ImageView edit;

        public ViewHolder(View itemView) {
            super(itemView);
            studentName = itemView.findViewById(R.id.inquiry_details_adapter_studentName);
            parentName = itemView.findViewById(R.id.inquiry_details_adapter_parentName);
            studentNumber = itemView.findViewById(R.id.inquiry_details_adapter_studentNumber);
            parentNumber = itemView.findViewById(R.id.inquiry_details_adapter_parentNumber);
            className = itemView.findViewById(R.id.inquiry_details_adapter_className);
            followUpDate = itemView.findViewById(R.id.inquiry_details_adapter_followUpDate);
            edit = itemView.findViewById(R.id.inquiry_details_adapter_edit);
        }
    }
}
