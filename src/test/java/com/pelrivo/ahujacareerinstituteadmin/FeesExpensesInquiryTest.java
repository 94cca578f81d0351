/*
 * Drives the fees, expenses and inquiry screens of the admin app through Robolectric. Each test
 * opens MainActivity as the admin with openBranch and reads results both from the views and from
 * server.data(), the JSON the app's requests read and change. Fee tests go from the fee list to
 * FeesPay; expense and inquiry tests go through ExpensesCreate and InquiryDetailsAdd. Each flow
 * types, saves, then checks the toast, whether the screen finished and what was stored. Helpers at
 * the end open each drawer row, wait for its adapter and lay out its list so rows can be read by
 * position. Counts such as eight payments or four expenses are the seeded sizes tests expect
 * before their own changes.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fees, expenses and inquiries against the stand-in, from the drawer rows of MainActivity. */
public class FeesExpensesInquiryTest extends AppTest {

    /**
     * Day-month-year with numeric month, the format the list rows and detail popups show dates in;
     * stored dates are instead compared against LocalDate.toString(), the ISO form.
     */
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Taken once when the class initializes and shared by every test, so seeded dates like two
     * days ago and the dates picked in the forms are all reckoned from the same day.
     */
    static final LocalDate TODAY = LocalDate.now();

    // Fees

    @Test
    public void feeReportShowsBatchTotalsStudentsAndOneStudentsFees() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        ListView list = feeList(main);
        // Batch totals of the first batch: remaining is total minus paid, 173000 - 90000 = 83000.
        assertEquals("Total Fees\n\u20B9 173000", text(main, R.id.fees_list_totalFees));
        assertEquals("Paid Fees\n\u20B9 90000", text(main, R.id.fees_list_paidFees));
        assertEquals("Remaining Fees\n\u20B9 83000", text(main, R.id.fees_list_remainingFees));
        // Only four children exist because feeList laid the list out; an unlaid ListView has none,
        // so getChildAt would return null.
        assertEquals(4, list.getChildCount());
        assertEquals("Aarav Kumar Singh", text(list.getChildAt(0), R.id.fees_list_adapter_studentName));
        assertEquals("Kabir Raj Malhotra", text(list.getChildAt(3), R.id.fees_list_adapter_studentName));

