package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One student on the notes screen, with a flag for whether the notes go to it. studentId holds
 * whole-number text.
 */
public class SendNotesDetails {

    boolean isSelected;
    String studentName;
    String studentId;

    public SendNotesDetails() {
    }

    public String getStudentName() {
        return studentName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
