/*
 * Holds one student's fee data for FeesReportAdapter: id and name for the pay screen, gender for
 * the row icon, and whole-number fee, discount, paid and remaining amounts with the due date for
 * the popup.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class FeesReportDetails {

    public String studentId;
    public String studentName;
    public String dueDate;
    public String gender;
    public int fees;
    public int discount;
    public int paid;
    public int remaining;

    public FeesReportDetails(String studentId, String studentName, String dueDate,String gender, int fees, int discount, int paid, int remaining) {
        this.studentId = studentId;
        this.studentName = studentName;
        this.dueDate = dueDate;
        this.gender = gender;
        this.fees = fees;
        this.discount = discount;
        this.paid = paid;
        this.remaining = remaining;
    }

    /**
     * Leaves every field at its default, so the strings are null until they are assigned.
     */
    public FeesReportDetails(){
        super();
    }
}
