/*
 * Backs the checkbox list of students used to choose SMS recipients, and works like the notes
 * list. Rows show capitalised names bound to each model's selected flag, a tap flips that flag,
 * and the constructor's type queues a one-time select-all or clear-all that the first getView
 * applies. getFilter narrows the shown rows by name, and once a search has run, unfilteredList
 * keeps the whole list. The number getters and getDetails read that whole list when it exists, so
 * selections hidden by a search still count. getDetails turns the selected students and their
 * guardians into a JSON array string with the fields id, name, mobileNumber, userName and status.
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

@SuppressWarnings("ALL")
public class SendSMSAdapter extends BaseAdapter implements Filterable {
    Context context;
    LayoutInflater inflater;
    /**
     * The rows currently shown. The constructor points this at the caller's list object itself,
     * and publishResults points it at each filter result.
     */
    ArrayList<SendSMSStudentDetails> sendSMSStudentDetailsArray = new ArrayList<>();
    /**
     * Null until the first search; after that it is a copy of the full list and the source for
     * every search and every recipient getter.
     */
    ArrayList<SendSMSStudentDetails> unfilteredList;
    /**
     * One "1" or "2" per row when type is 1 or 2, otherwise empty; the first getView applies it
     * and then clears it.
     */
    ArrayList<String> selectionFlags = new ArrayList<>();

    public SendSMSAdapter(Context context, ArrayList<SendSMSStudentDetails> sendSMSStudentDetails, int type) {
        this.context = context;
        sendSMSStudentDetailsArray = sendSMSStudentDetails;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // type 1 selects every row, type 2 clears every row, anything else leaves the rows as they are
        for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
            if (type == 1) {
                selectionFlags.add("1");
            } else if (type == 2) {
                selectionFlags.add("2");
            }
        }
    }

    /**
     * Leaves context and inflater null and the list empty, so getView cannot inflate rows; the
     * getters return empty results.
     */
    public SendSMSAdapter() {

    }

    @Override
    public int getCount() {
        return sendSMSStudentDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return sendSMSStudentDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Inflates and caches the child views only for a new row; a recycled row takes its holder
        // back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.send_sms_adapter, null);
            holder.studentName = view.findViewById(R.id.send_sms_adapter_studentName);
            holder.checked = view.findViewById(R.id.send_sms_adapter_select);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final SendSMSStudentDetails data = sendSMSStudentDetailsArray.get(i);
        holder.studentName.setText(EveryFirstLetterCapital(data.getStudentName()));
        // Bound from the model each time, because a recycled view keeps the check state of
        // whatever row it showed before.
        holder.checked.setChecked(data.isSelected());
        final int position = i;
        // The toggle flips the tapped view's check box and the captured model, and only while
        // position is below the current list size. Because the model object is shared with
        // unfilteredList, a tick made during a search is still seen by the getters.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.checked.setChecked(!holder.checked.isChecked());
                int count = sendSMSStudentDetailsArray.size();
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        data.setIsSelected(!data.isSelected());
                        Log.i("TAG", "On Click Selected : " + data.getStudentName() + " : " + data.isSelected());
                        break;
                    }
                }
            }
        });
        // The check box carries the same holder as its tag.
        holder.checked.setTag(holder);
        // The first draw writes the "1" or "2" flags onto each model of the whole list; the flags
        // are then cleared (below), so a later click stays and a search cannot run them past the
        // narrowed list.
        for (int j = 0; j < selectionFlags.size(); j++) {
            if (!selectionFlags.get(j).equalsIgnoreCase("0")) {
                if (selectionFlags.get(j).equalsIgnoreCase("1"))
                    sendSMSStudentDetailsArray.get(j).setIsSelected(true);
                else if (selectionFlags.get(j).equalsIgnoreCase("2"))
                    sendSMSStudentDetailsArray.get(j).setIsSelected(false);
            }
        }
        // Copies the last flag onto the bound row's check box, since its state was read from the
        // model before the flags were written.
        for (int j = 0; j < selectionFlags.size(); j++) {
            if (!selectionFlags.get(j).equalsIgnoreCase("0")) {
                if (selectionFlags.get(j).equalsIgnoreCase("1"))
                    holder.checked.setChecked(true);
                else if (selectionFlags.get(j).equalsIgnoreCase("2"))
                    holder.checked.setChecked(false);
            }
        }
        selectionFlags.clear();
        return view;
    }

    /**
     * Lowercases everything, then capitalises the first letter at the start and after each
     * whitespace. For example, "SUNITA devi" becomes "Sunita Devi", while a letter after an
     * apostrophe or digit stays lower case. A null argument throws.
     */
    public String EveryFirstLetterCapital (String message) {
        char[] arr = message.toLowerCase().toCharArray();
        boolean foundLetter = false;
        for (int i = 0; i < arr.length; i++) {
            if(foundLetter == false && Character.isLetter(arr[i])) {
                arr[i] = Character.toUpperCase(arr[i]);
                foundLetter = true;
            } else if(Character.isWhitespace(arr[i])) {
                foundLetter = false;
            }
        }
        return String.valueOf(arr);
    }

    /**
     * Per selected row of the whole list (also rows a search hides), adds the student number and
     * then the guardian numbers, in that order. The guardian text is the list's toString with the
     * brackets removed, so "[111, 222]" becomes the single entry "111, 222".
     */
    public ArrayList<String> getBothNumber() {
        // After a search unfilteredList holds the whole list, and the field only the matches.
        ArrayList<SendSMSStudentDetails> sendSMSStudentDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSStudentDetailsArray;
        ArrayList<String> numberList = new ArrayList<>();
        // Rows are visited in list order and each selected row adds two entries, so even indexes
        // hold student numbers and odd indexes hold the matching guardian text.
        for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
            if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                numberList.add(sendSMSStudentDetailsArray.get(i).studentNo.toString());
                numberList.add(sendSMSStudentDetailsArray.get(i).guardianNumber.toString().replace("[", "").replace("]", ""));
            }
        }
        return numberList;
    }

    /**
     * Returns only the student numbers of the selected rows, in list order; the result is empty
     * when nothing is selected.
     */
    public ArrayList<String> getStudentNumber() {
        // Read from the whole list, as in getBothNumber.
        ArrayList<SendSMSStudentDetails> sendSMSStudentDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSStudentDetailsArray;
        ArrayList<String> studentNumberList = new ArrayList<>();
        for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
            if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                studentNumberList.add(sendSMSStudentDetailsArray.get(i).studentNo.toString());
            }
        }
        return studentNumberList;
    }

    /**
     * Adds one entry per selected row holding all of that row's guardian numbers joined by ", ". A
     * row with no guardians turns "[]" into an empty string.
     */
    public ArrayList<String> getGuardianNumber() {
        // Read from the whole list, as in getBothNumber.
        ArrayList<SendSMSStudentDetails> sendSMSStudentDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSStudentDetailsArray;
        ArrayList<String> guardianNumberList = new ArrayList<>();
        for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
            if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                guardianNumberList.add(sendSMSStudentDetailsArray.get(i).guardianNumber.toString().replace("[", "").replace("]", ""));
            }
        }
        return guardianNumberList;
    }

    /**
     * Builds a JSON array string from the selected rows. "S" gives one object per student with
     * status "S", "P" gives one object per guardian, and "B" gives each student followed by its
     * guardians, with status set to name in both. getFor is compared by reference (==) with these
     * literals, so an equal string built at run time, or any other value, matches no branch and ""
     * is returned. An empty list also returns "", and rows with none selected give "[]".
     */
    public String getDetails(String getFor, String name) {
        // Read from the whole list, as in getBothNumber.
        ArrayList<SendSMSStudentDetails> sendSMSStudentDetailsArray = unfilteredList != null ? unfilteredList : this.sendSMSStudentDetailsArray;
        String jsonDetails = "";

        if (getFor == "S") {
            JSONArray studentDetailsArray = new JSONArray();
            for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
                if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                    try {
                        JSONObject studentDetailsObject = new JSONObject();
                        studentDetailsObject.put("id", sendSMSStudentDetailsArray.get(i).studentId.toString());
                        studentDetailsObject.put("name", sendSMSStudentDetailsArray.get(i).studentName.toString());
                        studentDetailsObject.put("mobileNumber", sendSMSStudentDetailsArray.get(i).studentNo.toString());
                        studentDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).studentName.toString());
                        studentDetailsObject.put("status", getFor);
                        studentDetailsArray.put(studentDetailsObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Rewritten after every row, so the final value is the whole array.
                jsonDetails = studentDetailsArray.toString();
            }
        } else if (getFor == "P") {
            JSONArray parentDetailsArray = new JSONArray();
            for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {
                if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                    // Each guardian list is flattened through toString and bracket removal and
                    // then split back on ", "; for example, [111, 222] becomes "111, 222" and then
                    // "111" and "222". An empty list becomes "", which splits into one empty
                    // entry, so one object with empty fields is still emitted.
                    String guardianNumber = sendSMSStudentDetailsArray.get(i).guardianNumber.toString().replace("[", "").replace("]", "");
                    String guardianID = sendSMSStudentDetailsArray.get(i).guardianId.toString().replace("[", "").replace("]", "");
                    String guardianName = sendSMSStudentDetailsArray.get(i).guardianName.toString().replace("[", "").replace("]", "");

                    ArrayList<String> guardianNumberArray = new ArrayList<>();
                    ArrayList<String> guardianNameArray = new ArrayList<>();
                    ArrayList<String> guardianIDArray = new ArrayList<>();

                    String guardNumber[] = guardianNumber.split(", ");
                    for (String number : guardNumber) {
                        guardianNumberArray.add(String.valueOf(number));
                    }

                    String guardId[] = guardianID.split(", ");
                    for (String gId : guardId) {
                        guardianIDArray.add(gId);
                    }

                    String guardName[] = guardianName.split(", ");
                    for (String gName : guardName) {
                        guardianNameArray.add(gName);
                    }

                    // Either branch adds one object per guardian id and pairs the id, name and
                    // number lists by the same index j. The name and number lists therefore need
                    // at least as many entries as the ids, or get(j) throws
                    // IndexOutOfBoundsException.
                    if (guardianIDArray.size() > 1) {
                        for (int j = 0; j < guardianIDArray.size(); j++) {
                            try {
                                JSONObject guardianDetailsObject = new JSONObject();
                                guardianDetailsObject.put("id", guardianIDArray.get(j));
                                guardianDetailsObject.put("name", guardianNameArray.get(j));
                                guardianDetailsObject.put("mobileNumber", guardianNumberArray.get(j));
                                guardianDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).studentName.toString());
                                // Guardian objects carry the caller's name argument as status, and
                                // userName holds the student's name.
                                guardianDetailsObject.put("status", name);
                                parentDetailsArray.put(guardianDetailsObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        for (int j = 0; j < guardianIDArray.size(); j++) {
                            try {
                                JSONObject guardianDetailsObject = new JSONObject();
                                guardianDetailsObject.put("id", guardianIDArray.get(j));
                                guardianDetailsObject.put("name", guardianNameArray.get(j));
                                guardianDetailsObject.put("mobileNumber", guardianNumberArray.get(j));
                                guardianDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).studentName.toString());
                                guardianDetailsObject.put("status", name);
                                parentDetailsArray.put(guardianDetailsObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                jsonDetails = parentDetailsArray.toString();
            }
        } else if (getFor == "B") {
            // Each selected row adds its student object first and then its guardians, so the array
            // reads student, guardians, next student, and so on.
            JSONArray bothDetailsArray = new JSONArray();
            for (int i = 0; i < sendSMSStudentDetailsArray.size(); i++) {

                if (sendSMSStudentDetailsArray.get(i).isSelected()) {
                    try {
                        JSONObject studentDetailsObject = new JSONObject();
                        studentDetailsObject.put("id", sendSMSStudentDetailsArray.get(i).studentId.toString());
                        studentDetailsObject.put("name", sendSMSStudentDetailsArray.get(i).getStudentName().toString());
                        studentDetailsObject.put("mobileNumber", sendSMSStudentDetailsArray.get(i).getStudentNo().toString());
                        studentDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).getStudentName().toString());
                        // Unlike the "S" branch, the student's status here is name.
                        studentDetailsObject.put("status", name);
                        bothDetailsArray.put(studentDetailsObject);

                        // Guardian lists are split and paired by index exactly as in the "P"
                        // branch.
                        String guardianName = sendSMSStudentDetailsArray.get(i).guardianName.toString().replace("[", "").replace("]", "");
                        String guardianNumber = sendSMSStudentDetailsArray.get(i).guardianNumber.toString().replace("[", "").replace("]", "");
                        String guardianID = sendSMSStudentDetailsArray.get(i).guardianId.toString().replace("[", "").replace("]", "");

                        ArrayList<String> guardianNumberArray = new ArrayList<>();
                        ArrayList<String> guardianNameArray = new ArrayList<>();
                        ArrayList<String> guardianIDArray = new ArrayList<>();

                        String guardNumber[] = guardianNumber.split(", ");
                        for (String number : guardNumber) {
                            guardianNumberArray.add(String.valueOf(number));
                        }

                        String guardId[] = guardianID.split(", ");
                        for (String gId : guardId) {
                            guardianIDArray.add(gId);
                        }

                        String guardName[] = guardianName.split(", ");
                        for (String gName : guardName) {
                            guardianNameArray.add(gName);
                        }

                        if (guardianIDArray.size() > 1) {
                            for (int j = 0; j < guardianIDArray.size(); j++) {
                                try {
                                    JSONObject guardianDetailsObject = new JSONObject();
                                    guardianDetailsObject.put("id", guardianIDArray.get(j));
                                    guardianDetailsObject.put("name", guardianNameArray.get(j));
                                    guardianDetailsObject.put("mobileNumber", guardianNumberArray.get(j));
                                    guardianDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).studentName.toString());
                                    guardianDetailsObject.put("status", name);
                                    bothDetailsArray.put(guardianDetailsObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            for (int j = 0; j < guardianIDArray.size(); j++) {
                                try {
                                    JSONObject guardianDetailsObject = new JSONObject();
                                    guardianDetailsObject.put("id", guardianIDArray.get(j));
                                    guardianDetailsObject.put("name", guardianNameArray.get(j));
                                    guardianDetailsObject.put("mobileNumber", guardianNumberArray.get(j));
                                    guardianDetailsObject.put("userName", sendSMSStudentDetailsArray.get(i).studentName.toString());
                                    guardianDetailsObject.put("status", name);
                                    bothDetailsArray.put(guardianDetailsObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A failure while building the student object also skips that student's
                        // guardians; a failed guardian put is caught by the inner catch and skips
                        // only that guardian.
                        e.printStackTrace();
                    }
                }

                jsonDetails = bothDetailsArray.toString();
            }
        }
        return jsonDetails;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SendSMSStudentDetails> filteredValues = new ArrayList<>();
                if (unfilteredList == null) {
                    // Copied once, before any narrowing, so it is the full list that the recipient
                    // getters fall back on.
                    unfilteredList = new ArrayList<>(sendSMSStudentDetailsArray);
                }
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.count = unfilteredList.size();
                    filterResults.values = unfilteredList;
                } else {
                    String searchString = charSequence.toString().toLowerCase();
                    for (int i = 0; i < unfilteredList.size(); i++) {
                        Log.i("TAG", "Filter : " + unfilteredList.get(i).getStudentName() + " -> " + unfilteredList.get(i).isSelected());
                        if (unfilteredList.get(i).getStudentName().toLowerCase().contains(searchString.toString())) {
                            filteredValues.add(unfilteredList.get(i));
                        }
                    }
                    filterResults.count = filteredValues.size();
                    filterResults.values = filteredValues;
                }
                return filterResults;
            }
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The visible list is swapped for the result; the number getters and getDetails
                // still read the whole list kept in unfilteredList.
                sendSMSStudentDetailsArray = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches a row's child views; it is stored as the row's tag and also as its check box's tag.
     */
    public class ViewHolder {
        private TextView studentName;
        private CheckBox checked;
    }
}
