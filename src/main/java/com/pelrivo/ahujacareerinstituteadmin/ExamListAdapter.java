/*
 * Binds a list of ExamListDetails to swipeable list rows and starts the attendance or marks screen
 * for the exam in a tapped row. generateView inflates a row and its SwipeLayout, then fillValues
 * fills that row's text and picks which of the two buttons are enabled from the "true"/"false"
 * result and attendance flags. The exam ID is stored as the tag of the batch-name view, and the
 * click handlers read it back from there. The attendance handler also records the clicked exam in
 * two public fields, so those hold whichever row was tapped last.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;

/**
 * BaseSwipeAdapter calls generateView to create a row view and fillValues to bind a position's
 * data to it, so a reused row goes only through fillValues.
 */
public class ExamListAdapter extends BaseSwipeAdapter {

    LayoutInflater inflater;
    Context context;
    /**
     * Holds only the SwipeLayout of the most recently generated row, because each generateView
     * call overwrites it.
     */
    SwipeLayout swipeLayout;
    ArrayList<ExamListDetails> examListDetailsArray;
    /**
     * Both public fields stay null until an attendance button is tapped, and after that they
     * describe the last exam tapped, not any particular row.
     */
    public String currentExamStatus;
    public String currentExamID;

    /**
     * Keeps a reference to the caller's list rather than a copy, so getCount and getItem follow
     * whatever that list holds.
     */
    public ExamListAdapter(Context context,ArrayList<ExamListDetails> examListDetailsArray){
        this.context = context;
        this.examListDetailsArray = examListDetailsArray;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return examListDetailsArray.size();
    }

