/*
 * Turns a list of FeesReportDetails into list rows showing the student's name and a gender icon.
 * Each row has two buttons: one opens a popup with the fee figures and due date, the other starts
 * FeesPay with the student's id and name as extras. Names are re-cased by EveryFirstLetterCapital
 * before display in both the row and the popup.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FeesReportAdapter extends BaseAdapter{

    ArrayList<FeesReportDetails> feesReportDetailsArrayList;
    Context context;
    LayoutInflater layoutInflater;

    /**
     * The list is held by reference, not copied, and the inflater is taken from the given context
     * once for all rows.
     */
    public FeesReportAdapter(Context context, ArrayList<FeesReportDetails> feesReportDetailsArrayList) {
        this.context = context;
        this.feesReportDetailsArrayList = feesReportDetailsArrayList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return feesReportDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return feesReportDetailsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, so they change if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FeesReportDetails feesReportDetails = feesReportDetailsArrayList.get(position);
        // A new row is inflated with the parent for layout params but not attached; the ListView
        // attaches the returned view.
        View view = layoutInflater.inflate(R.layout.fees_list_adapter,parent,false);
        ImageView gender = view.findViewById(R.id.fees_list_adapter_userGender);
        TextView studentNameTextView = view.findViewById(R.id.fees_list_adapter_studentName);
        ImageView feesDetails = view.findViewById(R.id.fees_list_adapter_feesDetails);
        ImageView payFees = view.findViewById(R.id.fees_list_adapter_payFees);

        studentNameTextView.setText(EveryFirstLetterCapital(feesReportDetails.studentName.toString()));
        // Only the exact lowercase "m" selects the male icon; any other value, including "M" or an
        // empty string, shows the female icon.
        if(feesReportDetails.gender.toString().equals("m")){
            gender.setImageResource(R.mipmap.ic_male);
        }else{
            gender.setImageResource(R.mipmap.ic_female);
        }
        feesDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh title-less dialog is built on every tap, reading from the row's captured
                // details object.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Inflated with no parent, since the dialog supplies the window the view is placed
                // in.
                View customView = layoutInflater.inflate(R.layout.popup_fees_details, null);
                dialog.setContentView(customView);
                RelativeLayout closeDialog = customView.findViewById(R.id.popup_fees_details_relativeLayoutTwo);
                TextView studentName = customView.findViewById(R.id.popup_fees_details_studentName);
                TextView totalFees = customView.findViewById(R.id.popup_fees_details_totalFees);
                TextView discount = customView.findViewById(R.id.popup_fees_details_discount);
                TextView paidFees = customView.findViewById(R.id.popup_fees_details_paidFees);
                TextView remainingFees = customView.findViewById(R.id.popup_fees_details_remainingFees);
                TextView dueDate = customView.findViewById(R.id.popup_fees_details_dueDate);
                closeDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                studentName.setText(EveryFirstLetterCapital(feesReportDetails.studentName.toString()));
                // The fee fields are ints, so the amounts show as whole numbers after the rupee
                // sign.
                totalFees.setText("₹ "+feesReportDetails.fees);
                discount.setText("₹ "+feesReportDetails.discount);
                paidFees.setText("₹ "+feesReportDetails.paid);
                remainingFees.setText("₹ "+feesReportDetails.remaining);
                dueDate.setText(feesReportDetails.dueDate.toString());
                dialog.show();
            }
        });
        payFees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent payFees = new Intent(context,FeesPay.class);
                // Extra keys "studentID" and "studentName" are what FeesPay receives; the name is
                // sent as stored, without re-casing.
                payFees.putExtra("studentID",feesReportDetails.studentId.toString());
                payFees.putExtra("studentName",feesReportDetails.studentName.toString());
                context.startActivity(payFees);
            }
        });
        return view;
    }

    /*--- Method to capitalise every first letter of a word ---*/
    public String EveryFirstLetterCapital(String s) {
        // Lower-cases the whole string first, then upper-cases the first letter after the start or
        // after whitespace. Characters other than letters do not count, so "abc-def 2nd" becomes
        // "Abc-def 2Nd".
        char[] a = s.toLowerCase().toCharArray();
        boolean foundLetter = false;
        for (int i = 0; i < a.length; i++) {
            if (foundLetter == false && Character.isLetter(a[i])) {
                a[i] = Character.toUpperCase(a[i]);
                foundLetter = true;
            } else if (Character.isWhitespace(a[i])) {
                // Only whitespace starts a new word; a hyphen or apostrophe does not.
                foundLetter = false;
            }
        }
        return String.valueOf(a);
    }
}
