/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * Exams: the list of a branch over a period, classes with their subjects, the batches of a
 * subject, creating an exam, and taking exam attendance and marks.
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

import static standin.InstituteServer.DMY;
import static standin.InstituteServer.MDY;
import static standin.InstituteServer.Req;
import static standin.InstituteServer.YMD;
import static standin.InstituteServer.all;
import static standin.InstituteServer.batchStudents;
import static standin.InstituteServer.byId;
import static standin.InstituteServer.dateObject;
import static standin.InstituteServer.jsonArrayParam;
import static standin.InstituteServer.nextId;
import static standin.InstituteServer.status;

final class ExamApi {

    private static final DateTimeFormatter SPINNER_TIME = InstituteServer.format("hh:mm a");

    static void register(InstituteServer server) {
        server.route("examlists", "ALL", ExamApi::examlists);
        server.route("getsubjectlists", "ALL", ExamApi::getsubjectlists);
        server.route("getbatchbysubjects", "ALL", ExamApi::getbatchbysubjects);
        server.route("createexams", "ALL", ExamApi::createexams);
        server.route("studentlistforexamattendances", "ALL", ExamApi::studentlistforexamattendances);
        server.route("saveattendanceforexams", "ALL", ExamApi::saveattendanceforexams);
        server.route("studentlistforexams", "ALL", ExamApi::studentlistforexams);
        server.route("saveresulteforexams", "ALL", ExamApi::saveresulteforexams);
    }

    /** The branch's exams from one yyyy-MM-dd date to another, by date and start time. */
    static List<JSONObject> branchExams(Req req, int branchId, String from, String to) throws Exception {
        List<JSONObject> exams = new ArrayList<>();
        for (JSONObject exam : all(req, "exams")) {
            String date = exam.getString("date");
            if (exam.getInt("branchId") == branchId && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                exams.add(exam);
            }
        }
        exams.sort(Comparator.comparing(e -> e.optString("date") + e.optString("startTime")));
        return exams;
    }

    /** The exam's batch names, joined with ", ". */
    static String batchNames(Req req, JSONObject exam) throws Exception {
        StringBuilder names = new StringBuilder();
        JSONArray batchIds = exam.getJSONArray("batchIds");
        for (int i = 0; i < batchIds.length(); i++) {
            names.append(i == 0 ? "" : ", ").append(byId(req, "batches", batchIds.getInt(i)).getString("name"));
        }
        return names.toString();
    }

    /** The students of all the exam's batches, by roll number. */
    private static List<JSONObject> examStudents(Req req, JSONObject exam) throws Exception {
        List<JSONObject> students = new ArrayList<>();
        JSONArray batchIds = exam.getJSONArray("batchIds");
        for (int i = 0; i < batchIds.length(); i++) {
            students.addAll(batchStudents(req, batchIds.getInt(i)));
        }
        students.sort(Comparator.comparingInt(s -> Integer.parseInt(s.optString("rollNumber", "0"))));
        return students;
    }

    static Object examlists(Req req) throws Exception {
        String from = LocalDate.parse(req.param("startDate"), MDY).format(YMD);
        String to = LocalDate.parse(req.param("endDate"), MDY).format(YMD);
        JSONArray list = new JSONArray();
        for (JSONObject exam : branchExams(req, req.intParam("branchId"), from, to)) {
            list.put(new JSONObject()
                    .put("id", exam.getInt("id"))
                    .put("name", exam.getString("name"))
                    .put("examTopic", exam.get("topic"))
                    .put("subjectName", byId(req, "subjects", exam.getInt("subjectId")).getString("name"))
                    .put("hasAttendance", String.valueOf(!exam.isNull("attendance")))
                    .put("hasResult", String.valueOf(!exam.isNull("results")))
                    .put("totalMarks", exam.get("totalMarks"))
                    .put("passingMarks", exam.get("passingMarks"))
                    .put("batches", batchNames(req, exam))
                    .put("examType", exam.getInt("examType"))
                    .put("startTime", dateObject(exam.getString("date"), exam.getString("startTime")))
                    .put("endTime", dateObject(exam.getString("date"), exam.getString("endTime"))));
        }
        return new JSONObject().put("exam", list);
    }

    /** {"subject":{"<classId>":{classId,className,subjectList:{"<subjectId>":{...}}}}}, all objects. */
    static Object getsubjectlists(Req req) throws Exception {
        JSONObject classes = new JSONObject();
        for (JSONObject schoolClass : all(req, "classes")) {
            JSONObject subjects = new JSONObject();
            for (JSONObject subject : all(req, "subjects")) {
                if (subject.getInt("classId") == schoolClass.getInt("id")) {
                    subjects.put(String.valueOf(subject.getInt("id")), new JSONObject()
                            .put("subjectId", String.valueOf(subject.getInt("id")))
                            .put("subjectName", subject.getString("name")));
                }
            }
            classes.put(String.valueOf(schoolClass.getInt("id")), new JSONObject()
                    .put("classId", String.valueOf(schoolClass.getInt("id")))
                    .put("className", schoolClass.getString("name"))
                    .put("subjectList", subjects));
        }
        return new JSONObject().put("subject", classes);
    }

    /** The branch's batches of the subject's class. */
    static Object getbatchbysubjects(Req req) throws Exception {
        JSONArray batches = new JSONArray();
        JSONObject subject = byId(req, "subjects", req.intParam("subjectId"));
        if (subject != null) {
            for (JSONObject batch : InstituteServer.branchBatches(req, req.intParam("branchId"))) {
                if (batch.getInt("classId") == subject.getInt("classId")) {
                    batches.put(new JSONObject()
                            .put("id", String.valueOf(batch.getInt("id")))
                            .put("name", batch.getString("name")));
                }
            }
        }
        return batches;
    }

