/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * The day's lectures and exams of a faculty member, editing a lecture, lecture attendance, the
 * batch-and-session attendance, the batches and students of a branch, and the attendance report
 * computed from the stored lecture attendance.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import static standin.InstituteServer.DMY;
import static standin.InstituteServer.MDY;
import static standin.InstituteServer.Req;
import static standin.InstituteServer.YMD;
import static standin.InstituteServer.all;
import static standin.InstituteServer.batchStudents;
import static standin.InstituteServer.byId;
import static standin.InstituteServer.dateObject;
import static standin.InstituteServer.facultyName;
import static standin.InstituteServer.jsonArrayParam;
import static standin.InstituteServer.status;

final class ScheduleApi {

    private static final DateTimeFormatter SPINNER_TIME = InstituteServer.format("hh:mm a");

    static void register(InstituteServer server) {
        server.route("schedules", "ALL", ScheduleApi::schedules);
        // The lecture edit dialog fills its faculty list from this path too.
        server.route("facultylistsms", "ALL", ScheduleApi::facultylistsms);
        server.route("editschedules", "ALL", ScheduleApi::editschedules);
        server.route("studentsforattendances", "ALL", ScheduleApi::studentsforattendances);
        server.route("takeattendances", "ALL", ScheduleApi::takeattendances);
        server.route("saveattendance", "ALL", ScheduleApi::saveattendance);
        server.route("attendancereports", "ALL", ScheduleApi::attendancereports);
        server.route("batchlist", "STUDENT", ScheduleApi::batchlist);
        server.route("studentdetail", "STUDENT", ScheduleApi::studentdetail);
    }

    /**
     * The lectures of the branch on the date (all of them for an admin, else the faculty member's
     * own) and the branch's exams on that date.
     */
    static Object schedules(Req req) throws Exception {
        String date = LocalDate.parse(req.param("date"), MDY).format(YMD);
        int facultyId = req.intParam("facultyId");
        int branchId = req.intParam("branchId");
        boolean admin = false;
        for (JSONObject user : all(req, "users")) {
            if (user.getInt("facultyId") == facultyId && user.getString("role").equals("ROLE_ADMIN")) {
                admin = true;
            }
        }
        List<JSONObject> lectures = new ArrayList<>();
        for (JSONObject lecture : all(req, "lectures")) {
            JSONObject batch = byId(req, "batches", lecture.getInt("batchId"));
            if (batch.getInt("branchId") == branchId && lecture.getString("date").equals(date)
                    && (admin || lecture.optInt("facultyId", -1) == facultyId)) {
                lectures.add(lecture);
            }
        }
        lectures.sort(Comparator.comparing(l -> l.optString("startTime")));
        JSONArray schedule = new JSONArray();
        for (JSONObject lecture : lectures) {
            JSONObject faculty = lecture.isNull("facultyId") ? null : byId(req, "faculty", lecture.getInt("facultyId"));
            schedule.put(new JSONObject()
                    .put("id", lecture.getInt("id"))
                    .put("subjectName", byId(req, "subjects", lecture.getInt("subjectId")).getString("name"))
                    .put("isCancel", lecture.getBoolean("cancelled"))
                    .put("hasAttendance", String.valueOf(!lecture.isNull("attendance")))
                    .put("batchname", byId(req, "batches", lecture.getInt("batchId")).getString("name"))
                    .put("scheduleTopic", lecture.optString("topic", ""))
                    .put("startTime", dateObject(date, lecture.getString("startTime")))
                    .put("endTime", dateObject(date, lecture.getString("endTime")))
                    .put("facultyId", faculty == null ? JSONObject.NULL : faculty.getInt("id"))
                    .put("facultyName", faculty == null ? "schedule" : facultyName(faculty)));
        }
        JSONArray exams = new JSONArray();
        for (JSONObject exam : ExamApi.branchExams(req, branchId, date, date)) {
            exams.put(new JSONObject()
                    .put("id", exam.getInt("id"))
                    .put("name", exam.getString("name"))
                    .put("hasResult", String.valueOf(!exam.isNull("results")))
                    .put("subjectName", byId(req, "subjects", exam.getInt("subjectId")).getString("name"))
                    .put("examTopic", exam.getString("topic"))
                    .put("passingMarks", exam.optInt("passingMarks", 0))
                    .put("hasAttendance", String.valueOf(!exam.isNull("attendance")))
                    .put("totalMarks", exam.optInt("totalMarks", 0))
                    .put("batchName", ExamApi.batchNames(req, exam))
                    .put("examType", exam.getInt("examType"))
                    .put("startTime", dateObject(exam.getString("date"), exam.getString("startTime")))
                    .put("endTime", dateObject(exam.getString("date"), exam.getString("endTime"))));
        }
        return new JSONObject().put("schedule", schedule).put("exam", exams);
    }

