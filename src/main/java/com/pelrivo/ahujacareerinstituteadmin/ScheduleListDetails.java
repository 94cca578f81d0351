/*
 * Holds one scheduled lecture's values for ScheduleListAdapter: display text, attendance state,
 * start and end times, date, faculty id and name, and topic.
 */
package com.pelrivo.ahujacareerinstituteadmin;

public class ScheduleListDetails {
    /**
     * Every field is a package-private String, ids included; the no-argument constructor leaves
     * each one null.
     */
    String lectureName, scheduleId, hasAttendance, time, batchName, startTime, endTime, scheduleDate, facultyId, facultyName, scheduleTopic;

    public ScheduleListDetails() {
    }

    public ScheduleListDetails(String lectureName, String scheduleId, String hasAttendance, String time, String batchName, String startTime, String endTime, String scheduleDate, String facultyId, String facultyName, String scheduleTopic) {
        this.lectureName = lectureName;
        this.scheduleId = scheduleId;
        this.hasAttendance = hasAttendance;
        this.time = time;
        this.batchName = batchName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scheduleDate = scheduleDate;
        this.facultyId = facultyId;
        this.facultyName = facultyName;
        this.scheduleTopic = scheduleTopic;
    }
}
