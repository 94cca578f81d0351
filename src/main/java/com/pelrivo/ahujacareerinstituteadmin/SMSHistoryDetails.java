package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One sent SMS from api/sms/historys. errorMessage is "Success" for a delivered message.
 */
public class SMSHistoryDetails {

    String studentName;
    String mobileNumber;
    String message;
    String errorMessage;
    String messageDate;

    public SMSHistoryDetails() {
    }

    public String getStudentName() {
        return studentName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
