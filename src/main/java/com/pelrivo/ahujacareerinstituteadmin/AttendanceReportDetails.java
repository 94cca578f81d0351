package com.pelrivo.ahujacareerinstituteadmin;

import java.util.ArrayList;

/**
 * One student of the attendance report, with a row of figures per subject.
 */
public class AttendanceReportDetails {

    String studentName;
    ArrayList<AttendanceReportChildDetails> childItems;

    public AttendanceReportDetails(String studentName, ArrayList<AttendanceReportChildDetails> childItems) {
        this.studentName = studentName;
        this.childItems = childItems;
    }

    public String getStudentName() {
        return studentName;
    }

    public ArrayList<AttendanceReportChildDetails> getChildItems() {
        return childItems;
    }
}
