/*
 * Backs a list of faculty rows, each showing a name and a checkbox, and records on each
 * SendSMSFacultyDetails item whether that faculty is picked for an SMS. A row click flips both the
 * checkbox and the item's flag. The constructor's status mark waits in selectionFlags until the
 * first getView applies it. A name search through getFilter swaps the shown list for its matches
 * and keeps the whole list in unfilteredList from the first search on. getFacultyNumber and
 * getDetails therefore read selections from the whole list, including rows a search hides.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSMSFacultyAdapter extends BaseAdapter implements Filterable {

    /**
     * Stored as the row view's tag, so a recycled row reuses its two found views instead of
     * searching the layout again.
     */
    public class ViewHolder {
        private TextView facultyName;
        private CheckBox checked;
    }

    Context context;
    LayoutInflater inflater;
    /**
     * The list the rows show. After a search it holds the matching items, which are the same
     * objects as in unfilteredList, so a selection made on a filtered row also counts in the whole
     * list.
     */
    ArrayList<SendSMSFacultyDetails> sendSMSFacultyDetailsArray = new ArrayList<>();
    /**
     * One constructor mark per item, read and then cleared by the first getView.
     */
    ArrayList<String> selectionFlags = new ArrayList<>();
    /**
     * Null until the first search, then a copy of the list as it stood at that moment; every later
     * search matches against it.
     */
    ArrayList<SendSMSFacultyDetails> unfilteredList;

    public SendSMSFacultyAdapter() {

    }

    /**
     * status applies one mark to every row: 0 adds none, 1 selects all, 2 clears all, and any
     * other value adds none. Example: 3 faculty with status 1 gives selectionFlags of "1","1","1".
     */
    public SendSMSFacultyAdapter(Context context, ArrayList<SendSMSFacultyDetails> sendSMSFacultyDetailsArray, int status) {
        this.context = context;
        this.sendSMSFacultyDetailsArray = sendSMSFacultyDetailsArray;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < sendSMSFacultyDetailsArray.size(); i++) {
            switch (status) {
                case 0:
                    break;
                case 1:
                    selectionFlags.add("1");
                    break;
                case 2:
                    selectionFlags.add("2");
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return sendSMSFacultyDetailsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return sendSMSFacultyDetailsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it shifts when a search narrows the list.
        return position;
    }
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // convertView is null when no recycled row is offered; only then is the layout inflated
        // and a holder built.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.send_sms_adapter, null);
            holder.facultyName = convertView.findViewById(R.id.send_sms_adapter_studentName);
            holder.checked = convertView.findViewById(R.id.send_sms_adapter_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SendSMSFacultyDetails details = sendSMSFacultyDetailsArray.get(position);
        holder.facultyName.setText(EveryFirstLetterCapital(details.getFacultyName()));
        // Set from the item because a recycled checkbox still shows the state of the row it last
        // displayed.
        holder.checked.setChecked(details.isSelected());

        // A new listener is set on each bind, so position and details are those of the row's
        // latest bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is this row's holder, set when the row was inflated.
                ViewHolder vHolder = (ViewHolder) v.getTag();
                // The checkbox and the item's flag are flipped together, so the row and
                // getFacultyNumber agree.
                vHolder.checked.setChecked(!vHolder.checked.isChecked());
                int length = sendSMSFacultyDetailsArray.size();
                for (int i = 0; i < length; i++) {
                    if (i == position) {
                        details.setIsSelected(!details.isSelected());
                        Log.i("TAG","On Click Selected : "+details.getFacultyName()+ " : "+details.isSelected());
                        break;
                    }
                }
            }
        });

        holder.checked.setTag(holder);

        // Marks from the constructor are applied on the first bind only, to every item of the
        // whole list; selectionFlags is then cleared (below), so a click made later is kept and a search
        // cannot run the marks past the narrowed list.
        for (int i = 0; i < selectionFlags.size(); i++) {
            if (selectionFlags.get(i).equalsIgnoreCase("0"))
                continue;
            else if (selectionFlags.get(i).equalsIgnoreCase("1")) {
                sendSMSFacultyDetailsArray.get(i).setIsSelected(true);
            } else if (selectionFlags.get(i).equalsIgnoreCase("2")) {
                sendSMSFacultyDetailsArray.get(i).setIsSelected(false);
            }
        }
        // On that bind the row takes the checkbox state of the last entry in selectionFlags, which is the
        // same mark as every item's.
        for (int i = 0; i < selectionFlags.size(); i++) {
            if (selectionFlags.get(i).equalsIgnoreCase("0"))
                continue;
            else if (selectionFlags.get(i).equalsIgnoreCase("1")) {
                holder.checked.setChecked(true);
            } else if (selectionFlags.get(i).equalsIgnoreCase("2")) {
                holder.checked.setChecked(false);
            }
        }
        selectionFlags.clear();
        return convertView;
    }

    /**
     * Returns phone numbers of selected items of the whole list, also those a search hides, in
     * list order; the list is empty when nothing is selected.
     */
    public ArrayList<String> getFacultyNumber() {
        // After a search unfilteredList holds the whole list, and the field only the matches.
        ArrayList<SendSMSFacultyDetails> sendSMSFacultyDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSFacultyDetailsArray;
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < sendSMSFacultyDetailsArray.size(); i++) {
            if (sendSMSFacultyDetailsArray.get(i).isSelected()) {
                arrayList.add(sendSMSFacultyDetailsArray.get(i).phoneNumber.toString());
            }
        }
        return arrayList;
    }

    /*
     * Capitalises the first letter of every word.
     */

    public String EveryFirstLetterCapital(String name) {
        // Lower-cases the whole name, then upper-cases the first letter after each whitespace. For
        // example, "aNNa 3rd" becomes "Anna 3Rd", because the digit is not a letter and the
        // following r is the first letter of that word. A null name throws NullPointerException
        // here.
        char[] chars = name.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i])) {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Builds JSON text for the selected faculty only when sendSMSTo is "F". Each object holds id,
     * name, mobileNumber, userName (again the name) and status "F"; any other value of sendSMSTo
     * returns an empty string.
     */
    public String getDetails(String sendSMSTo) {
        // Selected faculty are read from the whole list, as in getFacultyNumber.
        ArrayList<SendSMSFacultyDetails> sendSMSFacultyDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSFacultyDetailsArray;
        String details = "";
        if ("F".equals(sendSMSTo)) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < sendSMSFacultyDetailsArray.size(); i++) {
                if (sendSMSFacultyDetailsArray.get(i).isSelected()) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("id", sendSMSFacultyDetailsArray.get(i).facultyId.toString());
                        object.put("name", sendSMSFacultyDetailsArray.get(i).facultyName.toString());
                        object.put("mobileNumber", sendSMSFacultyDetailsArray.get(i).phoneNumber.toString());
                        object.put("userName", sendSMSFacultyDetailsArray.get(i).facultyName.toString());
                        object.put("status", sendSMSTo);
                        array.put(object);
                    } catch (JSONException e) {
                        // A row whose object fails to build is printed and left out, and the other
                        // rows are still added.
                        e.printStackTrace();
                    }
                }
                // Set inside the loop, so an empty list returns "" while a list with nothing
                // selected returns "[]".
                details = array.toString();
            }
        }
        return details;
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Only the shown list is replaced; unfilteredList keeps the whole list for later
                // searches and for reading selections.
                sendSMSFacultyDetailsArray = (ArrayList<SendSMSFacultyDetails>) results.values;
                notifyDataSetChanged();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SendSMSFacultyDetails> filteredResults = new ArrayList<>();
                // Taken once, on the first search, so narrowing the field never loses the whole
                // list.
                if (unfilteredList == null) {
                    unfilteredList = new ArrayList<>(sendSMSFacultyDetailsArray);
                }
                // A null or empty query restores the whole list, and the field then refers to
                // unfilteredList itself.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.count = unfilteredList.size();
                    filterResults.values = unfilteredList;
                } else {
                    // Matching is a case-insensitive substring test on the faculty name, using the
                    // default locale. For example, "an" keeps "Anand" and "Joanna" in list order.
                    constraint = constraint.toString().toLowerCase();
                    int length = unfilteredList.size();
                    for (int i = 0; i < length; i++) {
                        Log.i("TAG", "Filter : " + unfilteredList.get(i).getFacultyName() + " - > " + unfilteredList.get(i).isSelected());
                        if (unfilteredList.get(i).getFacultyName().toLowerCase().contains(constraint.toString())) {

                            filteredResults.add(unfilteredList.get(i));
                        }
                    }
                    filterResults.count = filteredResults.size();
                    filterResults.values = filteredResults;
                }
                return filterResults;
            }
        };
    }
}
