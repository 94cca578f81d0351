/*
 * Backs a checkbox list of student names used to choose note recipients. Each row shows a name
 * with each word's first letter capitalised and a check box bound to the row model's selected
 * flag, and a tap on the row flips both. The constructor's type queues one select-all or clear-all
 * flag per row; the first getView call writes these flags onto every model and then discards them.
 * getFilter narrows the shown rows by a name substring and keeps a snapshot of the whole list in
 * unfilteredList. getData and getDataID collect the names and ids of the selected rows of whatever
 * list is currently shown.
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

@SuppressWarnings("ALL")
public class SendNotesAdapter extends BaseAdapter implements Filterable {
    Context context;
    LayoutInflater inflater;
    /**
     * The list that is shown and read by every getter. The constructor replaces this empty default
     * with the caller's list object itself, so selection changes land on the caller's models;
     * publishResults later replaces it with a filter result.
     */
    ArrayList<SendNotesDetails> sendNotesDetailsArray = new ArrayList<>();
    /**
     * Stays null until the first filtering, which copies the then-current list into it once; every
     * later search starts from this copy.
     */
    ArrayList<SendNotesDetails> unfilteredList;
    /**
     * Holds one "1" or "2" per row, or nothing when type is neither; the first getView consumes it
     * and clears it.
     */
    ArrayList<String> selectionFlags = new ArrayList<>();

    public SendNotesAdapter(Context context, ArrayList<SendNotesDetails> sendNoteDetails, int type) {
        this.context = context;
        sendNotesDetailsArray = sendNoteDetails;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // type 1 selects every row, type 2 clears every row, anything else leaves the rows as they are
        for (int i = 0; i < sendNotesDetailsArray.size(); i++) {
            if (type == 1) {
                selectionFlags.add("1");
            } else if (type == 2) {
                selectionFlags.add("2");
            }
        }
    }

    @Override
    public int getCount() {
        return sendNotesDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return sendNotesDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A recycled row reuses the ViewHolder kept in its tag, so findViewById runs only once per
        // inflated row.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.send_notes_adapter, null);
            holder.studentName = view.findViewById(R.id.send_notes_adapter_studentName);
            holder.checked = view.findViewById(R.id.send_notes_adapter_checked);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final SendNotesDetails data = sendNotesDetailsArray.get(i);
        holder.studentName.setText(EveryFirstLetterCapital(data.getStudentName()));
        // Set from the model on every bind, because a recycled view still shows the previous row's
        // check state.
        holder.checked.setChecked(data.isSelected());
        final int position = i;
        // The listener captures this row's model, so the toggle reaches that model even after the
        // shown list is swapped. The model is flipped only while position is still below the
        // current list's size.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.checked.setChecked(!holder.checked.isChecked());
                int count = sendNotesDetailsArray.size();
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        data.setIsSelected(!data.isSelected());
                        Log.i("TAG", "On Click Selected : " + data.getStudentName() + " : " + data.isSelected());
                        break;
                    }
                }
            }
        });
        holder.checked.setTag(holder);
        // The first draw writes the "1" or "2" flags onto each model of the whole list; the flags
        // are then cleared (below), so a later click stays and a search cannot run them past the
        // narrowed list.
        for (int j = 0; j < selectionFlags.size(); j++) {
            if (!selectionFlags.get(j).equalsIgnoreCase("0")) {
                if (selectionFlags.get(j).equalsIgnoreCase("1"))
                    sendNotesDetailsArray.get(j).setIsSelected(true);
                else if (selectionFlags.get(j).equalsIgnoreCase("2"))
                    sendNotesDetailsArray.get(j).setIsSelected(false);
            }
        }
        // Copies the last flag onto this row's check box, because the bind above read the models
        // before they were updated.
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
     * Returns the student names of selected rows in the current list, so after a search only the
     * matching rows count. An empty list, or no selection, gives an empty result.
     */
    public ArrayList<String> getData() {
        ArrayList<String> sendNotesDetailsList = new ArrayList<>();
        for (int i = 0; i < sendNotesDetailsArray.size(); i++) {
            if (sendNotesDetailsArray.get(i).isSelected())
                sendNotesDetailsList.add(sendNotesDetailsArray.get(i).studentName.toString());
        }
        return sendNotesDetailsList;
    }

    /**
     * Walks the list like getData but parses each selected studentId as an int; a non-numeric id
     * throws NumberFormatException.
     */
    public ArrayList<Integer> getDataID() {
        ArrayList<Integer> sendNotesDetailsList = new ArrayList<>();
        for (int i = 0; i < sendNotesDetailsArray.size(); i++) {
            if (sendNotesDetailsArray.get(i).isSelected()) {
                sendNotesDetailsList.add(Integer.parseInt(sendNotesDetailsArray.get(i).studentId));
            }
        }
        return sendNotesDetailsList;
    }

    /**
     * Lowercases the text, then uppercases the first letter at the start or after whitespace. For
     * example, "rAVI  kumar" becomes "Ravi  Kumar", and "o'neil" becomes "O'neil" because only
     * whitespace resets the state. A null message throws.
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

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SendNotesDetails> filteredValues = new ArrayList<>();
                if (unfilteredList == null) {
                    unfilteredList = new ArrayList<>(sendNotesDetailsArray);
                }
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.count = unfilteredList.size();
                    filterResults.values = unfilteredList;
                } else {
                    String searchString = charSequence.toString().toLowerCase();
                    for (int i = 0; i < unfilteredList.size(); i++) {
                        Log.i("TAG", "Filter : " + unfilteredList.get(i).getStudentName() + " - > " + unfilteredList.get(i).isSelected());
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
                // Swaps the shown list for the result, so getCount, getView, getData and getDataID
                // now see only the matches.
                sendNotesDetailsArray = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder {
        private TextView studentName;
        private CheckBox checked;
    }
}
