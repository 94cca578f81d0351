/*
 * Supplies expense rows to a list view, each showing a capitalised category, the date and the
 * amount. Row views are reused through a holder kept in the view's tag, so lookups happen only
 * when a row is first inflated. Tapping a row opens a title-less dialog with that expense's
 * category, description, payment mode and notes. The dialog closes when one layout inside it is
 * tapped.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpensesReportAdapter extends BaseAdapter {

    Context context;
    ArrayList<ExpensesReportDetails> expensesReportDetailsArrayList = new ArrayList<>();

    LayoutInflater inflater;

    public ExpensesReportAdapter(Context context, ArrayList<ExpensesReportDetails> expensesReportDetailsArrayList) {
        this.context = context;
        this.expensesReportDetailsArrayList = expensesReportDetailsArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }


    @Override
    public int getCount() {
        return expensesReportDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return expensesReportDetailsArrayList.get(position);
    }

    /**
     * The id is just the position, so it does not follow an expense if the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final ExpensesReportDetails expensesReportDetails = expensesReportDetailsArrayList.get(position);

        // A null convertView means a fresh row: inflate it and store its holder in the tag.
        // Otherwise the holder stored earlier is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expenses_report_adapter, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.categoryName = convertView.findViewById(R.id.expenses_report_adapter_expenseName);
            viewHolder.expenseDate = convertView.findViewById(R.id.expenses_report_adapter_expenseDate);
            viewHolder.expenseAmount = convertView.findViewById(R.id.expenses_report_adapter_expenseAmount);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // toString is called on each shown field, so a null category, date or amount throws here.
        // The amount is prefixed with the rupee sign, so "250" shows as "₹ 250".
        viewHolder.categoryName.setText(EveryFirstLetterCapital(expensesReportDetails.categoryName.toString()));
        viewHolder.expenseDate.setText(expensesReportDetails.expenseDate.toString());
        viewHolder.expenseAmount.setText("\u20B9 " + expensesReportDetails.amount.toString());

        // The listener is replaced on every call, so a reused row opens the expense now at this
        // position, captured through the final local above.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Inflated without a parent; setContentView below attaches it to the dialog.
                final View dialogView = inflater.inflate(R.layout.popup_expenses_details, null);

                final TextView categoryName = dialogView.findViewById(R.id.popup_expenses_details_categoryName);
                final TextView expenseDescription = dialogView.findViewById(R.id.popup_expenses_details_expensesDescription);
                final TextView paymentMode = dialogView.findViewById(R.id.popup_expenses_details_paymentMode);
                final TextView expensesNotes = dialogView.findViewById(R.id.popup_expenses_details_expensesNotes);

                RelativeLayout relativeLayoutTwo = dialogView.findViewById(R.id.popup_fees_details_relativeLayoutTwo);

                categoryName.setText(EveryFirstLetterCapital(expensesReportDetails.categoryName.toString()));
                expenseDescription.setText(expensesReportDetails.description.toString());
                paymentMode.setText(expensesReportDetails.paymentMode.toString());
                // As in the row, a null description, payment mode or notes throws when the row is
                // tapped.
                expensesNotes.setText(expensesReportDetails.notes.toString());

                // Tapping this layout is the dialog's own way to close.
                relativeLayoutTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(dialogView);
                dialog.show();
            }
        });


        return convertView;
    }

    /**
     * Same word capitalisation as in ExamStudentListAdapter: lowercase everything, then uppercase
     * the first letter after the start or after whitespace. A null word throws
     * NullPointerException.
     */
    public String EveryFirstLetterCapital(String word) {
        char[] array = word.toLowerCase().toCharArray();
        boolean foundLetter = false;
        for (int i = 0; i < array.length; i++) {

            // if the array contains a character
            if (foundLetter == false && Character.isLetter(array[i])) {

                // capitalize that character if it is the first character of the word
                array[i] = Character.toUpperCase(array[i]);
                foundLetter = true;

            } else if (Character.isWhitespace(array[i])) {

                // if the encountered character is white space then there are possible chances of another word. so we set foundLetter to false.
                foundLetter = false;
            }
        }
        return String.valueOf(array);
    }

    public class ViewHolder {
        private TextView categoryName;
        private TextView expenseDate;
        private TextView expenseAmount;
    }
}
