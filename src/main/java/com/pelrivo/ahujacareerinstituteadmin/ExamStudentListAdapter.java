/*
 * Binds a list of students' exam records to editable rows and gathers the edited results back as
 * JSON. Each row shows a roll or admission number and a capitalised name. Present students get
 * mark and feedback fields. Absent students have those fields hidden, and their record is set to
 * mark "0" and empty feedback. Watchers attached during binding write typed text straight into the
 * row's ExamStudentListDetails object, so the list passed to the constructor is edited in place.
 * getStudentsMark then serialises that same list.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamStudentListAdapter extends RecyclerView.Adapter<ExamStudentListAdapter.ViewHolder> {

    ArrayList<ExamStudentListDetails> examStudentListDetailsArray;
    Context context;
    /**
     * Kept as text and parsed on each check. It is the upper bound for typed marks, and for exam
     * type 2 its negative is the lower bound. It must parse as a float when a type 2 row binds,
     * because that parse is outside any try.
     */
    String totalMarks;
    LayoutInflater inflater;




    public ExamStudentListAdapter(Context context,String totalMarks, ArrayList<ExamStudentListDetails> examStudentListDetailsArray) {
        this.context=context;
        this.totalMarks=totalMarks;
        this.examStudentListDetailsArray=examStudentListDetailsArray;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return examStudentListDetailsArray.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.exam_student_list_adapter, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Watchers are added on every bind and never removed. Keeping this holder out of recycling
        // stops it being rebound to another position, where its older watchers would keep writing
        // into the previous student's record.
        holder.setIsRecyclable(false);
        final  ExamStudentListDetails examStudentListDetail = examStudentListDetailsArray.get(position);

        // When the roll number is empty, the admission number is shown instead; roll "" with
        // admission "A12" gives "# A12".
        if(examStudentListDetail.studentRollNumber.equals(JSONObject.NULL) || examStudentListDetail.studentRollNumber.equals("") )
            holder.studentRollNumber.setText("# " + examStudentListDetail.studentAdmissionNo);
        else
            holder.studentRollNumber.setText("# " + examStudentListDetail.studentRollNumber);


        holder.studentName.setText(EveryFirstLetterCapital(examStudentListDetail.studentName));

        final int examType= examStudentListDetail.examType;

        holder.studentMarks.setTag(position);
        holder.studentFeedback.setTag(position);

        // The checkbox only mirrors isAbsent and is disabled, so attendance can't be changed from
        // this list. Any value other than exactly "false" is treated as absent.
        holder.isAbsentCB.setEnabled(false);
        if(examStudentListDetail.isAbsent.equals("false")) {
            holder.isAbsentCB.setChecked(false);
            holder.studentMarks.setVisibility(View.VISIBLE);
            holder.studentFeedback.setVisibility(View.VISIBLE);

            holder.studentFeedback.setText(examStudentListDetail.studentFeedback);
            holder.studentMarks.setText(examStudentListDetail.studentMarks);
            holder.attendanceStatus.setImageResource(R.mipmap.ic_present_selected);
            holder.markAndFeedView.setVisibility(View.VISIBLE);
        }else{
            holder.isAbsentCB.setChecked(true);
            // The fields are cleared before this call attaches its marks watcher, so this clear
            // does not overwrite the "0" stored just below.
            holder.studentFeedback.setText("");
            holder.studentMarks.setText("");
            examStudentListDetail.studentMarks = "0";
            examStudentListDetail.studentFeedback = "";
            holder.studentMarks.setVisibility(View.GONE);
            holder.studentFeedback.setVisibility(View.GONE);
            holder.markAndFeedView.setVisibility(View.GONE);
            holder.studentMarks.setEnabled(false);
            holder.studentFeedback.setEnabled(false);
            holder.attendanceStatus.setImageResource(R.mipmap.ic_absent_selected);
        }

        // Type 1 takes unsigned numbers from 0 up. Type 2 allows a sign and goes down to minus the
        // total, so totalMarks "50" accepts -50 to 50. Type 3 takes a one-character grade. For any
        // other type, the watcher below matches no branch and stores nothing.
        float minMarks=0;
        if(examType==1) {
            holder.studentMarks.setInputType(InputType.TYPE_CLASS_NUMBER);
            minMarks=0;
        }
        else if(examType==2) {
            minMarks=-(Float.parseFloat(totalMarks));
            holder.studentMarks.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        else if(examType==3){
            holder.studentMarks.setHint("Grade");
        }

        // Copied to a final local so the anonymous watcher can capture it.
        final float finalMinMarks = minMarks;
        holder.studentMarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any value above the total clears the field. Clearing re-enters this watcher with
                // empty text, which then stores "" as the mark; s still holds the rejected text, so
                // the mark is read back from the field. Text that does not parse, such as a lone
                // "-", is kept as typed.
                if(examType==1) {
                    if (s.length() != 0) {
                        try {
                            if (Float.parseFloat(s.toString()) > Float.parseFloat(totalMarks)) {
                                holder.studentMarks.setText("");
                                Toast.makeText(context, "Doesn't allow to greater then " + totalMarks, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    AddMarks(holder.studentMarks.getText());
                }
                else if(examType ==2) {
                    if (s.length() != 0) {
                        try {
                            float typedMarks = Float.parseFloat(s.toString());

                            // With total "50", typing "60" clears the field, "-60" is cleared by
                            // the next branch, and "-20" is kept and stored as "-20".
                            if ((typedMarks > Float.parseFloat(totalMarks))) {
                                holder.studentMarks.setText("");
                                Toast.makeText(context, "Doesn't allow to greater then " + totalMarks, Toast.LENGTH_SHORT).show();
                            }else if(typedMarks<finalMinMarks){
                                holder.studentMarks.setText("");
                                Toast.makeText(context, "Doesn't allow to greater then " + finalMinMarks, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    AddMarks(holder.studentMarks.getText());
                }
                else if(examType==3){
                    // Once any grade text exists, the field is limited to one character, and that
                    // filter stays after the text is cleared again.
                    if (s.length()!=0) {
                        try {
                            holder.studentMarks.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(1)
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AddMarks(s);
                }
            }

            // Overwrites the record's mark with the given text, which getStudentsMark later sends
            // as it is.
            void AddMarks(Editable s) {
                examStudentListDetail.studentMarks = s.toString();
            }
        });


        // Feedback reaches the record only through watchers attached here, so text set during
        // binding is not written back. Each focus change, gained or lost, attaches another watcher
        // that stores the whole text after every edit.
        holder.studentFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                holder.studentFeedback.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        AddFeedbacks(s);

                    }

                    void AddFeedbacks(Editable s) {
                        examStudentListDetail.studentFeedback = s.toString();
                    }
                });
            }
        });

    }

    /**
     * Lowercases the whole string, then uppercases the first letter at the start and after any
     * whitespace, so "rAHUL kUMAR" becomes "Rahul Kumar". Punctuation does not start a word, so
     * "anne-marie" becomes "Anne-marie". A null name throws NullPointerException.
     */
    public String EveryFirstLetterCapital(String word){
        char[] array = word.toLowerCase().toCharArray();
        boolean foundLetter = false;
        for(int i = 0; i < array.length; i++) {

            // if the array contains a character
            if (foundLetter == false && Character.isLetter(array[i])) {

                // capitalize that character if it is the first character of the word
                array[i] = Character.toUpperCase(array[i]);
                foundLetter = true;

            }else if (Character.isWhitespace(array[i])) {

                // if the encountered character is white space then there are possible chances of another word. so we set foundLetter to false.
                foundLetter = false;
            }
        }
        return String.valueOf(array);
    }

    /**
     * Looks up the row's views once, when the row is inflated, so binding can reach them directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView studentName;
        private TextView studentRollNumber;
        private EditText studentFeedback;
        private EditText studentMarks;
        private CheckBox isAbsentCB;
        private ImageView attendanceStatus;
        private CardView markAndFeedView;

        public ViewHolder(View itemView) {
            super(itemView);
            studentName=itemView.findViewById(R.id.exam_student_list_adapter_studentName);
            studentRollNumber=itemView.findViewById(R.id.exam_student_list_adapter_studentRollNumber);
            studentFeedback=itemView.findViewById(R.id.exam_student_list_adapter_feedback);
            studentMarks=itemView.findViewById(R.id.exam_student_list_adapter_marks);
            isAbsentCB=itemView.findViewById(R.id.exam_student_list_adapter_checkBox);
            attendanceStatus = itemView.findViewById(R.id.exam_student_list_attendance_status);
            markAndFeedView = itemView.findViewById(R.id.exam_student_list_adapter_marks_details);

        }
    }

    /**
     * Builds one JSON object per student, in list order, with keys stuId, feedback, rollNumber,
     * mark and isAbsent, and returns the array as a string. An empty mark is replaced by "0" both
     * in the output and in the record itself, so a later call sees "0". A JSONException on one
     * student drops only that entry, and an empty list gives "[]".
     */
    public String getStudentsMark() {

        JSONArray studentJsonArray = new JSONArray();
        JSONObject jsonObject;

        for (int i = 0; i < examStudentListDetailsArray.size(); i++) {
            ExamStudentListDetails updatedStudentDetails = examStudentListDetailsArray.get(i);

            jsonObject = new JSONObject();
            try {
                if(updatedStudentDetails.studentMarks.equals(""))
                    updatedStudentDetails.studentMarks = "0";
                jsonObject.put("stuId", updatedStudentDetails.studentId);
                jsonObject.put("feedback", updatedStudentDetails.studentFeedback);
                jsonObject.put("rollNumber", updatedStudentDetails.studentRollNumber);
                jsonObject.put("mark", updatedStudentDetails.studentMarks);
                jsonObject.put("isAbsent",updatedStudentDetails.isAbsent);

                studentJsonArray.put(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return studentJsonArray.toString();
    }

}
