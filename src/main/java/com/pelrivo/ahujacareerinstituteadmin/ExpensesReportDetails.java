/*
 * Holds one expense record for the expenses report. Date and amount are kept as text and shown
 * unchanged. ExpensesReportAdapter calls toString on every string field, so each must be non-null,
 * and it does not read expenseId.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class ExpensesReportDetails {

    public int expenseId;
    public String expenseDate;
    public String categoryName;
    public String description;
    public String amount;
    public String paymentMode;
    public String notes;

    public ExpensesReportDetails(){
        // empty constructor
    }

    public ExpensesReportDetails(int expenseId, String expenseDate, String categoryName, String description, String amount, String paymentMode, String notes) {
        this.expenseId = expenseId;
        this.expenseDate = expenseDate;
        this.categoryName = categoryName;
        this.description = description;
        this.amount = amount;
        this.paymentMode = paymentMode;
        this.notes = notes;
    }
}
