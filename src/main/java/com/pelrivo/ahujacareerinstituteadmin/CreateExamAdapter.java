/*
 * Lists batches with checkboxes on the exam-creation screen, keeping each batch's chosen state on
 * its CreateExamSubjectDetails object, and returns the chosen names and ids through getBatchName
 * and getBatchId. The constructor's edit flag fills forcedStates with one entry per batch: nothing for 0,
 * "1" for 1, "2" for 2. The first row draw reads forcedStates and marks every batch selected for "1" or
 * unselected for "2", along with the drawn row's checkbox, then empties it. From then on, as with
 * edit 0, rows show only the stored selection, which a tap on a row flips.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CreateExamAdapter extends BaseAdapter {
    /**
     * The three-argument constructor replaces this with the caller's list, so selection flags are
     * set on the caller's own objects; the no-argument constructor leaves inflater and activity
     * null.
     */
    ArrayList<CreateExamSubjectDetails> createExamSubjectDetailsArray = new ArrayList<CreateExamSubjectDetails>();
    /**
     * Holds one entry per batch only when edit is 1 or 2, until the first row draw has applied it;
     * index m refers to batch m of the list.
     */
    ArrayList<String> forcedStates = new ArrayList<String>();
    LayoutInflater inflater;
    Activity activity;

    public CreateExamAdapter() {
    }

    public CreateExamAdapter(CreateExam createExam, ArrayList<CreateExamSubjectDetails> arrayCreateExamSubjectDetails, int edit) {
        this.activity = createExam;
        this.createExamSubjectDetailsArray = arrayCreateExamSubjectDetails;
        inflater = (LayoutInflater) createExam.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < arrayCreateExamSubjectDetails.size(); i++) {
            if (edit == 0) {

            } else if (edit == 1) {
                forcedStates.add("1");
            } else if (edit == 2) {
                forcedStates.add("2");
            }
        }
    }

    @Override
    public int getCount() {
        return createExamSubjectDetailsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return createExamSubjectDetailsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows are recycled: a new view gets a ViewHolder saved as its tag, and a reused view hands
     * back the holder it already has.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.create_exam_batchlist_adapter, null);
            holder.batchName = view.findViewById(R.id.create_exam_batchlist_adapter_batchName);
            holder.checked = view.findViewById(R.id.create_exam_batchlist_adapter_checkBox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final CreateExamSubjectDetails details = createExamSubjectDetailsArray.get(position);
        holder.batchName.setText(details.batchName);
        holder.checked.setChecked(details.isSelected());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The holder comes from the clicked view's tag, so the checkbox flipped is the one
                // on this row, not one from another recycled row.
                ViewHolder mContainer = (ViewHolder)view.getTag();
                mContainer.checked.setChecked(!mContainer.checked.isChecked());
                int size=createExamSubjectDetailsArray.size();
                // The loop only matches the clicked position, so the effect is a single flip of
                // this row's details object.
                for(int i=0;i<size;i++) {
                    if (i == position) {

                        details.setSelected(!details.isSelected());
                        Log.i("TAG", "On Click Selected : " + details.getBatchName() + " : " + details.isSelected());
                        break;
                    }
                }
            }
        });
        holder.checked.setTag(holder);

        //for edit......
        for (int m = 0; m < forcedStates.size(); m++) {
            if (!forcedStates.get(m).equalsIgnoreCase("0")) {
                if (forcedStates.get(m).equalsIgnoreCase("1")) {
                    createExamSubjectDetailsArray.get(m).setSelected(true);
                } else if (forcedStates.get(m).equalsIgnoreCase("2")) {
                    createExamSubjectDetailsArray.get(m).setSelected(false);
                }
            }
        }

        // The drawn row's checkbox ends with the value of the last forcedStates entry, which matches the
        // state forced on all batches above.
        for (int m = 0; m < forcedStates.size(); m++) {
            if (!forcedStates.get(m).equalsIgnoreCase("0")) {
                if (forcedStates.get(m).equalsIgnoreCase("1")) {
                    holder.checked.setChecked(true);
                } else if (forcedStates.get(m).equalsIgnoreCase("2")) {
                    holder.checked.setChecked(false);
                }
            }
        }
        // The forced state is applied once; later draws show the batches' own state, which taps
        // change.
        forcedStates.clear();

        return view;
    }


    /**
     * Names come back in list order, e.g. batches A, B, C with A and C selected give [A, C].
     */
    public ArrayList<String> getBatchName() {
        ArrayList<String> selectedBatchNames = new ArrayList<>();
        for (int i = 0; i < createExamSubjectDetailsArray.size(); i++) {
            if (createExamSubjectDetailsArray.get(i).isSelected()) {
                selectedBatchNames.add(createExamSubjectDetailsArray.get(i).batchName.toString());
            }
        }
        return selectedBatchNames;
    }

    /**
     * Walks the same list with the same filter as getBatchName, so ids line up index for index
     * with the names it returns.
     */
    public ArrayList<String> getBatchId() {
        ArrayList<String> selectedBatchIds = new ArrayList<>();
        for (int i = 0; i < createExamSubjectDetailsArray.size(); i++) {
            if (createExamSubjectDetailsArray.get(i).isSelected()) {
                selectedBatchIds.add(createExamSubjectDetailsArray.get(i).batchId.toString());
            }
        }
        return selectedBatchIds;
    }

    public class ViewHolder {
        private TextView batchName;
        private CheckBox checked;
    }

}
