/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * Sign-in, the branch list with the user's role and menus, the profile, the branch's academic
 * years, and the day's timetable of a branch.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.InstituteServer.Req;
import static standin.InstituteServer.YMD;
import static standin.InstituteServer.all;
import static standin.InstituteServer.byId;
import static standin.InstituteServer.dateObject;
import static standin.InstituteServer.status;

final class CoreApi {

    private static final DateTimeFormatter TIMETABLE = InstituteServer.format("yyyy-MM-dd hh:mm:ss a");

    static void register(InstituteServer server) {
        server.route("login", "ALL", CoreApi::login);
        server.route("branchlists", "ALL", CoreApi::branchlists);
        server.route("profiledetails", "ALL", CoreApi::profiledetails);
        server.route("getbranchyearlists", "ALL", CoreApi::getbranchyearlists);
        server.route("changecurrentyears", "ALL", CoreApi::changecurrentyears);
        server.route("timetables", "ALL", CoreApi::timetables);
    }

    /** The WSSE check has already proved the password; the form repeats email and password. */
    static Object login(Req req) throws Exception {
        if (!req.user.getString("email").equals(req.param("email"))
                || !req.user.getString("password").equals(req.param("password"))) {
            return new JSONObject().put("status", false).put("message", "Wrong username or password");
        }
        return status(true, "Login successful").put("userId", req.user.getInt("facultyId"));
    }

    static Object branchlists(Req req) throws Exception {
        JSONObject faculty = byId(req, "faculty", req.user.getInt("facultyId"));
        JSONObject userDetails = new JSONObject()
                .put("firstName", faculty.getString("firstName"))
                .put("lastName", faculty.getString("lastName"))
                .put("gender", faculty.getString("gender"));
        JSONArray userMenu = new JSONArray();
        JSONArray menus = req.user.getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++) {
            userMenu.put(new JSONObject().put("menu", menus.getString(i)));
        }
        JSONArray branchlist = new JSONArray();
        for (JSONObject branch : all(req, "branches")) {
            JSONObject year = byId(req, "academicYears", branch.getInt("currentYearId"));
            branchlist.put(new JSONObject()
                    .put("branchId", String.valueOf(branch.getInt("id")))
                    .put("branchImage", branch.getString("image"))
                    .put("branchName", branch.getString("name"))
                    .put("BranchContactNo", branch.getString("contactNo"))
                    .put("attendanceType", branch.getString("attendanceType"))
                    .put("currentYearId", String.valueOf(year.getInt("id")))
                    .put("currentYear", year.getString("name")));
        }
        return new JSONObject()
                .put("userDetails", userDetails)
                .put("userRole", new JSONArray().put(req.user.getString("role")))
                .put("userMenu", userMenu)
                .put("branchlist", branchlist);
    }

    static Object profiledetails(Req req) throws Exception {
        JSONArray details = new JSONArray();
        JSONObject faculty = byId(req, "faculty", req.intParam("facultyId"));
        if (faculty != null) {
            String role = "ROLE_FACULTY";
            for (JSONObject user : all(req, "users")) {
                if (user.getInt("facultyId") == faculty.getInt("id")) {
                    role = user.getString("role");
                }
            }
            String host = req.host == null ? "institute.example" : req.host;
            details.put(new JSONObject()
                    .put("firstName", faculty.getString("firstName"))
                    .put("lastName", faculty.getString("lastName"))
                    .put("phoneNumber", faculty.get("phoneNumber"))
                    .put("email", faculty.get("email"))
                    .put("dob", faculty.isNull("dob") ? JSONObject.NULL : dateObject(faculty.getString("dob"), "00:00"))
                    .put("gender", faculty.getString("gender"))
                    .put("userRole", role)
                    .put("imagePath", "http://" + host + "/uploads/faculty/" + faculty.getString("image")));
        }
        return new JSONObject().put("userProfileDetails", details);
    }

    static Object getbranchyearlists(Req req) throws Exception {
        JSONArray years = new JSONArray();
        if (byId(req, "branches", req.intParam("branchId")) == null) {
            return new JSONObject().put("status", false).put("acedemicYear", years);
        }
        for (JSONObject year : all(req, "academicYears")) {
            years.put(new JSONObject().put("yearName", year.getString("name")).put("yearId", year.getInt("id")));
        }
        return new JSONObject().put("status", true).put("acedemicYear", years);
    }

    static Object changecurrentyears(Req req) throws Exception {
        JSONObject branch = byId(req, "branches", req.intParam("branchId"));
        JSONObject year = byId(req, "academicYears", req.intParam("yearId"));
        if (branch == null || year == null) {
            return status(false, "Branch or academic year not found");
        }
        branch.put("currentYearId", year.getInt("id"));
        return status(true, "Academic year changed");
    }

    /** The branch's lectures on the date that are not cancelled, grouped by batch name. */
    static Object timetables(Req req) throws Exception {
        String date = LocalDate.parse(req.param("date"), YMD).format(YMD);
        JSONObject timetable = new JSONObject();
        for (JSONObject batch : InstituteServer.branchBatches(req, req.intParam("branch_id"))) {
            List<JSONObject> lectures = new ArrayList<>();
            for (JSONObject lecture : all(req, "lectures")) {
                if (lecture.getInt("batchId") == batch.getInt("id") && lecture.getString("date").equals(date)
                        && !lecture.getBoolean("cancelled")) {
                    lectures.add(lecture);
                }
            }
            if (lectures.isEmpty()) {
                continue;
            }
            lectures.sort(Comparator.comparing(l -> l.optString("startTime")));
            JSONArray entries = new JSONArray();
            for (JSONObject lecture : lectures) {
                JSONObject faculty = lecture.isNull("facultyId") ? null : byId(req, "faculty", lecture.getInt("facultyId"));
                JSONObject subject = byId(req, "subjects", lecture.getInt("subjectId"));
                entries.put(new JSONObject()
                        .put("id", lecture.getInt("id"))
                        .put("firstName", faculty == null ? "" : faculty.getString("firstName"))
                        .put("lastName", faculty == null ? "" : faculty.getString("lastName"))
                        .put("lactures", lecture.get("topic"))
                        .put("startTime", twelveHour(date, lecture.getString("startTime")))
                        .put("endTime", twelveHour(date, lecture.getString("endTime")))
                        .put("roomNo", lecture.get("roomNo"))
                        .put("subjectName", subject.getString("name")));
            }
            timetable.put(batch.getString("name"), entries);
        }
        return new JSONObject().put("status", timetable.length() > 0).put("timetable", timetable);
    }

    private static String twelveHour(String date, String time) {
        return LocalDate.parse(date, YMD).atTime(InstituteServer.time(time)).format(TIMETABLE);
    }
}
