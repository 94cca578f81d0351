/*
 * Holds one student's row data for StudentReportAdapter: name, phone number, batch name and three
 * parallel guardian lists, where index k in each describes the same guardian.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import java.util.ArrayList;

public class StudentReportDetails {
    String batchName;
    String studentName;
    String studentNumber;

    ArrayList<String> guardianName;
    ArrayList<String> guardianNumber;
    ArrayList<String> guardianRole;

    public StudentReportDetails() {
    }

    /**
     * Takes the name, number and batch in that order; the fragment instead uses the empty
     * constructor and assigns the fields directly, leaving batchName null.
     */
    public StudentReportDetails(String studentName,String studentNumber,String batchName,ArrayList<String> guardianName,ArrayList<String> guardianNumber,ArrayList<String> guardianRole)
    {
        this.studentName=studentName;
        this.studentNumber=studentNumber;
        this.batchName=batchName;
        this.guardianName=guardianName;
        this.guardianNumber=guardianNumber;
        this.guardianRole=guardianRole;
    }
}
