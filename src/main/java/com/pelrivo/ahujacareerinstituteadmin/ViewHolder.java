/*
 * Holds widget references in package-private fields that code in this package assigns and reads
 * directly: text views, buttons, an edit text, images, a radio button and plain views. Nothing is
 * set here, so any field a caller does not assign stays null.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class ViewHolder {
    TextView branchName, branchNumber, examName, examDate, examTopic, examTime, examSubjectName, batchName, studentName, studentRollNumber, attachmentSrNo, attachmentFileName, itemName, expenseAmount, expenseDate, facultyName, academicYearName, scheduleTopic, scheduleTime, scheduleBatchName, scheduleSubjectName, categoryName, cancelStatus;
    Button branchLogin, takeAttendance, takeExamMarks, takeExamAttendance, sessionOne, sessionTwo, present, absent, leave,editSchedule;
    EditText notes;
    ImageView branchImage,examImage, icons, attachmentDelete;
    RadioButton academicYearStatus;
    View viewAbsent, viewLeave, scheduleStatus;
}
