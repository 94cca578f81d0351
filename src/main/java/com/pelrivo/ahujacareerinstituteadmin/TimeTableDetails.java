/*
 * Holds either a batch, whose lectures are grouped in lectureDetails by batch name, or one
 * lecture.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeTableDetails {

    public String batchName, facultyName, startTime, endTime, roomNo, subjectName;

    public int timeTableId;

    public HashMap<String, ArrayList<TimeTableDetails>> lectureDetails;
    public String lectures;
}