    static Object facultylistsms(Req req) throws Exception {
        JSONArray faculty = new JSONArray();
        for (JSONObject member : all(req, "faculty")) {
            faculty.put(new JSONObject()
                    .put("id", String.valueOf(member.getInt("id")))
                    .put("firstName", member.getString("firstName"))
                    .put("lastName", member.getString("lastName"))
                    .put("email", member.get("email"))
                    .put("phoneNumber", member.get("phoneNumber")));
        }
        return faculty;
    }

    /** Moves a lecture: faculty ("null" keeps it), date dd-MM-yyyy, times "02:30 pm", topic. */
    static Object editschedules(Req req) throws Exception {
        JSONObject lecture = byId(req, "lectures", req.intParam("id"));
        if (lecture == null) {
            return status("false", "Lecture not found");
        }
        LocalDate date;
        LocalTime start;
        LocalTime end;
        try {
            date = LocalDate.parse(req.param("createAt"), DMY);
            start = LocalTime.parse(req.param("startTime"), SPINNER_TIME);
            end = LocalTime.parse(req.param("endTime"), SPINNER_TIME);
        } catch (DateTimeParseException | NullPointerException e) {
            return status("false", "Please select a valid date, start time and end time");
        }
        if (!end.isAfter(start)) {
            return status("false", "End time must be after start time");
        }
        int facultyId = req.intParam("faculty");
        if (facultyId != -1) {
            if (byId(req, "faculty", facultyId) == null) {
                return status("false", "Faculty not found");
            }
            lecture.put("facultyId", facultyId);
        }
        lecture.put("date", date.format(YMD));
        lecture.put("startTime", start.format(InstituteServer.HM));
        lecture.put("endTime", end.format(InstituteServer.HM));
        lecture.put("topic", req.param("scheduleTopic") == null ? "" : req.param("scheduleTopic"));
        return status("true", "Schedule updated successfully");
    }

    /** The students of the lecture's batch, with their saved status and notes if any. */
    static Object studentsforattendances(Req req) throws Exception {
        JSONObject lecture = byId(req, "lectures", req.intParam("scheduleId"));
        JSONArray students = new JSONArray();
        if (lecture != null) {
            for (JSONObject student : batchStudents(req, lecture.getInt("batchId"))) {
                JSONObject saved = savedEntry(lecture.optJSONObject("attendance"), student.getInt("id"));
                students.put(studentEntry(student)
                        .put("status", saved == null ? "p" : saved.getString("status"))
                        .put("notes", saved == null ? "" : saved.optString("notes", "")));
            }
        }
        return new JSONObject().put("students", students);
    }

