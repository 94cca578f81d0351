/*
 * Backs a ListView of sent-SMS records. Each row shows the student name in upper case, the number
 * in brackets, the message, and the send date and time. A row is painted green when its
 * errorMessage is exactly "Success" and red otherwise. The filter narrows the shown list to
 * entries whose mobile number contains the typed text. The first filtering pass copies the current
 * list into unfilteredList, and every later query searches that copy, so an empty query brings the
 * full set back.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SMSHistoryAdapter extends BaseAdapter implements Filterable {

    Context context;
    LayoutInflater inflater;
    /**
     * Starts as an empty list, so an adapter made with the no-argument constructor reports a count
     * of 0 even though it has no context or inflater.
     */
    ArrayList<SMSHistoryDetails> smsHistoryDetailsArray = new ArrayList<SMSHistoryDetails>();
    DateSet dateSet = new DateSet();
    /**
     * Holds only the date string of the row drawn last; it is overwritten on every getView call.
     */
    String currentDate;

    /**
     * Stays null until the first filter runs, then keeps the list as it stood at that moment, for
     * as long as this adapter lives.
     */
    ArrayList<SMSHistoryDetails> unfilteredList; // For Filter

    public SMSHistoryAdapter() {
    }

    public SMSHistoryAdapter(Context context, ArrayList<SMSHistoryDetails> smsHistoryDetailsArray) {

        this.context = context;
        // The caller's list is kept by reference, so later changes the caller makes to it show up
        // here after notifyDataSetChanged.
        this.smsHistoryDetailsArray = smsHistoryDetailsArray;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return smsHistoryDetailsArray.size();
    }

    @Override
    public Object getItem(int position) {

        return smsHistoryDetailsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so the same record gets a different id once filtering reorders
        // or shrinks the list.
        return position;
    }

    @SuppressLint({"ViewHolder", "DefaultLocale"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SMSHistoryDetails smsHistoryDetails = smsHistoryDetailsArray.get(position);
        View vi = inflater.inflate(R.layout.sms_history_adapter, null);

        RelativeLayout gradientBackground = vi.findViewById(R.id.sms_history_adapter_relativeLayout);

        //TODO: SMS History Adapter Views
        TextView studentName = vi.findViewById(R.id.sms_history_adapter_studenName);
        TextView mobileNumber = vi.findViewById(R.id.sms_history_adapter_mobilenumber);
        TextView message = vi.findViewById(R.id.sms_history_adapter_message);
        TextView smsDate = vi.findViewById(R.id.sms_history_adapter_currentDate);
        TextView smsTime = vi.findViewById(R.id.send_sms_history_adapter_smsTime);
        ImageView icon_sms_clock = vi.findViewById(R.id.sms_history_adapter_clock);

        //TODO: SMS History Adapter Views Message
        studentName.setText(smsHistoryDetails.studentName.toUpperCase());
        mobileNumber.setText("(" + smsHistoryDetails.mobileNumber + ")");
        message.setText(smsHistoryDetails.message);
        currentDate = smsHistoryDetails.messageDate;
        // The date and the time both come from the one messageDate string, each passed through a
        // different DateSet conversion with 0 as the second argument.
        smsDate.setText(dateSet.DateToFormatymdhmstodaydmy(currentDate, 0));
        smsTime.setText(dateSet.DateToFormatymdhmstoHMS(currentDate, 0));

        // The match is an exact, case-sensitive equals, so any other text, such as an error
        // description, gives the red styling. errorMessage must be non-null here.
        if(smsHistoryDetails.errorMessage.equals("Success")){
            gradientBackground.setBackgroundColor(Color.parseColor("#a2e8a2"));
            icon_sms_clock.setImageResource(R.mipmap.ic_sms_success_clock);
            studentName.setTextColor(Color.parseColor("#006400"));
            mobileNumber.setTextColor(Color.parseColor("#008000"));
            message.setTextColor(Color.parseColor("#008000"));
            smsTime.setTextColor(Color.parseColor("#008000"));
        } else {
            gradientBackground.setBackgroundColor(Color.parseColor("#FFCCCC"));
            icon_sms_clock.setImageResource(R.mipmap.ic_sms_failed_clock);
            studentName.setTextColor(Color.parseColor("#FF0000"));
            mobileNumber.setTextColor(Color.parseColor("#FF0000"));
            message.setTextColor(Color.parseColor("#FF0000"));
            smsTime.setTextColor(Color.parseColor("#FF0000"));
        }

        return vi;
    }

    //TODO: Code to implement Filter
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults oReturn = new FilterResults();
                final ArrayList<SMSHistoryDetails> filterArray = new ArrayList<SMSHistoryDetails>();

                if (unfilteredList == null) {
                    unfilteredList = new ArrayList<SMSHistoryDetails>(smsHistoryDetailsArray);
                }

                // A null or empty query returns the whole snapshot, which undoes any earlier
                // narrowing.
                if (constraint != null && constraint.length() != 0) {
                    String data = constraint.toString();

                    for (int i = 0; i < unfilteredList.size(); i++) {
                        Log.i("TAG", "Filter " + unfilteredList.get(i).getStudentName() + "->" + unfilteredList.get(i).getMobileNumber());
                        // A plain case-sensitive substring test on the number: typing "98" keeps
                        // every number with "98" anywhere in it, not only at the start.
                        if (unfilteredList.get(i).getMobileNumber().contains(data.toString())) {
                            filterArray.add(unfilteredList.get(i));
                        }
                    }
                    oReturn.count = filterArray.size();
                    oReturn.values = filterArray;
                } else {
                    oReturn.count = unfilteredList.size();
                    // The snapshot object itself is handed out, so after publishing, the shown
                    // list and unfilteredList are the same list.
                    oReturn.values = unfilteredList;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the list reference, not its contents, keeps the snapshot in
                // unfilteredList intact for later queries.
                smsHistoryDetailsArray = (ArrayList<SMSHistoryDetails>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
