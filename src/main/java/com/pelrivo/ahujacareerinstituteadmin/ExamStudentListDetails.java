/*
 * Holds one student's exam entry for the marks list, in public fields that ExamStudentListAdapter
 * reads and overwrites in place. isAbsent is text and means present only when it is exactly
 * "false", and examType 1, 2 or 3 chooses how the mark is checked.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class ExamStudentListDetails {

    public String studentId;
    public String studentName;
    public String studentMarks;
    public String studentFeedback;
    public String isAbsent;
    public String studentRollNumber;
    public String studentAdmissionNo;
    public int examType;

    public ExamStudentListDetails(){
        // empty constructor
    }

    public ExamStudentListDetails(String studentId, String studentName, String studentMarks, String studentFeedback, String isAbsent, String studentRollNumber, String studentAdmissionNo ,int examType) {
        this.studentId = studentId;
        this.studentName = studentName;
        this.studentMarks = studentMarks;
        this.studentFeedback = studentFeedback;
        this.isAbsent = isAbsent;
        this.studentRollNumber = studentRollNumber;
        this.studentAdmissionNo = studentAdmissionNo;
        this.examType=examType;
    }
}
