package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One faculty member on the SMS screen, with a flag for whether it is chosen as a recipient.
 */
public class SendSMSFacultyDetails {

    boolean isSelected;
    String facultyId;
    String facultyName;
    String email;
    String phoneNumber;

    public SendSMSFacultyDetails() {
    }

    public String getFacultyName() {
        return facultyName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
