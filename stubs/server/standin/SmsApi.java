/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * SMS templates, sending SMS (each recipient kept as a sent message, "Success" for a ten-digit
 * number), the day's SMS history of a branch, and notes with attached files sent to students.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import static standin.InstituteServer.MDY;
import static standin.InstituteServer.Part;
import static standin.InstituteServer.Req;
import static standin.InstituteServer.YMD;
import static standin.InstituteServer.all;
import static standin.InstituteServer.byId;
import static standin.InstituteServer.dateObject;
import static standin.InstituteServer.jsonArrayParam;
import static standin.InstituteServer.nextId;
import static standin.InstituteServer.status;

final class SmsApi {

    private static final DateTimeFormatter HMS = InstituteServer.format("HH:mm:ss");

    static void register(InstituteServer server) {
        server.route("smstemplatelists", "SMS", SmsApi::smstemplatelists);
        server.route("addsmstemplates", "SMS", SmsApi::addsmstemplates);
        server.route("sendsms", "SMS", SmsApi::sendsms);
        server.route("sms/historys", "SMS", SmsApi::historys);
        server.route("sendnotes", "ALL", SmsApi::sendnotes);
    }

    static Object smstemplatelists(Req req) throws Exception {
        JSONArray templates = new JSONArray();
        for (JSONObject template : all(req, "smsTemplates")) {
            templates.put(new JSONObject()
                    .put("templateName", template.getString("name"))
                    .put("template", template.getString("template")));
        }
        return templates;
    }

    static Object addsmstemplates(Req req) throws Exception {
        String name = req.param("templateName") == null ? "" : req.param("templateName").trim();
        String text = req.param("template") == null ? "" : req.param("template").trim();
        if (name.isEmpty() || text.isEmpty()) {
            return status("false", "Please enter the template name and message");
        }
        for (JSONObject template : all(req, "smsTemplates")) {
            if (template.getString("name").equalsIgnoreCase(name)) {
                return status("false", "A template with this name already exists");
            }
        }
        req.data.getJSONArray("smsTemplates").put(new JSONObject()
                .put("id", nextId(req, "smsTemplates"))
                .put("userId", req.intParam("userId"))
                .put("name", name)
                .put("template", text));
        return status("true", "Template saved successfully");
    }

    /**
     * SMSSendList holds one entry per recipient; its "status" picks the greeting (S student,
     * P parent, F faculty, C custom number, which has only a mobileNumber).
     */
    static Object sendsms(Req req) throws Exception {
        String message = req.param("message") == null ? "" : req.param("message").trim();
        JSONArray recipients = jsonArrayParam(req, "SMSSendList");
        if (message.isEmpty()) {
            return status("false", "Please enter the message");
        }
        if (recipients.length() == 0) {
            return status("false", "Please select at least one number");
        }
        String date = LocalDate.now().format(YMD);
        String time = LocalTime.now().format(HMS);
        JSONArray sms = req.data.getJSONArray("sms");
        int sent = 0;
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject recipient = recipients.getJSONObject(i);
            String number = recipient.optString("mobileNumber").trim();
            String kind = recipient.optString("status");
            String greeting = kind.equals("P") ? "Dear Parent, " : kind.equals("F") ? "Dear Faculty, " : "Dear Student, ";
            boolean valid = number.matches("[0-9]{10}");
            if (valid) {
                sent++;
            }
            sms.put(new JSONObject()
                    .put("id", nextId(req, "sms"))
                    .put("branchId", req.intParam("branchId"))
                    .put("userId", req.intParam("userId"))
                    .put("name", recipient.optString("name", "Custom Number"))
                    .put("number", number)
                    .put("message", greeting + message)
                    .put("errorMessage", valid ? "Success" : "Invalid Mobile Number")
                    .put("date", date)
                    .put("time", time));
        }
        if (sent == 0) {
            return status("false", "No valid mobile number");
        }
        return status("true", sent + " of " + recipients.length() + " SMS sent");
    }

    /** The branch's SMS of the day (MM-dd-yyyy), newest first, from start for limit entries. */
    static Object historys(Req req) throws Exception {
        int branchId = req.intParam("branchId");
        String date = LocalDate.parse(req.param("date"), MDY).format(YMD);
        int start = Math.max(req.intParam("start"), 0);
        int limit = req.intParam("limit");
        List<JSONObject> day = new ArrayList<>();
        int success = 0;
        for (JSONObject sms : all(req, "sms")) {
            if (sms.getInt("branchId") == branchId && sms.getString("date").equals(date)) {
                day.add(sms);
                if (sms.getString("errorMessage").equals("Success")) {
                    success++;
                }
            }
        }
        day.sort(Comparator.comparing((JSONObject s) -> s.optString("time"))
                .thenComparing(s -> s.optInt("id")).reversed());
        JSONArray history = new JSONArray();
        for (int i = start; i < day.size() && (limit < 0 || i < start + limit); i++) {
            JSONObject sms = day.get(i);
            history.put(new JSONObject()
                    .put("name", sms.getString("name"))
                    .put("number", sms.getString("number"))
                    .put("massage", sms.getString("message"))
                    .put("errorMessage", sms.getString("errorMessage"))
                    .put("date", dateObject(date, sms.getString("time"))));
        }
        return new JSONObject()
                .put("TotalSent", day.size())
                .put("Success", success)
                .put("Failed", day.size() - success)
                .put("SmsHistory", history);
    }

    /** Multipart: branchId, userId, batchId, title, studentIds ("[3,5]") and "files" parts. */
    static Object sendnotes(Req req) throws Exception {
        String title = req.param("title") == null ? "" : req.param("title").trim();
        JSONArray studentIds = jsonArrayParam(req, "studentIds");
        if (title.isEmpty()) {
            return new JSONObject().put("status", false).put("message", "Please enter the title");
        }
        if (studentIds.length() == 0) {
            return new JSONObject().put("status", false).put("message", "Please select at least one student");
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < studentIds.length(); i++) {
            if (byId(req, "students", studentIds.getInt(i)) == null) {
                return new JSONObject().put("status", false).put("message", "Student not found");
            }
            ids.put(studentIds.getInt(i));
        }
        JSONArray files = new JSONArray();
        for (Part part : req.parts) {
            if (part.name.equals("files") && part.filename != null) {
                files.put(new JSONObject()
                        .put("name", part.filename)
                        .put("size", part.data.length)
                        .put("data", Base64.getEncoder().encodeToString(part.data)));
            }
        }
        req.data.getJSONArray("notes").put(new JSONObject()
                .put("id", nextId(req, "notes"))
                .put("branchId", req.intParam("branchId"))
                .put("userId", req.intParam("userId"))
                .put("batchId", req.intParam("batchId"))
                .put("title", title)
                .put("studentIds", ids)
                .put("files", files)
                .put("date", LocalDate.now().format(YMD)));
        return new JSONObject().put("status", true).put("message", "Notes sent successfully");
    }
}
