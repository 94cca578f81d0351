/*
 * Carries one subject row of the attendance report as six strings, built by
 * AttendanceReportFragment from each element of a student's "subjects" array and read back through
 * getters.
 */
package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One subject's attendance figures for a student in the attendance report.
 */
public class AttendanceReportChildDetails {

    String subjectName;
    /**
     * The counts and the percentage stay as the server's text, unparsed, so any arithmetic on them
     * needs its own parsing.
     */
    String present;
    String absent;
    String leave;
    String total;
    String percent;

    public AttendanceReportChildDetails(String subjectName, String present, String absent, String leave, String total, String percent) {
        this.subjectName = subjectName;
        this.present = present;
        this.absent = absent;
        this.leave = leave;
        this.total = total;
        this.percent = percent;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getPresent() {
        return present;
    }

    public String getAbsent() {
        return absent;
    }

    public String getLeave() {
        return leave;
    }

    public String getTotal() {
        return total;
    }

    public String getPercent() {
        return percent;
    }
}
