/*
 * Holds one exam row as the list fragment parses it from the server and the adapter displays it.
 * Result and attendance flags are kept as "true"/"false" strings. Marks are kept as text, empty
 * when the server had null.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class ExamListDetails {
    String examID;
    String examName;
    String examDate;
    String examTime;
    String examHasResult;
    String examHasAttendance;
    String examTotalMarks;
    String examBatchName;
    String examPassingMarks;
    String examTopic;
    String examSubjectName;
    int examType;

    /**
     * The fragment uses this constructor and then writes the package-private fields directly, one
     * by one.
     */
    public ExamListDetails(){

    }

    public ExamListDetails(String examID, String examName, String examDate, String examTime, String examHasResult,
                           String examHasAttendance, String examTotalMarks, String examBatchName,
                           String examPassingMarks, String examTopic,String examSubjectName, int examType){
        this.examID = examID;
        this.examName = examName;
        this.examDate = examDate;
        this.examTime = examTime;
        this.examHasResult = examHasResult;
        this.examHasAttendance = examHasAttendance;
        this.examTotalMarks = examTotalMarks;
        this.examBatchName = examBatchName;
        this.examPassingMarks = examPassingMarks;
        this.examTopic = examTopic;
        this.examSubjectName = examSubjectName;
        this.examType = examType;
    }
}