    static Object takeattendances(Req req) throws Exception {
        JSONObject lecture = byId(req, "lectures", req.intParam("scheduleId"));
        if (lecture == null) {
            return status("false", "Lecture not found");
        }
        if (lecture.getBoolean("cancelled")) {
            return status("false", "This lecture is cancelled");
        }
        JSONArray sent = jsonArrayParam(req, "studentDetails");
        if (sent.length() == 0) {
            return status("false", "No students to save");
        }
        JSONArray students = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            students.put(new JSONObject()
                    .put("id", entry.getInt("id"))
                    .put("status", entry.getString("status"))
                    .put("notes", entry.optString("notes", "")));
        }
        lecture.put("attendance", new JSONObject().put("category", req.param("category")).put("students", students));
        return status("true", "Attendance saved successfully");
    }

    /** One record per batch, date and session; a new save replaces the old one. */
    static Object saveattendance(Req req) throws Exception {
        int batchId = req.intParam("batchId");
        String date;
        try {
            date = LocalDate.parse(req.param("attendanceDate"), MDY).format(YMD);
        } catch (DateTimeParseException | NullPointerException e) {
            return status("false", "Invalid attendance date");
        }
        JSONArray students = jsonArrayParam(req, "studentDetails");
        if (byId(req, "batches", batchId) == null || students.length() == 0) {
            return status("false", "No students to save");
        }
        String session = req.param("session");
        JSONArray records = req.data.getJSONArray("batchAttendance");
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject record = records.getJSONObject(i);
            if (record.getInt("batchId") == batchId && record.getString("date").equals(date)
                    && record.getString("session").equals(session)) {
                records.remove(i);
            }
        }
        records.put(new JSONObject()
                .put("batchId", batchId)
                .put("branchId", req.intParam("branchId"))
                .put("userId", req.intParam("userId"))
                .put("date", date)
                .put("session", session)
                .put("category", req.param("category"))
                .put("students", students));
        return status("true", "Attendance saved");
    }

    static Object batchlist(Req req) throws Exception {
        JSONArray batches = new JSONArray();
        for (JSONObject batch : InstituteServer.branchBatches(req, req.intParam("branchId"))) {
            batches.put(new JSONObject().put("id", batch.getInt("id")).put("name", batch.getString("name")));
        }
        return new JSONObject().put("batchListEntity", batches);
    }

    /** The batch's students keyed by id, each with its guardians keyed by id (objects, never arrays). */
    static Object studentdetail(Req req) throws Exception {
        JSONObject students = new JSONObject();
        for (JSONObject student : batchStudents(req, req.intParam("batchId"))) {
            JSONObject guardians = new JSONObject();
            JSONArray list = student.getJSONArray("guardians");
            for (int i = 0; i < list.length(); i++) {
                JSONObject guardian = list.getJSONObject(i);
                guardians.put(String.valueOf(guardian.getInt("id")), new JSONObject()
                        .put("guardianId", String.valueOf(guardian.getInt("id")))
                        .put("guardianFirstName", guardian.get("firstName"))
                        .put("guardinLastName", guardian.get("lastName"))
                        .put("mobileNumber", guardian.get("mobileNumber"))
                        .put("reletion", guardian.getString("relation")));
            }
            students.put(String.valueOf(student.getInt("id")), new JSONObject()
                    .put("studentId", String.valueOf(student.getInt("id")))
                    .put("rollNumber", student.getString("rollNumber"))
                    .put("admissionNo", student.getString("admissionNo"))
                    .put("firstName", student.getString("firstName"))
                    .put("middleName", student.getString("middleName"))
                    .put("lastName", student.getString("lastName"))
                    .put("phoneNumber", student.get("phoneNumber"))
                    .put("guardianDetails", guardians));
        }
        return students;
    }

    /**
     * Per student of the batch and per subject of the batch's lectures: present, absent and leave
     * counts over the lectures whose attendance was taken; the batch's session attendance counts
     * under "Session 1" and "Session 2" the same way.
     */
    static Object attendancereports(Req req) throws Exception {
        int batchId = req.intParam("batchId");
        TreeMap<String, List<JSONObject>> subjects = new TreeMap<>();
        for (JSONObject lecture : all(req, "lectures")) {
            if (lecture.getInt("batchId") == batchId) {
                String name = byId(req, "subjects", lecture.getInt("subjectId")).getString("name");
                if (!subjects.containsKey(name)) {
                    subjects.put(name, new ArrayList<JSONObject>());
                }
                if (!lecture.isNull("attendance")) {
                    subjects.get(name).add(lecture.getJSONObject("attendance"));
                }
            }
        }
        for (JSONObject record : all(req, "batchAttendance")) {
            if (record.getInt("batchId") == batchId) {
                String name = "Session " + record.getString("session");
                if (!subjects.containsKey(name)) {
                    subjects.put(name, new ArrayList<JSONObject>());
                }
                subjects.get(name).add(record);
            }
        }
        JSONArray students = new JSONArray();
        for (JSONObject student : batchStudents(req, batchId)) {
            JSONArray rows = new JSONArray();
            for (String subject : subjects.keySet()) {
                int present = 0;
                int absent = 0;
                int leave = 0;
                for (JSONObject record : subjects.get(subject)) {
                    JSONObject saved = savedEntry(record, student.getInt("id"));
                    String mark = saved == null ? "" : saved.getString("status");
                    if (mark.equals("p")) {
                        present++;
                    } else if (mark.equals("a")) {
                        absent++;
                    } else if (mark.equals("l")) {
                        leave++;
                    }
                }
                int total = subjects.get(subject).size();
                rows.put(new JSONObject()
                        .put("subjectName", subject)
                        .put("present", present)
                        .put("absent", absent)
                        .put("leave", leave)
                        .put("total", total)
                        .put("percent", total == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", present * 100.0 / total)));
            }
            students.put(new JSONObject()
                    .put("studentId", student.getInt("id"))
                    .put("studentName", (student.getString("firstName") + " " + student.getString("middleName")
                            + " " + student.getString("lastName")).replace("  ", " "))
                    .put("subjects", rows));
        }
        return new JSONObject().put("status", true).put("students", students);
    }

    /** id, names, roll and admission numbers, as the attendance screens read them. */
    static JSONObject studentEntry(JSONObject student) throws Exception {
        return new JSONObject()
                .put("id", student.getInt("id"))
                .put("firstName", student.getString("firstName"))
                .put("middleName", student.getString("middleName"))
                .put("lastName", student.getString("lastName"))
                .put("rollNumber", student.getString("rollNumber"))
                .put("admissionNo", student.getString("admissionNo"));
    }

    /** The entry of a student in a saved {"students":[{"id",...}]} record, or null. */
    static JSONObject savedEntry(JSONObject record, int studentId) throws Exception {
        if (record == null) {
            return null;
        }
        for (JSONObject entry : InstituteServer.list(record.getJSONArray("students"))) {
            if (entry.getInt("id") == studentId) {
                return entry;
            }
        }
        return null;
    }
}
