/*
 * Supplies an expandable list with one group row per student and one child row per subject of that
 * student. Counts and items are read straight from the constructor's list and from each group's
 * getChildItems, and the ids are plain positions. Group rows show the student name with each word
 * capitalised. Each child row is a small table built in code, with a subject caption above five
 * coloured cells for present, absent, leave, total and percentage.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class AttendanceReportAdapter extends BaseExpandableListAdapter {
    /**
     * The empty list is replaced in the constructor; the caller's list is held by reference, not
     * copied.
     */
    ArrayList<AttendanceReportDetails> attendanceReportDetailsArray = new ArrayList<AttendanceReportDetails>();
    Context context;

    public AttendanceReportAdapter(Context context, ArrayList<AttendanceReportDetails> attendanceReportDetailsArray){
        this.context = context;
        this.attendanceReportDetailsArray = attendanceReportDetailsArray;
    }

    @Override
    public int getGroupCount() {
        return attendanceReportDetailsArray.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return attendanceReportDetailsArray.get(groupPosition).getChildItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return attendanceReportDetailsArray.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return attendanceReportDetailsArray.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the child position, so the same id repeats in every group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AttendanceReportDetails group = (AttendanceReportDetails) getGroup(groupPosition);
        // A recycled row is reused as is, and only the text is reset, so the view is inflated only
        // when none is passed in.
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.attendance_report_studentname,null);
        }
        TextView studentNameList = convertView.findViewById(R.id.attendance_report_studentNameList);
        studentNameList.setText(EveryFirstLetterCapital(group.getStudentName().toString()));
        return convertView;
    }
    /**
     * Lowercases the whole name, then uppercases the first letter found after the start or after
     * whitespace. Other characters do not reset the flag: "  rAHUL kumar" gives "  Rahul Kumar",
     * "o'neil" gives "O'neil", and "2nd year" gives "2Nd Year", because the digit is not a letter
     * and the flag is still false at 'n'.
     */
    public String EveryFirstLetterCapital(String name){
        //function to make every first letter of a word capital
        char[] names = name.toLowerCase().toCharArray();
        boolean foundLetter = false;
        for(int i=0 ; i<names.length ; i++) {
            if(foundLetter==false && Character.isLetter(names[i])){
                names[i] = Character.toUpperCase(names[i]);
                foundLetter = true;
            } else if(Character.isWhitespace(names[i])){
                foundLetter = false;
            }
        }
        return String.valueOf(names);
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AttendanceReportChildDetails subjectDataDetails = (AttendanceReportChildDetails) getChild(groupPosition, childPosition);
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.attendance_report_adapter,null);
        }

        TableLayout tableLayout2 = convertView.findViewById(R.id.attendance_report_tableLayout);
        // A recycled child view still holds the previous subject's table, so it is cleared before
        // a new one is added; without this, tables would stack up on each reuse.
        tableLayout2.removeAllViews();
        // This looks up the same TableLayout as tableLayout2 and is the one the new table is added
        // to.
        TableLayout mainTableLayout = convertView.findViewById(R.id.attendance_report_tableLayout);
        TableLayout tl2 = new TableLayout(context);
        tl2.setBackgroundResource(R.drawable.shapeone);

        TableRow trHead2 = new TableRow(context);
        trHead2.setGravity(Gravity.CENTER);

        TextView subjectLabel = new TextView(context);
        subjectLabel.setTextColor(Color.BLACK);
        subjectLabel.setText(subjectDataDetails.getSubjectName());

        TableRow tableRow2 = new TableRow(context);

        tableRow2.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Width 0 with weight 0.2 for each of the five cells splits the row width equally, one
        // fifth per cell.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);


        TextView present = new TextView(context);
        present.setGravity(Gravity.CENTER);
        TextView absent = new TextView(context);
        absent.setGravity(Gravity.CENTER);
        TextView leave = new TextView(context);
        leave.setGravity(Gravity.CENTER);
        TextView total = new TextView(context);
        total.setGravity(Gravity.CENTER);
        TextView percentage = new TextView(context);
        percentage.setGravity(Gravity.CENTER);


        // Each cell shows a one-letter heading and its value on two lines, for example "P\n12".
        present.setText("P"+"\n"+subjectDataDetails.getPresent());
        present.setBackgroundColor(Color.parseColor("#449D44"));

        absent.setText("A"+"\n"+subjectDataDetails.getAbsent());
        absent.setBackgroundColor(Color.parseColor("#D9534F"));

        leave.setText("L"+"\n"+subjectDataDetails.getLeave());
        leave.setBackgroundColor(Color.parseColor("#F0AD4E"));

        total.setText("T"+"\n"+subjectDataDetails.getTotal());
        total.setBackgroundColor(Color.parseColor("#337AB7"));

        percentage.setText("%"+"\n"+subjectDataDetails.getPercent());
        percentage.setBackgroundColor(Color.parseColor("#5BC0DE"));



        tableRow2.addView(present,lp);
        tableRow2.addView(absent,lp);
        tableRow2.addView(leave,lp);
        tableRow2.addView(total,lp);
        tableRow2.addView(percentage,lp);


        tl2.setPadding(10,10,10,10);
        trHead2.addView(subjectLabel);
        tl2.addView(trHead2);

        tl2.addView(tableRow2);
        mainTableLayout.setPadding(10,10,10,10);
        // The nested table holds the subject caption row first and the five-cell count row second.
        mainTableLayout.addView(tl2);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true for every child allows taps on every subject row.
        return true;
    }
}
