/*
 * Feeds CreateExamSubjectDetails items into a spinner, showing each item's class name both in the
 * closed spinner and in its drop-down list. getView and getDropDownView both go through
 * getCustomView, which inflates a fresh create_exam_adapter row on each call rather than reusing
 * the recycled view. Count and items come from the list passed in, the same one given to the
 * ArrayAdapter superclass.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CreateExamClassAdapter extends ArrayAdapter<CreateExamSubjectDetails> {
    ArrayList<CreateExamSubjectDetails> createExamSubjectDetailsArray = new ArrayList<CreateExamSubjectDetails>();
    /**
     * getCustomView overwrites this with the item of the row it last drew, so it does not track
     * the spinner's current choice.
     */
    CreateExamSubjectDetails details = new CreateExamSubjectDetails();
    LayoutInflater inflater;
    Activity activity;
    Resources resources;

    public CreateExamClassAdapter(CreateExam createExam, int textViewResourceId, ArrayList<CreateExamSubjectDetails> objects, Resources resources) {
        super(createExam, textViewResourceId, objects);
        this.activity = createExam;
        this.createExamSubjectDetailsArray = objects;
        inflater = (LayoutInflater) createExam.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return createExamSubjectDetailsArray.size();
    }

    @Override
    public CreateExamSubjectDetails getItem(int position) {
        return createExamSubjectDetailsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {

        return getCustomView(position, cnvtView, prnt);

    }


    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {

        return getCustomView(pos, cnvtView, prnt);

    }

    /**
     * convertView is ignored and a new row is inflated each time, so no view holder is needed;
     * position must be within the list or get throws IndexOutOfBoundsException.
     */
    public View getCustomView(int position, View convertView,
                              ViewGroup parent) {

        View mySpinner = inflater.inflate(R.layout.create_exam_adapter, parent,
                false);
        details = createExamSubjectDetailsArray.get(position);
        TextView main_text = mySpinner
                .findViewById(R.id.create_exam_adapter_className);

        main_text.setText(details.getClassName());
        return mySpinner;
    }
}