        // Kabir's popup shows a 5000 discount yet remaining equals the full 40000 total with
        // nothing paid, and a due date two days past.
        list.getChildAt(3).findViewById(R.id.fees_list_adapter_feesDetails).performClick();
        assertEquals("Kabir Raj Malhotra", dialogText(R.id.popup_fees_details_studentName));
        assertEquals("\u20B9 40000", dialogText(R.id.popup_fees_details_totalFees));
        assertEquals("\u20B9 5000", dialogText(R.id.popup_fees_details_discount));
        assertEquals("\u20B9 0", dialogText(R.id.popup_fees_details_paidFees));
        assertEquals("\u20B9 40000", dialogText(R.id.popup_fees_details_remainingFees));
        assertEquals(TODAY.minusDays(2).format(DMY), dialogText(R.id.popup_fees_details_dueDate));
    }

    @Test
    public void cashThenChequePaymentUpdatesTheFeesAndTheHistory() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        ListView list = feeList(main);
        // Diya Patel is row 2; the screen starts from 45000 - 20000 = 25000 remaining and the next
        // free receipt number, 1009.
        FeesPay pay = payFees(main, list, 2); // Diya Patel: 45000, 20000 paid
        assertEquals("Remaining Fees\n\u20B9 25000", text(pay, R.id.student_fees_details_remainingFees));
        assertEquals("1009", text(pay, R.id.student_fees_details_receiptNo));
        // The tips menu opens a popup that is closed again before the form is used, so the dialogs
        // read later are the ones those steps open.
        pay.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fees_tips));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_fees_tips_close).performClick();

        // First payment: 5000 in cash, leaving 20000, with a next pay date a week ahead since fees
        // stay due.
        type(pay, R.id.student_fees_details_amount, "5000");
        click(pay, R.id.student_fees_details_selectPayNextOnDate);
        pickDate(TODAY.plusDays(7));
        save(pay, R.id.menu_save_fees);
        assertEquals("Fees collected successfully", toast());
        assertTrue(pay.isFinishing());

        // Reopening the same row proposes receipt 1010, one past the receipt just used.
        pay = payFees(main, list, 2);
        assertEquals("1010", text(pay, R.id.student_fees_details_receiptNo));
        // Switching to cheque makes the cheque number, bank name and cheque date part of the form;
        // the remaining 20000 is then paid in full.
        click(pay, R.id.student_fees_details_cheque);
        type(pay, R.id.student_fees_details_chequeNo, "654321");
        type(pay, R.id.student_fees_details_bankName, "State Bank");
        click(pay, R.id.student_fees_details_selectChequeDate);
        pickDate(TODAY);
        type(pay, R.id.student_fees_details_amount, "20000");
        save(pay, R.id.menu_save_fees);
        assertEquals("Fees collected successfully", toast());
        assertTrue(pay.isFinishing());

        // The eight seeded payments plus the two just made give ten; the cash payment sits at
        // index 8 and the cheque at index 9.
        JSONArray payments = server.data().getJSONArray("payments");
        assertEquals(10, payments.length());
        JSONObject cheque = payments.getJSONObject(9);
        assertEquals("1010", cheque.getString("receiptNo"));
        assertEquals(20000, cheque.getInt("amount"));
        // The cheque payment is saved with paymentMode 0, while the cash-style payment added in
        // the crore test uses 1 with null cheque fields.
        assertEquals(0, cheque.getInt("paymentMode"));
        assertEquals("654321", cheque.getString("chequeNo"));
        assertEquals(5000, payments.getJSONObject(8).getInt("amount"));
        // Once the remaining fees reach zero the student's stored payOnDate is null, even though
        // the first payment was saved with a next date.
        assertTrue(stored("students", 2).isNull("payOnDate"));

        pay = payFees(main, list, 2);
        // 20000 seeded + 5000 + 20000 = 45000 paid, so the remaining figure is 0.
        assertEquals("Paid Fees\n\u20B9 45000", text(pay, R.id.student_fees_details_paidFees));
        assertEquals("Remaining Fees\n\u20B9 0", text(pay, R.id.student_fees_details_remainingFees));
        LinearLayout history = history(pay);
        // History rows alternate payment, divider, payment, so n payments give 2n - 1 children and
        // the payments sit at even indices.
        assertEquals(5, history.getChildCount()); // three payments, two dividers
        assertTrue(line(history, 0).contains("\u20B9 20000 paid on"));
        assertTrue(line(history, 2).contains("\u20B9 5000 paid on"));
        assertTrue(line(history, 2).endsWith("through by Cash."));
        assertTrue(line(history, 4).endsWith("through by Bank (Cheque No.654321)."));
        // With nothing remaining, the history popup shows this sentence instead of an amount.
        assertEquals("No any due pending.", dialogText(R.id.popup_fees_full_details_remainingFees));
    }

    @Test
    public void amountOverTheRemainingFeesIsClearedAndAUsedReceiptIsRefused() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        FeesPay pay = payFees(main, feeList(main), 2);
        // 30000 exceeds the 25000 remaining; the app rejects it as it is typed and empties the
        // field rather than waiting for save.
        type(pay, R.id.student_fees_details_amount, "30000");
        assertEquals("You can not enter amount more than remaining amount.", toast());
        assertEquals("", text(pay, R.id.student_fees_details_amount));

        // Receipt 1001 already belongs to a seeded payment, so saving stops, focus goes back to
        // the receipt field and the payment count stays at eight.
        type(pay, R.id.student_fees_details_receiptNo, "1001");
        type(pay, R.id.student_fees_details_amount, "25000");
        save(pay, R.id.menu_save_fees);
        assertEquals("Receipt no is all ready in use.", toast());
        assertFalse(pay.isFinishing());
        assertTrue(pay.findViewById(R.id.student_fees_details_receiptNo).hasFocus());
        assertEquals(8, server.data().getJSONArray("payments").length());
    }

    @Test
    public void paymentHistoryIsNotRepeatedWhenComingBackToPayFees() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        // Aarav has two payments, so his history holds three children.
        FeesPay pay = payFees(main, feeList(main), 0); // Aarav Kumar Singh: two payments
        // Returning to the activity must not add the history rows a second time; with duplication
        // the count would be five instead of three.
        comeBack(pay);
        assertEquals(3, history(pay).getChildCount()); // two payments, one divider
    }

    @Test
    public void savingAfterTheRightsAreWithdrawnSignsOut() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        FeesPay pay = payFees(main, feeList(main), 2);
        // The admin's role on the server is lowered after FeesPay opened, so only the save request
        // sees the change.
        server.data().getJSONArray("users").getJSONObject(0).put("role", "ROLE_STAFF");
        type(pay, R.id.student_fees_details_amount, "25000");
        save(pay, R.id.menu_save_fees);
        assertTrue(pay.isFinishing());
        // A refused save finishes FeesPay, opens SignIn and clears the stored username, and no
        // payment is recorded.
        Intent intent = shadowOf(pay).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), intent.getComponent().getClassName());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE)
                .getString("username", null));
        assertEquals(8, server.data().getJSONArray("payments").length());
    }


    @Test
    public void emptiedAmountAfterADiscountIsAskedForAgainWhenPayingByCheque() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        FeesPay pay = payFees(main, feeList(main), 2); // Diya Patel: 25000 remaining
        click(pay, R.id.student_fees_details_cheque);
        type(pay, R.id.student_fees_details_chequeNo, "654321");
        type(pay, R.id.student_fees_details_bankName, "State Bank");
        click(pay, R.id.student_fees_details_selectChequeDate);
        pickDate(TODAY);
        // A discount is entered and the amount typed then emptied, so the cheque save must still
        // ask for an amount and store no discount: the student's discount stays 0.
        type(pay, R.id.student_fees_details_discountAmount, "5000");
        type(pay, R.id.student_fees_details_amount, "20000");
        type(pay, R.id.student_fees_details_amount, "");
        save(pay, R.id.menu_save_fees);
        assertEquals("Please enter amount.", error(pay, R.id.student_fees_details_amount));
        assertFalse(pay.isFinishing());
        assertEquals(0, stored("students", 2).getInt("discount"));
    }

    @Test
    public void leavingTheFeeReportWhileItsBatchesLoadDoesNotCrash() {
        // Shared check from the base class for the fees row, the same pattern the expense row
        // uses.
        leaveMainRowWhileLoading(0, R.id.activity_main_fees_layout);
    }

    @Test
    public void leavingTheFeeReportWhileABatchsStudentsLoadDoesNotCrash() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        feeList(main);
        // Changing the batch spinner to position 1 starts a load of that batch's students; the
        // screen is left while that load runs.
        leaveWhileLoading(main, () -> select((Spinner) main.findViewById(R.id.fees_list_batchList), 1));
    }

    // Expenses

    @Test
    public void expenseReportShowsTheLastThirtyDaysWithIncomeAndProfit() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        ListView list = expenseList(main);
        // Income 55000 minus expenses 20550.0 gives the profit 34450.0; expenses print as doubles
        // with .0, income as a whole number.
        assertEquals("Total Income\n\u20B9 55000", text(main, R.id.expenses_report_fragment_totalIncome));
        assertEquals("Total Expense\n\u20B9 20550.0", text(main, R.id.expenses_report_fragment_totalExpenses));
        assertEquals("Profit\n\u20B9 34450.0", text(main, R.id.expenses_report_fragment_profit));
        // With a profit the loss view is hidden; the shorter-range test checks the opposite case.
        assertEquals(View.GONE, main.findViewById(R.id.expenses_report_fragment_loss).getVisibility());
        assertEquals(3, list.getChildCount());
        View rent = list.getChildAt(0);
        assertEquals("Rent", text(rent, R.id.expenses_report_adapter_expenseName));
        assertEquals(TODAY.minusDays(20).format(DMY), text(rent, R.id.expenses_report_adapter_expenseDate));
        assertEquals("\u20B9 15000", text(rent, R.id.expenses_report_adapter_expenseAmount));

        // Tapping a row opens its details popup, here the electricity expense paid by online
        // transfer.
        list.getChildAt(1).performClick();
        assertEquals("Electricity", dialogText(R.id.popup_expenses_details_categoryName));
        assertEquals("Electricity bill", dialogText(R.id.popup_expenses_details_expensesDescription));
        assertEquals("Online Transfer", dialogText(R.id.popup_expenses_details_paymentMode));
    }

    @Test
    public void expenseReportOfAShorterRangeWithoutIncomeShowsALoss() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        ListView list = expenseList(main);
        // Moving the start date to two days ago leaves one expense in range and no income, so 0 -
        // 1250.0 shows as a loss of -1250.0.
        click(main, R.id.expenses_report_fragment_startDate);
        pickDate(TODAY.minusDays(2));
        // The range change reloads the report, so the test settles and lays the list out again
        // before counting rows.
        settle();
        layout(list);
        assertEquals("Total Income\n\u20B9 0", text(main, R.id.expenses_report_fragment_totalIncome));
        assertEquals("Loss\n\u20B9 -1250.0", text(main, R.id.expenses_report_fragment_loss));
        assertEquals(View.VISIBLE, main.findViewById(R.id.expenses_report_fragment_loss).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.expenses_report_fragment_profit).getVisibility());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void createdExpenseIsSavedAndListedOnReturn() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        ListView list = expenseList(main);
        ExpensesCreate create = createExpense(main);
        type(create, R.id.expenses_create_description, "Projector bulb");
        type(create, R.id.expenses_create_amount, "3200");
        type(create, R.id.expenses_create_addNote, "Room 101");
        // Spinner positions match the saved ids here: Cash at 1 is paymentModeId 1, Maintenance at
        // 4 is categoryId 4, City Stationers at 1 is vendorId 1.
        select(create, R.id.expenses_create_paymentMode, 1); // Cash
        select(create, R.id.expenses_create_categoryList, 4); // Maintenance
        select(create, R.id.expenses_create_vendorList, 1); // City Stationers
        save(create, R.id.menu_save_data);
        assertEquals("Expense added successfully", toast());
        assertTrue(create.isFinishing());

        // Four seeded expenses, so the new one is at index 4; its date is stored in ISO form
        // although the form shows day-month-year.
        JSONObject expense = server.data().getJSONArray("expenses").getJSONObject(4);
        assertEquals(TODAY.toString(), expense.getString("date"));
        assertEquals("Projector bulb", expense.getString("description"));
        assertEquals(3200, expense.getInt("amount"));
        assertEquals(1, expense.getInt("paymentModeId"));
        assertEquals(4, expense.getInt("categoryId"));
        assertEquals(1, expense.getInt("vendorId"));
        assertEquals("Room 101", expense.getString("note"));
        assertEquals(1, expense.getInt("branchId"));

        // Coming back to MainActivity reloads the report: the new expense is the fourth row and
        // the total grows 20550.0 + 3200 = 23750.0.
        comeBack(main);
        layout(list);
        assertEquals(4, list.getChildCount());
        assertEquals("Maintenance", text(list.getChildAt(3), R.id.expenses_report_adapter_expenseName));
        assertEquals("\u20B9 3200", text(list.getChildAt(3), R.id.expenses_report_adapter_expenseAmount));
        assertEquals("Total Expense\n\u20B9 23750.0", text(main, R.id.expenses_report_fragment_totalExpenses));
    }

    @Test
    public void expenseWithAFutureDateOrNoAmountIsRefused() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        expenseList(main);
        ExpensesCreate create = createExpense(main);
        // A date one day after today is refused with an error on the date field, not a toast.
        click(create, R.id.expenses_create_selectExpenseDate);
        pickDate(TODAY.plusDays(1));
        type(create, R.id.expenses_create_description, "Projector bulb");
        type(create, R.id.expenses_create_amount, "3200");
        select(create, R.id.expenses_create_paymentMode, 1);
        select(create, R.id.expenses_create_categoryList, 4);
        save(create, R.id.menu_save_data);
        assertEquals("You can not enter advance date from the current date.", error(create, R.id.expenses_create_expenseDate));

        // After the date is fixed, an emptied amount is the next field refused, and the expense
        // count stays four.
        click(create, R.id.expenses_create_selectExpenseDate);
        pickDate(TODAY);
        type(create, R.id.expenses_create_amount, "");
        save(create, R.id.menu_save_data);
        assertEquals("Please enter expense amount", error(create, R.id.expenses_create_amount));
        assertFalse(create.isFinishing());
        assertEquals(4, server.data().getJSONArray("expenses").length());
    }

    @Test
    public void addedCategoryAndVendorAreSavedAndOffered() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        expenseList(main);
        ExpensesCreate create = createExpense(main);
        // The add-category popup saves to the server and the new name is offered at once in the
        // category spinner.
        click(create, R.id.expenses_create_addCategory);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_category_addCategory)).setText("Internet");
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_category_save).performClick();
        settle();
        assertEquals("Category added successfully.", toast());
        Spinner categories = create.findViewById(R.id.expenses_create_categoryList);
        // The spinner holds one entry more than the server list, so the category at server index 4
        // shows at spinner position 5.
        assertEquals(6, categories.getCount());
        assertEquals("Internet", categories.getItemAtPosition(5));
        assertEquals("Internet", server.data().getJSONArray("expenseCategories").getJSONObject(4).getString("name"));

        click(create, R.id.expenses_create_addVendor);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_add_vendor_name)).setText("Quick Repairs");
        ((EditText) popup.findViewById(R.id.popup_add_vendor_pincode)).setText("302010");
        ((EditText) popup.findViewById(R.id.popup_add_vendor_mobileNumber)).setText("9829000009");
        popup.findViewById(R.id.popup_add_vendor_save).performClick();
        settle();
        assertEquals("Vendor added successfully.", toast());
        Spinner vendors = create.findViewById(R.id.expenses_create_vendorList);
        // The same offset applies to vendors: server index 3 is spinner position 4.
        assertEquals("Quick Repairs", vendors.getItemAtPosition(4));
        JSONObject vendor = server.data().getJSONArray("vendors").getJSONObject(3);
        assertEquals("Quick Repairs", vendor.getString("name"));
        assertEquals("9829000009", vendor.getString("contactNo"));
    }


    @Test
    public void expenseReportShowsAnIncomeOverOneCroreExactly() throws Exception {
        // One extra payment of 17000001 dated yesterday raises the income to 55000 + 17000001 =
        // 17055001.
        server.data().getJSONArray("payments").put(new JSONObject().put("receiptNo", "1009").put("studentId", 5)
                .put("amount", 17000001).put("date", TODAY.minusDays(1).toString()).put("paymentMode", 1)
                .put("chequeNo", JSONObject.NULL).put("bankDetail", "").put("chequeDate", JSONObject.NULL));
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        expenseList(main);
        assertEquals("Total Income\n\u20B9 17055001", text(main, R.id.expenses_report_fragment_totalIncome));
        // The expected text is built by the same double-to-string concatenation as the app's:
        // values from ten million up print in scientific form, 17034451.0 giving "1.7034451E7".
        assertEquals("Profit\n\u20B9 " + (17055001 - 20550.0), text(main, R.id.expenses_report_fragment_profit));
    }

    @Test
    public void leavingTheExpenseReportWhileItLoadsDoesNotCrash() {
        leaveMainRowWhileLoading(0, R.id.activity_main_expense_layout);
    }

    @Test
    public void pickedExpenseDateIsKeptWhenTheScreenIsRecreated() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        expenseList(main);
        ExpensesCreate create = createExpense(main);
        type(create, R.id.expenses_create_description, "Projector bulb");
        type(create, R.id.expenses_create_amount, "3200");
        // Robolectric keeps the controller of the started activity in a private shadow field;
        // recreating through it mimics a configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(create), "controller");
        controller.recreate(); // the user turns the device
        create = (ExpensesCreate) controller.get();
        settle();
        // The date picked in createExpense is still shown after recreation and is the one saved.
        assertEquals(TODAY.format(DMY), text(create, R.id.expenses_create_expenseDate));
        select(create, R.id.expenses_create_paymentMode, 1);
        select(create, R.id.expenses_create_categoryList, 4);
        save(create, R.id.menu_save_data);
        assertEquals("Expense added successfully", toast());
        assertEquals(TODAY.toString(), server.data().getJSONArray("expenses").getJSONObject(4).getString("date"));
    }

    @Test
    public void expenseWithoutLoadedChoicesIsRefusedAndCategoryAndVendorCanStillBeAdded() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        expenseList(main);
        // Requests made while the base URL is unreachable fail, so ExpensesCreate opens without
        // its choice lists and shows the generic error toast.
        String baseUrl = baseUrl(UNREACHABLE);
        click(main, R.id.expenses_report_fragment_createExpense);
        ExpensesCreate create = next(main, ExpensesCreate.class);
        settle();
        assertEquals("Sorry, something went wrong", toast());
        // The old URL is put back so the later save and add requests reach the server again.
        baseUrl(baseUrl);
        click(create, R.id.expenses_create_selectExpenseDate);
        pickDate(TODAY);
        type(create, R.id.expenses_create_description, "Projector bulb");
        type(create, R.id.expenses_create_amount, "3200");
        // With no payment modes loaded the save stops at payment mode, and nothing is stored.
        save(create, R.id.menu_save_data);
        assertEquals("Please select payment mode", toast());
        assertFalse(create.isFinishing());
        assertEquals(4, server.data().getJSONArray("expenses").length());

        // Adding a category or vendor still works after the failed load and ends up at the same
        // spinner positions as in the normal case.
        click(create, R.id.expenses_create_addCategory);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_category_addCategory)).setText("Internet");
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_category_save).performClick();
        settle();
        assertEquals("Category added successfully.", toast());
        assertEquals("Internet", ((Spinner) create.findViewById(R.id.expenses_create_categoryList)).getItemAtPosition(5));

        click(create, R.id.expenses_create_addVendor);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_vendor_name)).setText("Quick Repairs");
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_add_vendor_save).performClick();
        settle();
        assertEquals("Vendor added successfully.", toast());
        assertEquals("Quick Repairs", ((Spinner) create.findViewById(R.id.expenses_create_vendorList)).getItemAtPosition(4));
    }

    // Inquiries

    @Test
    public void inquiryListShowsTheBranchsInquiries() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        RecyclerView list = inquiryList(main);
        // The server holds three inquiries while this list shows two.
        assertEquals(2, list.getAdapter().getItemCount());
        View riya = row(list, 0);
        // The seeded inquiry has no middle name, so the joined name keeps two spaces.
        assertEquals("Riya  Sethi", text(riya, R.id.inquiry_details_adapter_studentName));
        assertEquals("Ajay Sethi", text(riya, R.id.inquiry_details_adapter_parentName));
        assertEquals("9830000001", text(riya, R.id.inquiry_details_adapter_studentNumber));
        assertEquals("9830000002, 9830000003", text(riya, R.id.inquiry_details_adapter_parentNumber));
        assertEquals("Class 12", text(riya, R.id.inquiry_details_adapter_className));
        assertEquals(TODAY.plusDays(2).format(DMY), text(riya, R.id.inquiry_details_adapter_followUpDate));
        View kunal = row(list, 1);
        // An inquiry without a student number shows a dash; parent numbers are joined with a comma
        // and a space.
        assertEquals("-", text(kunal, R.id.inquiry_details_adapter_studentNumber));
        assertEquals("9830000004", text(kunal, R.id.inquiry_details_adapter_parentNumber));
    }

    @Test
    public void addedInquiryWithThreeParentNumbersIsSavedAndListed() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        RecyclerView list = inquiryList(main);
        InquiryDetailsAdd add = addInquiry(main);
        fillInquiry(add, "9840000002");
        ViewGroup numbers = numberRows(add);
        // Each tap on the first row's add button adds a number row; at three rows the button is
        // hidden.
        numbers.getChildAt(0).findViewById(R.id.inquiry_details_add_newNumber).performClick();
        numbers.getChildAt(0).findViewById(R.id.inquiry_details_add_newNumber).performClick();
        assertEquals(3, numbers.getChildCount());
        assertEquals(View.GONE, numbers.getChildAt(0).findViewById(R.id.inquiry_details_add_newNumber).getVisibility());
        number(numbers, 1, "9840000003");
        number(numbers, 2, "9840000004");
        click(add, R.id.inquiry_details_add_followupDate);
        pickDate(TODAY.plusDays(3));
        save(add, R.id.menu_save_data);
        assertEquals("Inquiry added successfully", toast());
        assertTrue(add.isFinishing());

        JSONObject inquiry = server.data().getJSONArray("inquiries").getJSONObject(3);
        assertEquals("Tara", inquiry.getString("firstName"));
        // Parent numbers are saved as a JSON array in row order; Class 11 at spinner position 1 is
        // saved as classId 1.
        assertEquals("[\"9840000002\",\"9840000003\",\"9840000004\"]", inquiry.getJSONArray("parentNumbers").toString());
        assertEquals(1, inquiry.getInt("classId"));
        assertEquals(TODAY.plusDays(3).toString(), inquiry.getString("followUpDate"));
        assertEquals(1, inquiry.getInt("branchId"));

        // After returning, the new inquiry is the third row, its name joined from first, middle
        // and last.
        comeBack(main);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tara Devi Menon", text(row(list, 2), R.id.inquiry_details_adapter_studentName));
        assertEquals("9840000002, 9840000003, 9840000004", text(row(list, 2), R.id.inquiry_details_adapter_parentNumber));
    }

    @Test
    public void editedInquiryComesFilledAndIsSavedAndListed() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        RecyclerView list = inquiryList(main);
        row(list, 0).findViewById(R.id.inquiry_details_adapter_edit).performClick();
        InquiryDetailsAdd edit = next(main, InquiryDetailsAdd.class);
        settle();
        assertEquals("Riya", text(edit, R.id.inquiry_details_add_firstName));
        assertEquals("Ajay Sethi", text(edit, R.id.inquiry_details_add_parentsName));
        assertEquals("riya.sethi@mail.example", text(edit, R.id.inquiry_details_add_studentEmail));
        assertEquals("Will visit with parents", text(edit, R.id.inquiry_details_add_remarks));
        // The edit form shows the follow-up date with the full English month name, unlike the
        // list's numeric month.
        assertEquals(TODAY.plusDays(2).format(DateTimeFormatter.ofPattern("dd-MMMM-yyyy", Locale.ENGLISH)),
                text(edit, R.id.inquiry_details_add_followupDate));
        ViewGroup numbers = numberRows(edit);
        assertEquals(2, numbers.getChildCount());
        assertEquals("9830000003", text(numbers.getChildAt(1), R.id.inquiry_details_add_parentsNumber));

        assertEquals("Class 12", ((Spinner) edit.findViewById(R.id.inquiry_details_add_class)).getSelectedItem());

        // The form asks for a middle name, which the seeded inquiry lacks.
        type(edit, R.id.inquiry_details_add_middleName, "Kumari");
        type(edit, R.id.inquiry_details_add_parentsName, "Ajay Kumar Sethi");
        save(edit, R.id.menu_save_data);
        assertEquals("Inquiry updated successfully", toast());
        assertTrue(edit.isFinishing());
        JSONObject inquiry = server.data().getJSONArray("inquiries").getJSONObject(0);
        assertEquals("Ajay Kumar Sethi", inquiry.getString("parentName"));
        assertEquals("Kumari", inquiry.getString("middleName"));
        // Class 12 is saved as classId 2, and the update keeps the inquiry count at three.
        assertEquals(2, inquiry.getInt("classId"));
        assertEquals("Will visit with parents", inquiry.getString("remark"));
        assertEquals(3, server.data().getJSONArray("inquiries").length());

        comeBack(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Riya Kumari Sethi", text(row(list, 0), R.id.inquiry_details_adapter_studentName));
        assertEquals("Ajay Kumar Sethi", text(row(list, 0), R.id.inquiry_details_adapter_parentName));
    }

    @Test
    public void inquiryWithAPastFollowUpOrAShortParentNumberIsRefused() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        inquiryList(main);
        InquiryDetailsAdd add = addInquiry(main);
        // A five-digit parent number is kept so that, once the past follow-up date is replaced by
        // today, the number check is the one that refuses the save.
        fillInquiry(add, "98400");
        click(add, R.id.inquiry_details_add_followupDate);
        pickDate(TODAY.minusDays(1));
        save(add, R.id.menu_save_data);
        assertEquals("You cannot select previous date.", toast());

        click(add, R.id.inquiry_details_add_followupDate);
        pickDate(TODAY);
        save(add, R.id.menu_save_data);
        assertEquals("Please enter valid parent mobile number", toast());
        assertFalse(add.isFinishing());
        // Neither refused save adds an inquiry.
        assertEquals(3, server.data().getJSONArray("inquiries").length());
    }


    @Test
    public void inquiryWithoutALoadedClassListIsRefused() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        inquiryList(main);
        // The class list load fails while the URL is unreachable, so the filled form is refused
        // for having no class.
        String baseUrl = baseUrl(UNREACHABLE);
        InquiryDetailsAdd add = addInquiry(main);
        assertEquals("Sorry, something went wrong", toast());
        baseUrl(baseUrl);
        fillInquiry(add, "9840000002");
        click(add, R.id.inquiry_details_add_followupDate);
        pickDate(TODAY.plusDays(3));
        save(add, R.id.menu_save_data);
        assertEquals("Select class name", toast());
        assertFalse(add.isFinishing());
        assertEquals(3, server.data().getJSONArray("inquiries").length());
    }

    @Test
    public void leavingTheInquiryListWhileItLoadsDoesNotCrash() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        // The inquiry row is opened while the task queue is held, so the screen is destroyed
        // before its load starts.
        leaveBeforeLoading(main, () -> main.findViewById(R.id.activity_main_inquiry_layout).performClick());
    }

    // Helpers

    /** A base URL where nothing answers: the app's requests fail as with no network. */
    static final String UNREACHABLE = "http://institute.example:81/";

    /** Sets the base URL the app's requests go to; returns the one it replaces. */
    static String baseUrl(String url) {
        // Both the tests and the app read the base URL from the CCPreferences file under the key
        // BaseUrl.
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        // May be null when no URL was set; callers put back whatever this returns.
        String old = preferences.getString("BaseUrl", null);
        // commit writes synchronously, so the next request the app makes already sees the new URL.
        preferences.edit().putString("BaseUrl", url).commit();
        return old;
    }

    /**
     * The user leaves before the load's background step has started: with the app's task queue
     * held, opens the screen and destroys the activity, then lets the load run and runs what it
     * posts. An exception there fails the test.
     */
    static void leaveBeforeLoading(Activity activity, Runnable open) {
        // Released only after the activity is destroyed, which is what keeps the load from
        // starting earlier.
        CountDownLatch left = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this waiting task holds back every AsyncTask
        // queued after it, including the screen's load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag the catch cleared, so the executor's thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
        });
        // Taken before opening, since the controller is needed to destroy this activity.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        open.run();
        // Runs the main-thread work of opening the screen; the load itself stays queued behind the
        // waiting task.
        shadowOf(Looper.getMainLooper()).idle();
        // Pause, stop and destroy run in lifecycle order before the load is let go.
        controller.pause().stop().destroy();
        left.countDown();
        // The held load now runs and posts its result to the destroyed screen; an exception thrown
        // there fails the test.
        finishLoads();
    }

    /** Opens the fees row and waits for the first batch's students, laid out. */
    static ListView feeList(MainActivity main) {
        openRow(main, R.id.activity_main_fees_layout);
        ListView list = main.findViewById(R.id.fees_list_studentList);
        // The adapter is set only once the first batch's students have loaded, so waiting for it
        // means the rows exist.
        waitFor("the batch's students", () -> list.getAdapter() != null);
        settle();
        // Laid out so getChildAt returns rows; the list has no child views before layout.
        layout(list);
        return list;
    }

    /** Taps the pay icon of a fee row and waits for FeesPay's details. */
    static FeesPay payFees(MainActivity main, ListView list, int position) {
        // Laid out again because the list may have been rebuilt since it was last used, for
        // example after returning from FeesPay.
        layout(list);
        list.getChildAt(position).findViewById(R.id.fees_list_adapter_payFees).performClick();
        FeesPay pay = next(main, FeesPay.class);
        settle();
        return pay;
    }

    /** Opens the payment history popup of FeesPay; its rows. */
    static LinearLayout history(FeesPay pay) {
        pay.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info_fees_details));
        // The returned layout is inside the latest dialog, so the history popup must still be that
        // dialog when its rows are read.
        return (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.popup_fees_full_details_paidFees);
    }

    /** Opens the expense row and waits for the report, laid out. */
    static ListView expenseList(MainActivity main) {
        openRow(main, R.id.activity_main_expense_layout);
        ListView list = main.findViewById(R.id.expenses_report_fragment_expensesList);
        // The report sets its adapter once the expenses are loaded; unlike the fee list there is
        // no extra settle before layout.
        waitFor("the expenses", () -> list.getAdapter() != null);
        layout(list);
        return list;
    }

    /** Taps the report's button and picks today as the expense date. */
    static ExpensesCreate createExpense(MainActivity main) {
        click(main, R.id.expenses_report_fragment_createExpense);
        ExpensesCreate create = next(main, ExpensesCreate.class);
        settle();
        // The date is picked here, so tests that want another date pick again over it.
        click(create, R.id.expenses_create_selectExpenseDate);
        pickDate(TODAY);
        return create;
    }

    /** Opens the inquiry row and waits for the list. */
    static RecyclerView inquiryList(MainActivity main) {
        openRow(main, R.id.activity_main_inquiry_layout);
        RecyclerView list = main.findViewById(R.id.inquiry_details_fragment_inquiryList);
        // The RecyclerView is not laid out here; row reads go through the row helper.
        waitFor("the inquiries", () -> list.getAdapter() != null);
        return list;
    }

    /** The list's add item. */
    static InquiryDetailsAdd addInquiry(MainActivity main) {
        // The add item belongs to the fragment in the main frame, so the menu item is sent to that
        // fragment directly.
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.activity_main_frameLayout);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_inquiry));
        InquiryDetailsAdd add = next(main, InquiryDetailsAdd.class);
        settle();
        return add;
    }

    /** Fills the required fields of a new inquiry, with one parent number; no follow-up date. */
    static void fillInquiry(InquiryDetailsAdd add, String parentNumber) {
        // First, middle and last names are all filled because the form asks for each; the
        // follow-up date is left to the test.
        type(add, R.id.inquiry_details_add_firstName, "Tara");
        type(add, R.id.inquiry_details_add_middleName, "Devi");
        type(add, R.id.inquiry_details_add_lastName, "Menon");
        type(add, R.id.inquiry_details_add_parentsName, "Ravi Menon");
        type(add, R.id.inquiry_details_add_studentNumber, "9840000001");
        // Only the first number row exists in a new form; tests add more rows themselves.
        number(numberRows(add), 0, parentNumber);
        select(add, R.id.inquiry_details_add_class, 1); // Class 11
        type(add, R.id.inquiry_details_add_discussedWith, "Vikram Sharma");
        type(add, R.id.inquiry_details_add_inquiryDetails, "Wants the XI batch");
    }

    /**
     * The container of the parent number rows, one child per number.
     */
    static ViewGroup numberRows(InquiryDetailsAdd add) {
        return add.findViewById(R.id.view_mobile_number_content);
    }

    /**
     * Types a number into the parent-number field of the given row; the row must already exist.
     */
    static void number(ViewGroup rows, int row, String number) {
        ((EditText) rows.getChildAt(row).findViewById(R.id.inquiry_details_add_parentsNumber)).setText(number);
    }

    /**
     * Looks up the spinner by id and selects by position, so positions depend on the order of the
     * loaded choices.
     */
    static void select(Activity activity, int id, int position) {
        select((Spinner) activity.findViewById(id), position);
    }

    /**
     * Reads a text view from the most recently shown dialog, so the popup in question must be the
     * latest one.
     */
    static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /**
     * The child must be a TextView; dividers in the history are skipped by reading only even
     * indices.
     */
    static String line(ViewGroup group, int child) {
        return ((TextView) group.getChildAt(child)).getText().toString();
    }

    /**
     * Returns null when the field shows no error, so a missing error fails an assertEquals against
     * a message.
     */
    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
