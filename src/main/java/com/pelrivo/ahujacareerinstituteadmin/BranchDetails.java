package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One branch from api/branchlists, shown as a card by BranchSelectionAdapter. branchId and
 * branchAttendanceType hold whole-number text.
 */
public class BranchDetails {

    String branchId;
    String branchUrl;
    String branchName;
    String branchNumber;
    String branchAttendanceType;
    String branchCurrentYearId;
    String branchCurrentYear;

    public BranchDetails() {
    }
}
