/*
 * Part of a stand-in for the institute's server, used by the tests and the README's start command.
 * Fees (a batch's fee list, one student's fees and payments, collecting a payment), expenses
 * (drop-down lists, new expense, category and vendor, the report with income from the fees paid)
 * and inquiries (classes, new or edited inquiry, the branch's list).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.InstituteServer.DMY;
import static standin.InstituteServer.Req;
import static standin.InstituteServer.YMD;
import static standin.InstituteServer.all;
import static standin.InstituteServer.batchStudents;
import static standin.InstituteServer.byId;
import static standin.InstituteServer.dateObject;
import static standin.InstituteServer.nextId;
import static standin.InstituteServer.status;

final class FeesApi {

    private static final DateTimeFormatter FOLLOW_UP = InstituteServer.format("dd-MMMM-yyyy");

    static void register(InstituteServer server) {
        server.route("studentfeeshistories", "FEES", FeesApi::studentfeeshistories);
        server.route("studentfeesdetails", "FEES", FeesApi::studentfeesdetails);
        server.route("collectstudentfees", "FEES", FeesApi::collectstudentfees);
        server.route("expensedropdownlists", "EXPENSES", FeesApi::expensedropdownlists);
        server.route("setexpenses", "EXPENSES", FeesApi::setexpenses);
        server.route("setexpensecategories", "EXPENSES", FeesApi::setexpensecategories);
        server.route("setexpensevendors", "EXPENSES", FeesApi::setexpensevendors);
        server.route("expensedetails", "EXPENSES", FeesApi::expensedetails);
        server.route("classeslist", "ADMIN", FeesApi::classeslist);
        server.route("addinquiries", "ADMIN", FeesApi::addinquiries);
        server.route("inquirylists", "ADMIN", FeesApi::inquirylists);
    }

    /** The student's payments, oldest first. */
    private static List<JSONObject> payments(Req req, int studentId) throws Exception {
        List<JSONObject> payments = new ArrayList<>();
        for (JSONObject payment : all(req, "payments")) {
            if (payment.getInt("studentId") == studentId) {
                payments.add(payment);
            }
        }
        payments.sort(Comparator.comparing(p -> p.optString("date")));
        return payments;
    }

    /** {total, paid, remaining}: course fees less discount, the sum paid, and what is left. */
    private static int[] fees(Req req, JSONObject student) throws Exception {
        int total = student.getInt("courseFees") - student.getInt("discount");
        int paid = 0;
        for (JSONObject payment : payments(req, student.getInt("id"))) {
            paid += payment.getInt("amount");
        }
        return new int[]{total, paid, total - paid};
    }

    static Object studentfeeshistories(Req req) throws Exception {
        int[] sums = new int[3];
        JSONArray list = new JSONArray();
        for (JSONObject student : batchStudents(req, req.intParam("batchId"))) {
            int[] fees = fees(req, student);
            for (int i = 0; i < 3; i++) {
                sums[i] += fees[i];
            }
            list.put(new JSONObject()
                    .put("id", student.getInt("id"))
                    .put("firstname", student.getString("firstName"))
                    .put("middleName", student.getString("middleName"))
                    .put("lastname", student.getString("lastName"))
                    .put("totalfees", fees[0])
                    .put("discount", student.getInt("discount"))
                    .put("paidfees", fees[1])
                    .put("remaingfees", fees[2])
                    .put("duedate", student.isNull("payOnDate") ? "-"
                            : LocalDate.parse(student.getString("payOnDate"), YMD).format(DMY))
                    .put("gender", student.getString("gender")));
        }
        return new JSONObject()
                .put("totalfees", sums[0])
                .put("paidfees", sums[1])
                .put("remaingfees", sums[2])
                .put("studentfeeslist", list);
    }

    /**
     * lastReceiptNo is the receipt number the next payment would take (the highest used + 1), so
     * the pre-filled receipt field can be saved as it is.
     */
    static Object studentfeesdetails(Req req) throws Exception {
        JSONObject student = byId(req, "students", req.intParam("studentId"));
        if (student == null) {
            return status(false, "Student not found");
        }
        int[] fees = fees(req, student);
        JSONArray paid = new JSONArray();
        for (JSONObject payment : payments(req, student.getInt("id"))) {
            paid.put(new JSONObject()
                    .put("amount", payment.getInt("amount"))
                    .put("paymentDate", dateObject(payment.getString("date"), "00:00"))
                    .put("paymentMode", payment.getInt("paymentMode"))
                    .put("chequeno", payment.get("chequeNo")));
        }
        JSONObject details = new JSONObject()
                .put("totalFees", fees[0])
                .put("paidFees", fees[1])
                .put("remainingFees", fees[2])
                .put("courseFees", student.getInt("courseFees"))
                .put("discount", student.getInt("discount"))
                .put("createAt", dateObject(student.getString("admissionDate"), "00:00"))
                .put("payOnDate", student.isNull("payOnDate") ? JSONObject.NULL
                        : dateObject(student.getString("payOnDate"), "00:00"));
        return new JSONObject()
                .put("lastReceiptNo", String.valueOf(lastReceiptNo(req) + 1))
                .put("studentFeesDetails", details)
                .put("paidDetail", paid);
    }

    private static long lastReceiptNo(Req req) throws Exception {
        long last = 0;
        for (JSONObject payment : all(req, "payments")) {
            try {
                last = Math.max(last, Long.parseLong(payment.getString("receiptNo")));
            } catch (NumberFormatException e) {
                // a receipt number that is not a number takes no part in the count
            }
        }
        return last;
    }

    static Object collectstudentfees(Req req) throws Exception {
        JSONObject student = byId(req, "students", req.intParam("studentId"));
        if (student == null) {
            return status(false, "Student not found");
        }
        String receiptNo = req.param("receiptNo") == null ? "" : req.param("receiptNo").trim();
        if (receiptNo.isEmpty()) {
            return status(false, "Please enter the receipt no.");
        }
        for (JSONObject payment : all(req, "payments")) {
            if (payment.getString("receiptNo").equals(receiptNo)) {
                return status(false, "Receipt no is all ready in use.");
            }
        }
        int amount = Math.max(req.intParam("payment_amount"), 0);
        int discount = Math.max(req.intParam("discount"), 0);
        int remaining = fees(req, student)[2];
        if (amount + discount == 0) {
            return status(false, "Please enter the amount");
        }
        if (amount + discount > remaining) {
            return status(false, "Amount and discount are more than the remaining fees");
        }
        boolean cash = "1".equals(req.param("paymentMode"));
        String chequeNo = req.param("cheque_no") == null ? "" : req.param("cheque_no").trim();
        if (!cash && amount > 0 && chequeNo.isEmpty()) {
            return status(false, "Please enter the cheque no.");
        }
        LocalDate paymentDate;
        Object chequeDate;
        Object payNextDate;
        try {
            paymentDate = LocalDate.parse(req.param("payment_date"), DMY);
            chequeDate = optionalDate(req.param("chequeDate"));
            payNextDate = optionalDate(req.param("payNextDate"));
        } catch (DateTimeParseException | NullPointerException e) {
            return status(false, "Please enter valid dates");
        }
        if (amount > 0) {
            req.data.getJSONArray("payments").put(new JSONObject()
                    .put("receiptNo", receiptNo)
                    .put("studentId", student.getInt("id"))
                    .put("amount", amount)
                    .put("date", paymentDate.format(YMD))
                    .put("paymentMode", cash ? 1 : 0)
                    .put("chequeNo", cash ? JSONObject.NULL : chequeNo)
                    .put("bankDetail", cash || req.param("bankDetail") == null ? "" : req.param("bankDetail"))
                    .put("chequeDate", cash ? JSONObject.NULL : chequeDate));
        }
        student.put("discount", student.getInt("discount") + discount);
        student.put("payOnDate", amount + discount == remaining ? JSONObject.NULL : payNextDate);
        return status(true, "Fees collected successfully");
    }

    /** A dd-MM-yyyy text as yyyy-MM-dd, or JSON null when empty. */
    private static Object optionalDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return JSONObject.NULL;
        }
        return LocalDate.parse(text.trim(), DMY).format(YMD);
    }

    static Object expensedropdownlists(Req req) throws Exception {
        return new JSONObject()
                .put("categories", categoryList(req))
                .put("vendors", vendorList(req))
                .put("paymentMode", paymentModes(req));
    }

    private static JSONArray categoryList(Req req) throws Exception {
        JSONArray categories = new JSONArray();
        for (JSONObject category : all(req, "expenseCategories")) {
            categories.put(new JSONObject().put("id", category.getInt("id")).put("categoryName", category.getString("name")));
        }
        return categories;
    }

    private static JSONArray vendorList(Req req) throws Exception {
        JSONArray vendors = new JSONArray();
        for (JSONObject vendor : all(req, "vendors")) {
            vendors.put(new JSONObject().put("id", vendor.getInt("id")).put("vendorName", vendor.getString("name")));
        }
        return vendors;
    }

    private static JSONArray paymentModes(Req req) throws Exception {
        JSONArray modes = new JSONArray();
        for (JSONObject mode : all(req, "paymentModes")) {
            modes.put(new JSONObject().put("id", mode.getInt("id")).put("mode", mode.getString("mode")));
        }
        return modes;
    }

    static Object setexpenses(Req req) throws Exception {
        LocalDate date;
        try {
            date = LocalDate.parse(req.param("expenseDate"), DMY);
        } catch (DateTimeParseException | NullPointerException e) {
            return status(false, "Please enter a valid expense date");
        }
        if (date.isAfter(LocalDate.now())) {
            return status(false, "The expense date can not be in the future");
        }
        Number amount;
        try {
            amount = number(req.param("expenseAmount"));
        } catch (NumberFormatException | NullPointerException e) {
            return status(false, "Please enter a valid amount");
        }
        if (amount.doubleValue() <= 0) {
            return status(false, "Please enter a valid amount");
        }
        if (byId(req, "expenseCategories", req.intParam("expenseCategoryId")) == null) {
            return status(false, "Please select a category");
        }
        if (byId(req, "paymentModes", req.intParam("paymentModeId")) == null) {
            return status(false, "Please select a payment mode");
        }
        int vendorId = req.intParam("vendorId");
        if (vendorId > 0 && byId(req, "vendors", vendorId) == null) {
            return status(false, "Vendor not found");
        }
        req.data.getJSONArray("expenses").put(new JSONObject()
                .put("id", nextId(req, "expenses"))
                .put("branchId", req.intParam("branchId"))
                .put("date", date.format(YMD))
                .put("description", req.param("expenseDescription") == null ? "" : req.param("expenseDescription"))
                .put("amount", amount)
                .put("paymentModeId", req.intParam("paymentModeId"))
                .put("categoryId", req.intParam("expenseCategoryId"))
                .put("vendorId", Math.max(vendorId, 0))
                .put("note", req.param("note") == null ? "" : req.param("note")));
        return status(true, "Expense added successfully");
    }

    /** A whole number as an Integer, anything else as a Double. */
    private static Number number(String text) {
        BigDecimal value = new BigDecimal(text.trim());
        if (value.stripTrailingZeros().scale() <= 0) {
            return value.intValueExact();
        }
        return value.doubleValue();
    }

    static Object setexpensecategories(Req req) throws Exception {
        String name = req.param("categoryName") == null ? "" : req.param("categoryName").trim();
        if (name.isEmpty()) {
            return status(false, "Please enter the category name");
        }
        for (JSONObject category : all(req, "expenseCategories")) {
            if (category.getString("name").equalsIgnoreCase(name)) {
                return status(false, "Category already exists");
            }
        }
        req.data.getJSONArray("expenseCategories").put(new JSONObject()
                .put("id", nextId(req, "expenseCategories"))
                .put("name", name));
        return status(true, "Category added successfully").put("categoryList", categoryList(req));
    }

    static Object setexpensevendors(Req req) throws Exception {
        String name = req.param("vendorName") == null ? "" : req.param("vendorName").trim();
        if (name.isEmpty()) {
            return status(false, "Please enter the vendor name");
        }
        for (JSONObject vendor : all(req, "vendors")) {
            if (vendor.getString("name").equalsIgnoreCase(name)) {
                return status(false, "Vendor already exists");
            }
        }
        JSONObject vendor = new JSONObject().put("id", nextId(req, "vendors")).put("name", name);
        for (String field : new String[]{"address", "landmark", "pincode", "contactNo", "email"}) {
            vendor.put(field, req.param(field) == null ? "" : req.param(field));
        }
        req.data.getJSONArray("vendors").put(vendor);
        return status(true, "Vendor added successfully").put("vendorList", vendorList(req));
    }

    /** The branch's expenses in the period and, as income, the fees its students paid in it. */
    static Object expensedetails(Req req) throws Exception {
        int branchId = req.intParam("branchId");
        String from = LocalDate.parse(req.param("startDate"), DMY).format(YMD);
        String to = LocalDate.parse(req.param("endDate"), DMY).format(YMD);
        List<JSONObject> expenses = new ArrayList<>();
        for (JSONObject expense : all(req, "expenses")) {
            String date = expense.getString("date");
            if (expense.getInt("branchId") == branchId && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                expenses.add(expense);
            }
        }
        expenses.sort(Comparator.comparing(e -> e.optString("date")));
        JSONArray result = new JSONArray();
        BigDecimal totalExpense = BigDecimal.ZERO;
        for (JSONObject expense : expenses) {
            totalExpense = totalExpense.add(new BigDecimal(expense.getString("amount")));
            result.put(new JSONObject()
                    .put("id", expense.getInt("id"))
                    .put("expenseDate", LocalDate.parse(expense.getString("date"), YMD).format(DMY))
                    .put("categoryName", byId(req, "expenseCategories", expense.getInt("categoryId")).getString("name"))
                    .put("expenseDescription", expense.getString("description"))
                    .put("expenseAmount", expense.get("amount"))
                    .put("mode", byId(req, "paymentModes", expense.getInt("paymentModeId")).getString("mode"))
                    .put("note", expense.getString("note")));
        }
        int totalIncome = 0;
        for (JSONObject payment : all(req, "payments")) {
            JSONObject student = byId(req, "students", payment.getInt("studentId"));
            String date = payment.getString("date");
            if (byId(req, "batches", student.getInt("batchId")).getInt("branchId") == branchId
                    && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                totalIncome += payment.getInt("amount");
            }
        }
        return new JSONObject()
                .put("expenseResult", result)
                .put("totalResult", new JSONObject()
                        .put("totalIncome", String.valueOf(totalIncome))
                        .put("totalExpense", totalExpense.doubleValue()));
    }

    static Object classeslist(Req req) throws Exception {
        JSONArray classes = new JSONArray();
        for (JSONObject schoolClass : all(req, "classes")) {
            classes.put(new JSONObject().put("id", schoolClass.getInt("id")).put("name", schoolClass.getString("name")));
        }
        return new JSONObject().put("status", true).put("classlist", classes);
    }

    /** A JSON body: "Id" ("" for a new one), userId, branchId, "inquiry" and extra "parentNumber"s. */
    static Object addinquiries(Req req) throws Exception {
        JSONObject body = req.json;
        JSONObject inquiry = body.getJSONObject("inquiry");
        if (inquiry.optString("firstName").trim().isEmpty()) {
            return status(false, "Please enter the first name");
        }
        JSONArray numbers = new JSONArray();
        if (!inquiry.optString("parentNumber").trim().isEmpty()) {
            numbers.put(inquiry.getString("parentNumber").trim());
        }
        JSONArray more = body.optJSONArray("parentNumber");
        for (int i = 0; more != null && i < more.length(); i++) {
            if (!more.getString(i).trim().isEmpty()) {
                numbers.put(more.getString(i).trim());
            }
        }
        if (numbers.length() == 0) {
            return status(false, "Please enter the parent's mobile number");
        }
        JSONObject schoolClass = byId(req, "classes", inquiry.optInt("class", -1));
        if (schoolClass == null) {
            return status(false, "Please select a class");
        }
        String followUp;
        try {
            followUp = LocalDate.parse(inquiry.optString("followUp"), FOLLOW_UP).format(YMD);
        } catch (DateTimeParseException e) {
            return status(false, "Please select the follow up date");
        }
        String id = body.optString("Id", "").trim();
        JSONObject record;
        if (id.isEmpty()) {
            record = new JSONObject().put("id", nextId(req, "inquiries"));
            req.data.getJSONArray("inquiries").put(record);
        } else {
            record = byId(req, "inquiries", Integer.parseInt(id));
            if (record == null) {
                return status(false, "Inquiry not found");
            }
        }
        record.put("branchId", Integer.parseInt(body.getString("branchId")));
        record.put("userId", Integer.parseInt(body.getString("userId")));
        for (String field : new String[]{"firstName", "middleName", "lastName", "parentName", "studentNumber",
                "studentEmail", "parentEmail", "address", "discusssionWith", "inquiryDiscription", "remark"}) {
            record.put(field, inquiry.optString(field, "").trim());
        }
        record.put("parentNumbers", numbers);
        record.put("classId", schoolClass.getInt("id"));
        record.put("followUpDate", followUp);
        return status(true, id.isEmpty() ? "Inquiry added successfully" : "Inquiry updated successfully");
    }

    static Object inquirylists(Req req) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject inquiry : all(req, "inquiries")) {
            if (inquiry.getInt("branchId") != req.intParam("branchId")) {
                continue;
            }
            JSONArray numbers = inquiry.getJSONArray("parentNumbers");
            data.put(new JSONObject()
                    .put("inquiryId", inquiry.getInt("id"))
                    .put("firstName", inquiry.getString("firstName"))
                    .put("middleName", inquiry.getString("middleName"))
                    .put("lastName", inquiry.getString("lastName"))
                    .put("parentName", inquiry.getString("parentName"))
                    .put("studentNumber", inquiry.getString("studentNumber"))
                    .put("parentNumber", numbers.getString(0))
                    .put("parentNumber1", numbers.length() > 1 ? numbers.getString(1) : JSONObject.NULL)
                    .put("parentNumber2", numbers.length() > 2 ? numbers.getString(2) : JSONObject.NULL)
                    .put("studentEmail", inquiry.getString("studentEmail"))
                    .put("parentEmail", inquiry.getString("parentEmail"))
                    .put("classId", inquiry.getInt("classId"))
                    .put("className", byId(req, "classes", inquiry.getInt("classId")).getString("name"))
                    .put("address", inquiry.getString("address"))
                    .put("discusssionWith", inquiry.getString("discusssionWith"))
                    .put("inquiryDiscription", inquiry.getString("inquiryDiscription"))
                    .put("remark", inquiry.getString("remark"))
                    .put("followUp", dateObject(inquiry.getString("followUpDate"), "00:00")));
        }
        return new JSONObject().put("status", true).put("data", data);
    }
}
