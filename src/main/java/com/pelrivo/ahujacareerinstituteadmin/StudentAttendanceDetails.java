package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One student on an attendance sheet: status "p", "a" or "l", with the notes typed for an absence
 * or leave.
 */
public class StudentAttendanceDetails {

    String studentID;
    String studentName;
    String studentRollNumber;
    String studentAdmissionNo;
    String studentStatus;
    String notes;

    public StudentAttendanceDetails() {
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