    public Object getItem(int position) {
        return examListDetailsArray.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order doesn't
        // change.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position returns the same view id, which the library uses to find the SwipeLayout
        // inside each row's layout.
        return R.id.exam_list_adapter_swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.exam_list_adapter, null);
        swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        // All six callbacks are empty, so swiping opens and closes the row with no extra action.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
        return view;
    }

    @Override
    public void fillValues(final int position, View view) {
        final ExamListDetails details = examListDetailsArray.get(position);
        // A new holder is built on every bind, so all eight views are looked up again each time a
        // row is filled.
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.examName = view.findViewById(R.id.exam_list_adapter_examName);
        viewHolder.examTime = view.findViewById(R.id.exam_list_adapter_examTime);
        viewHolder.examDate = view.findViewById(R.id.exam_list_adapter_examDate);
        viewHolder.batchName = view.findViewById(R.id.exam_list_adapter_batchName);
        viewHolder.examTopic = view.findViewById(R.id.exam_list_adapter_examTopic);
        viewHolder.examSubjectName = view.findViewById(R.id.exam_list_adapter_examSubjectName);
        viewHolder.takeExamAttendance = view.findViewById(R.id.exam_list_adapter_takeAttendance);
        viewHolder.takeExamMarks = view.findViewById(R.id.exam_list_adapter_takeMarks);

        // The capitalised name shown here is what the attendance and marks screens receive,
        // because both handlers read the text back from this view.
        viewHolder.examName.setText(EveryFirstLetterCapital(details.examName));
        viewHolder.examTime.setText(details.examTime);
        viewHolder.examDate.setText(details.examDate);
        viewHolder.batchName.setText(details.examBatchName);
        viewHolder.examSubjectName.setText(details.examSubjectName);

        // The literal text "null" counts as no topic. org.json's getString turns a JSON null into
        // that text, so both it and an empty topic show "-".
        if(!details.examTopic.equals("null") && !details.examTopic.equals("")){
            viewHolder.examTopic.setText(details.examTopic);
        }else {
            viewHolder.examTopic.setText("-");
        }

        // These tags carry the ID and total marks with the row's views. The click handlers read
        // the ID from batchName's tag.
        viewHolder.batchName.setTag(details.examID);
        viewHolder.examName.setTag(details.examTotalMarks);

        // The flags are compared as exact strings. A result of "true" always disables attendance
        // and offers "Edit Marks". Result "false" with attendance "true" enables both buttons. Any
        // other pair, including "True" or empty text, falls to the last branch, where attendance
        // is enabled and marks are disabled.
        if(details.examHasResult.equals("true") && details.examHasAttendance.equals("true")){
            viewHolder.takeExamAttendance.setEnabled(false);
            viewHolder.takeExamMarks.setEnabled(true);
            viewHolder.takeExamMarks.setText("Edit Marks");
        }else if(details.examHasResult.equals("true") && details.examHasAttendance.equals("false")){
            viewHolder.takeExamAttendance.setEnabled(false);
            viewHolder.takeExamMarks.setEnabled(true);
            viewHolder.takeExamMarks.setText("Edit Marks");
        }else if(details.examHasResult.equals("false") && details.examHasAttendance.equals("true")){
            viewHolder.takeExamAttendance.setEnabled(true);
            viewHolder.takeExamAttendance.setText("Edit Attendance");
            viewHolder.takeExamMarks.setEnabled(true);
            viewHolder.takeExamMarks.setText("Take Marks");
        }else {
            // Both buttons' enabled state and the marks button's text are set in every branch, so
            // a recycled row cannot keep them from an earlier exam.
            viewHolder.takeExamAttendance.setText("Take Attendance");
            viewHolder.takeExamAttendance.setEnabled(true);
            viewHolder.takeExamMarks.setText("Take Marks");
            viewHolder.takeExamMarks.setEnabled(false);
        }

        viewHolder.takeExamAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentExamID = String.valueOf(viewHolder.batchName.getTag());
                // The recorded status is the raw attendance flag, "true" or "false", not the
                // button text.
                currentExamStatus = details.examHasAttendance;
                Intent intent = new Intent(context, ExamAttendance.class);
                intent.putExtra("examID",String.valueOf(viewHolder.batchName.getTag()));
                // ExamAttendance receives the flag as text, so it can tell whether attendance is
                // being taken for the first time or edited.
                intent.putExtra("hasExamAttendance",details.examHasAttendance);
                intent.putExtra("ExamName",viewHolder.examName.getText().toString());
                intent.putExtra("Date",details.examDate);

                context.startActivity(intent);
            }
        });
        viewHolder.takeExamMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ExamStudentList.class);
                intent.putExtra("examID",String.valueOf(viewHolder.batchName.getTag()));
                intent.putExtra("examName",viewHolder.examName.getText().toString());
                // The date is sent as the view's CharSequence from getText, unlike the other
                // string extras.
                intent.putExtra("examDate",viewHolder.examDate.getText());
                intent.putExtra("examBatches",details.examBatchName);
                intent.putExtra("examTime",details.examTime);
                intent.putExtra("examStatus",details.examHasResult);
                intent.putExtra("examTopic",details.examTopic);
                // Total and passing marks are empty strings when the server sent null for them.
                // Otherwise they hold the integer as text.
                intent.putExtra("totalMarks",details.examTotalMarks);
                intent.putExtra("passingMarks",details.examPassingMarks);
                intent.putExtra("subjectName",details.examSubjectName);
                // examType is the only int extra. The rest are strings.
                intent.putExtra("examType",details.examType);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Lowercases the whole value, then uppercases the first letter after the start or after any
     * whitespace. Other characters don't reset the flag. For example, "mATHS test-2" gives "Maths
     * Test-2", and "2nd term" gives "2Nd Term", because the digit is skipped and the next letter
     * is the first one found. An empty string comes back empty.
     */
    public String EveryFirstLetterCapital(String value) {
        char[] charArray = value.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < charArray.length; i++) {
            if (!found && Character.isLetter(charArray[i])) {
                charArray[i] = Character.toUpperCase(charArray[i]);
                found = true;
            } else if (Character.isWhitespace(charArray[i])) { // You can add other chars here
                found = false;
            }
        }
        return  String.valueOf(charArray);
    }
}