    static Object createexams(Req req) throws Exception {
        String name = req.param("examName");
        JSONObject subject = byId(req, "subjects", req.intParam("subjectId"));
        JSONArray batchList = jsonArrayParam(req, "batchList");
        if (name == null || name.trim().isEmpty()) {
            return status("false", "Please enter the exam name");
        }
        if (subject == null) {
            return status("false", "Please select a subject");
        }
        if (batchList.length() == 0) {
            return status("false", "Please select at least one batch");
        }
        LocalDate date;
        LocalTime start;
        LocalTime end;
        try {
            date = LocalDate.parse(req.param("examDate"), DMY);
            start = LocalTime.parse(req.param("startTime"), SPINNER_TIME);
            end = LocalTime.parse(req.param("endTime"), SPINNER_TIME);
        } catch (DateTimeParseException | NullPointerException e) {
            return status("false", "Please select a valid date, start time and end time");
        }
        // An end at or before the start is on the next day (a late exam ending after midnight).
        int examType = req.intParam("examType");
        if (examType < 1 || examType > 3) {
            return status("false", "Please select the exam type");
        }
        int totalMarks = req.intParam("totalMarks");
        int passingMarks = req.intParam("passingMark");
        if (examType != 3 && (totalMarks <= 0 || passingMarks < 0 || passingMarks > totalMarks)) {
            return status("false", "Please enter valid total and passing marks");
        }
        JSONArray batchIds = new JSONArray();
        for (int i = 0; i < batchList.length(); i++) {
            int batchId = batchList.getJSONObject(i).getInt("id");
            if (byId(req, "batches", batchId) == null) {
                return status("false", "Batch not found");
            }
            batchIds.put(batchId);
        }
        req.data.getJSONArray("exams").put(new JSONObject()
                .put("id", nextId(req, "exams"))
                .put("branchId", req.intParam("branchId"))
                .put("academicYearId", req.intParam("academicYearId"))
                .put("name", name.trim())
                .put("subjectId", subject.getInt("id"))
                .put("batchIds", batchIds)
                .put("date", date.format(YMD))
                .put("startTime", start.format(InstituteServer.HM))
                .put("endTime", end.format(InstituteServer.HM))
                .put("totalMarks", examType == 3 ? JSONObject.NULL : totalMarks)
                .put("passingMarks", examType == 3 ? JSONObject.NULL : passingMarks)
                .put("topic", req.param("examTopic") == null ? "" : req.param("examTopic"))
                .put("examType", examType)
                .put("attendance", JSONObject.NULL)
                .put("results", JSONObject.NULL));
        return status("true", "Exam created successfully");
    }

    /** The exam's students with the saved status ("p" when none is saved). */
    static Object studentlistforexamattendances(Req req) throws Exception {
        JSONObject exam = byId(req, "exams", req.intParam("examId"));
        JSONArray students = new JSONArray();
        if (exam != null) {
            for (JSONObject student : examStudents(req, exam)) {
                JSONObject saved = ScheduleApi.savedEntry(exam.optJSONObject("attendance"), student.getInt("id"));
                students.put(ScheduleApi.studentEntry(student)
                        .put("status", saved == null ? "p" : saved.getString("status")));
            }
        }
        return new JSONObject().put("students", students);
    }

    static Object saveattendanceforexams(Req req) throws Exception {
        JSONObject exam = byId(req, "exams", req.intParam("examId"));
        JSONArray sent = jsonArrayParam(req, "studentDetails");
        if (exam == null || sent.length() == 0) {
            return status("false", "Nothing to save");
        }
        JSONArray students = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            students.put(new JSONObject().put("id", entry.getInt("id")).put("status", entry.getString("status")));
        }
        exam.put("attendance", new JSONObject().put("category", req.param("category")).put("students", students));
        return status("true", "Attendance saved successfully");
    }

    /** The exam's students with attendance status and, when saved, mark, feedback and absence. */
    static Object studentlistforexams(Req req) throws Exception {
        JSONObject exam = byId(req, "exams", req.intParam("examId"));
        JSONArray students = new JSONArray();
        if (exam != null) {
            for (JSONObject student : examStudents(req, exam)) {
                JSONObject attended = ScheduleApi.savedEntry(exam.optJSONObject("attendance"), student.getInt("id"));
                JSONObject result = ScheduleApi.savedEntry(exam.optJSONObject("results"), student.getInt("id"));
                String status = attended == null ? "p" : attended.getString("status");
                students.put(ScheduleApi.studentEntry(student)
                        .put("id", String.valueOf(student.getInt("id")))
                        .put("status", status)
                        .put("mark", result == null ? "" : result.getString("mark"))
                        .put("feedback", result == null ? "" : result.getString("feedback"))
                        .put("isAbsent", result == null ? String.valueOf(!status.equals("p")) : result.getString("isAbsent")));
            }
        }
        return new JSONObject().put("students", students);
    }

    static Object saveresulteforexams(Req req) throws Exception {
        JSONObject exam = byId(req, "exams", req.intParam("examId"));
        JSONArray sent = jsonArrayParam(req, "studentDetails");
        if (exam == null || sent.length() == 0) {
            return status("false", "Nothing to save");
        }
        JSONArray students = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            boolean absent = entry.optString("isAbsent").equals("true");
            students.put(new JSONObject()
                    .put("id", entry.getInt("stuId"))
                    .put("mark", absent || entry.optString("mark").isEmpty() ? "0" : entry.getString("mark"))
                    .put("feedback", entry.optString("feedback", ""))
                    .put("isAbsent", String.valueOf(absent)));
        }
        exam.put("results", new JSONObject().put("category", req.param("category")).put("students", students));
        return status("true", "Marks saved successfully");
    }
}
