/*
 * Robolectric tests for the SMS screen, its templates and history, and the notes screen with image
 * and PDF attachments. Each test opens the SMS or notes screen, works its views, dialogs and
 * toolbar items, then checks toasts, screen texts and `server.data()`. `sentSms` returns only the
 * records after the `SEED_SMS` seeded ones, so its counts cover what one test sent. The notes
 * tests write files under external storage and register the images with `MediaProvider` so the
 * gallery's query finds them. The gallery is built as its own activity, and `pick` hands its
 * result back to the main screen.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS to students, parents, faculty and typed numbers, templates, SMS history and notes with attachments. */
public class SmsNotesTest extends AppTest {

    /** The seed holds eight SMS. */
    static final int SEED_SMS = 8;

    @Test
    public void smsToParentsOfABatchRecordsOneMessagePerGuardian() throws Exception {
        // Tapping student opens a dialog titled with the current batch; select-all ticks every
        // student, and done closes it.
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_student);
        Dialog dialog = listDialog();
        assertEquals("XI Science A", String.valueOf(shadowOf(dialog).getTitle()));
        tap(dialog, R.id.dialog_send_sms_select_all);
        layout(dialog.findViewById(R.id.dialog_send_sms_list));
        tap(dialog, R.id.dialog_send_sms_done);
        assertFalse(dialog.isShowing());

        tap(screen, R.id.send_sms_fragment_smsParents);
        // Parents mode swaps the numbers field to the guardians' numbers, one per guardian, here
        // five.
        assertEquals("9820000003, 9820000006, 9820000001, 9820000002, 9820000004", text(screen, R.id.send_sms_fragment_studentList));
        tap(screen, R.id.send_sms_fragment_dearStudent);
        type(main, R.id.send_sms_fragment_message, "Classes resume on Monday.");
        send(main);

        assertEquals("SMS Send Successfully...", toast());
        List<JSONObject> sent = sentSms();
        // One record is stored per number, and each carries the same prefixed message.
        assertEquals(5, sent.size());
        assertEquals("Mahesh Patel", sent.get(0).getString("name"));
        assertEquals("9820000004", sent.get(4).getString("number"));
        for (JSONObject sms : sent) {
            assertEquals("Dear Student, Classes resume on Monday.", sms.getString("message"));
        }
        // A successful send clears the numbers field, and the keyboard then types into it again.
        assertEquals("", text(screen, R.id.send_sms_fragment_studentList));
        press(main, "98");
        assertEquals("98", text(screen, R.id.send_sms_fragment_studentList));
    }

    @Test
    public void searchNarrowsTheBatchAndBothSendsToTheStudentAndGuardianAsDearParent() throws Exception {
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_student);
        Dialog dialog = listDialog();
        ListView list = dialog.findViewById(R.id.dialog_send_sms_list);
        ((SearchView) dialog.findViewById(R.id.dialog_send_sms_search)).setQuery("diya", false);
        // The search filters the dialog's list asynchronously, so the test waits until only Diya's
        // row is left.
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        layout(list);
        list.getChildAt(0).performClick();
        tap(dialog, R.id.dialog_send_sms_done);

        // With Diya ticked and parents mode not chosen, both her own number and her guardian's are
        // used.
        assertEquals("9810000002, 9820000003", text(screen, R.id.send_sms_fragment_studentList));
        type(main, R.id.send_sms_fragment_message, "Diya did well in the test.");
        send(main);

        List<JSONObject> sent = sentSms();
        assertEquals(2, sent.size());
        assertEquals("Diya  Patel", sent.get(0).getString("name"));
        assertEquals("Mahesh Patel", sent.get(1).getString("name"));
        // The guardian's record is prefixed "Dear Parent," even though the message was typed once.
        assertEquals("Dear Parent, Diya did well in the test.", sent.get(1).getString("message"));
    }

    @Test
    public void smsToFacultyRecordsTheChosenMembers() throws Exception {
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_faculty);
        Dialog dialog = listDialog();
        assertEquals("Faculty List", String.valueOf(shadowOf(dialog).getTitle()));
        ListView list = dialog.findViewById(R.id.dialog_send_sms_list);
        // Children 1 and 2 are the faculty with numbers ending 0002 and 0003; faculty mode
        // switches the label to "Dear Faculty,".
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        tap(dialog, R.id.dialog_send_sms_done);

        assertEquals("9876500002, 9876500003", text(screen, R.id.send_sms_fragment_studentList));
        assertEquals("Dear Faculty,", text(screen, R.id.textViewSelect));
        type(main, R.id.send_sms_fragment_message, "Staff meeting at 5 PM.");
        send(main);

        assertEquals("SMS Send Successfully...", toast());
        List<JSONObject> sent = sentSms();
        assertEquals(2, sent.size());
        assertEquals("Neha Verma", sent.get(0).getString("name"));
        assertEquals("Amit Gupta", sent.get(1).getString("name"));
        assertEquals("Dear Faculty, Staff meeting at 5 PM.", sent.get(1).getString("message"));
    }

    @Test
    public void facultyUntickedAfterSelectAllOrHiddenByASearchStayAsChosen() throws Exception {
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_faculty);
        Dialog dialog = listDialog();
        ListView list = dialog.findViewById(R.id.dialog_send_sms_list);
        tap(dialog, R.id.dialog_send_sms_select_all);
        layout(list);
        // After select-all, children 0 and 3 are unticked; `redraw` re-binds the rows so the
        // chosen set must come from the adapter state, not the checkbox views.
        list.getChildAt(0).performClick();
        list.getChildAt(3).performClick();
        redraw(list);
        tap(dialog, R.id.dialog_send_sms_done);
        assertEquals("9876500002, 9876500003", text(screen, R.id.send_sms_fragment_studentList));

        tap(screen, R.id.send_sms_fragment_faculty);
        dialog = listDialog();
        ListView faculty = dialog.findViewById(R.id.dialog_send_sms_list);
        faculty.getChildAt(1).performClick();
        ((SearchView) dialog.findViewById(R.id.dialog_send_sms_search)).setQuery("amit", false);
        waitFor("the search", () -> faculty.getAdapter().getCount() == 1);
        redraw(faculty);
        faculty.getChildAt(0).performClick();
        tap(dialog, R.id.dialog_send_sms_done);
        // The second dialog's tap on child 1, made before the "amit" search hid that row, still
        // counts alongside the searched-for Amit, and the result matches the first selection.
        assertEquals("9876500002, 9876500003", text(screen, R.id.send_sms_fragment_studentList));
        type(main, R.id.send_sms_fragment_message, "Staff meeting at 5 PM.");
        send(main);
        assertEquals(2, sentSms().size());
    }

    @Test
    public void studentsUntickedAfterSelectAllOrHiddenByASearchStayAsChosen() throws Exception {
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_student);
        Dialog dialog = listDialog();
        ListView list = dialog.findViewById(R.id.dialog_send_sms_list);
        tap(dialog, R.id.dialog_send_sms_select_all);
        layout(list);
        list.getChildAt(0).performClick();
        redraw(list);
        tap(dialog, R.id.dialog_send_sms_done);
        tap(screen, R.id.send_sms_fragment_smsParents);
        // Unticking child 0 after select-all drops guardian 9820000003, leaving the other four
        // guardians.
        assertEquals("9820000006, 9820000001, 9820000002, 9820000004", text(screen, R.id.send_sms_fragment_studentList));

        tap(screen, R.id.send_sms_fragment_student);
        dialog = listDialog();
        ListView students = dialog.findViewById(R.id.dialog_send_sms_list);
        students.getChildAt(0).performClick();
        ((SearchView) dialog.findViewById(R.id.dialog_send_sms_search)).setQuery("aarav", false);
        waitFor("the search", () -> students.getAdapter().getCount() == 1);
        redraw(students);
        students.getChildAt(0).performClick();
        tap(dialog, R.id.dialog_send_sms_done);
        // Diya, ticked before the search hid her, and Aarav are both sent to with their student
        // and guardian numbers. Aarav has two guardians, which gives five numbers and five
        // records.
        assertEquals("9810000002, 9820000003, 9810000001, 9820000001, 9820000002", text(screen, R.id.send_sms_fragment_studentList));
        type(main, R.id.send_sms_fragment_message, "Parents meeting on Saturday.");
        send(main);
        assertEquals(5, sentSms().size());
    }

    @Test
    public void leavingTheSmsHistoryWhileItLoadsDoesNotCrash() {
        MainActivity main = openSms();
        // The history tab starts its own load, so this test leaves that tab mid-load.
        leaveWhileLoading(main, () -> content(main).findViewById(R.id.send_sms_main_fragment_SMSHistoryTab).performClick());
    }

    @Test
    public void leavingTheNotesScreenWhileItLoadsDoesNotCrash() {
        leaveMainRowWhileLoading(0, R.id.activity_main_send_attachment_layout);
    }

    @Test
    public void leavingTheSmsScreenWhileItLoadsDoesNotCrash() {
        leaveMainRowWhileLoading(0, R.id.activity_main_send_sms_layout);
    }

    @Test
    public void smsToTypedNumbersRecordsEachNumber() throws Exception {
        MainActivity main = openSms();
        // Typed numbers are split on commas, and each gets its own record.
        type(main, R.id.send_sms_fragment_studentList, "9876543210,98765");
        type(main, R.id.send_sms_fragment_message, "Admissions are open.");
        send(main);

        assertEquals("SMS Send Successfully...", toast());
        List<JSONObject> sent = sentSms();
        assertEquals(2, sent.size());
        assertEquals("9876543210", sent.get(0).getString("number"));
        assertEquals("Dear Student, Admissions are open.", sent.get(0).getString("message"));
        assertEquals("Success", sent.get(0).getString("errorMessage"));
        // The five-digit number is still recorded, but with "Invalid Mobile Number" in place of
        // "Success".
        assertEquals("Invalid Mobile Number", sent.get(1).getString("errorMessage"));
    }

    @Test
    public void customSmsWithoutNumbersOrMessageIsRefused() throws Exception {
        MainActivity main = openSms();
        type(main, R.id.send_sms_fragment_message, "Admissions are open.");
        send(main);
        assertEquals("Please put mobile number", toast());

        type(main, R.id.send_sms_fragment_studentList, "9876543210");
        type(main, R.id.send_sms_fragment_message, "");
        send(main);
        assertEquals("Please enter message", toast());
        // Neither refused send adds to the eight seeded SMS.
        assertEquals(SEED_SMS, server.data().getJSONArray("sms").length());
    }

    @Test
    public void customNumbersCanBeTypedAfterTappingCustomOrVisitingStudentMode() throws Exception {
        MainActivity main = openSms();
        View screen = content(main);
        tap(screen, R.id.send_sms_fragment_custom);
        press(main, "98");
        assertEquals("98", text(screen, R.id.send_sms_fragment_studentList));

        tap(screen, R.id.send_sms_fragment_student);
        tap(listDialog(), R.id.dialog_send_sms_cancel);
        tap(screen, R.id.send_sms_fragment_student);
        tap(listDialog(), R.id.dialog_send_sms_cancel);
        press(main, "7");
        // After the student dialog has been opened and cancelled twice, key presses no longer
        // reach the field until custom is tapped again.
        assertEquals("", text(screen, R.id.send_sms_fragment_studentList));
        tap(screen, R.id.send_sms_fragment_custom);
        press(main, "76");
        assertEquals("76", text(screen, R.id.send_sms_fragment_studentList));
    }

    @Test
    public void templateFillsTheMessageAndANewTemplateIsSavedAndListed() throws Exception {
        MainActivity main = openSms();
        Spinner templates = content(main).findViewById(R.id.send_sms_fragment_templateList);
        // Picking the template at index 2 copies its content into the message field.
        select(templates, 2);
        assertEquals("This is a reminder that the next fee instalment is due this week.", text(main, R.id.send_sms_fragment_message));

        tap(content(main), R.id.send_sms_fragment_addTemplate);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_template_title)).setText("Result Day");
        ((EditText) popup.findViewById(R.id.popup_template_content)).setText("Results will be announced on Friday.");
        tap(popup, R.id.popup_template_save);
        settle();

        assertEquals("Template Successfully Added", toast());
        JSONArray saved = server.data().getJSONArray("smsTemplates");
        // The new template is stored third, after the two seeded ones.
        assertEquals(3, saved.length());
        assertEquals("Result Day", saved.getJSONObject(2).getString("name"));
        // The spinner holds one entry more than the stored templates, and the new template appears
        // at index 3.
        assertEquals(4, templates.getAdapter().getCount());
        select(templates, 3);
        assertEquals("Results will be announced on Friday.", text(main, R.id.send_sms_fragment_message));
    }

    @Test
    public void templateNeedsBothTitleAndMessage() throws Exception {
        MainActivity main = openSms();
        tap(content(main), R.id.send_sms_fragment_addTemplate);
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText title = popup.findViewById(R.id.popup_template_title);
        EditText message = popup.findViewById(R.id.popup_template_content);
        tap(popup, R.id.popup_template_save);
        // Each missing field is shown as an error on that EditText; the popup stays open and
        // nothing is stored.
        assertEquals("Please enter template title", String.valueOf(title.getError()));

        title.setText("Result Day");
        tap(popup, R.id.popup_template_save);
        assertEquals("Please enter template message", String.valueOf(message.getError()));
        assertTrue(popup.isShowing());
        assertEquals(2, server.data().getJSONArray("smsTemplates").length());
    }

    @Test
    public void historyShowsTheDayLoadsMoreAndAnotherDay() throws Exception {
        MainActivity main = openSms();
        tap(content(main), R.id.send_sms_main_fragment_SMSHistoryTab);
        settle();
        View screen = content(main);
        // Today's totals count every SMS sent today (6), split into 4 succeeded and 2 failed.
        assertEquals("Total Sent \n6", text(screen, R.id.sms_history_fragment_totalSMS));
        assertEquals("Success \n4", text(screen, R.id.sms_history_fragment_successSMS));
        assertEquals("Failed \n2", text(screen, R.id.sms_history_fragment_failedSMS));
        ListView list = screen.findViewById(R.id.sms_history_fragment_SMSList);
        assertEquals(1, list.getFooterViewsCount());
        // The "load more" footer is counted by `getCount`, so the first page holds five rows.
        assertEquals(5, list.getCount() - 1);
        assertEquals("YASH AGARWAL", text(historyRow(list, 0), R.id.sms_history_adapter_studenName));
        assertEquals("(9810000007)", text(historyRow(list, 0), R.id.sms_history_adapter_mobilenumber));

        // Asks the adapter for the footer's view at the last position, since that view is what
        // takes the click.
        View loadMore = list.getAdapter().getView(list.getCount() - 1, null, list);
        loadMore.performClick();
        settle();
        // Loading the rest removes the footer, leaving all six of today's rows.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(6, list.getCount());
        assertEquals("ISHITA KAPOOR", text(historyRow(list, 5), R.id.sms_history_adapter_studenName));

        shadowOf(main).clickMenuItem(R.id.menu_choose_date);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDate(yesterday);
        settle();
        // The chosen day is shown as, for example, "Monday, March 04, 2024" in English, and the
        // totals and list switch to that day.
        assertEquals(yesterday.format(DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy", Locale.ENGLISH)),
                text(screen, R.id.sms_history_fragment_date));
        assertEquals("Total Sent \n1", text(screen, R.id.sms_history_fragment_totalSMS));
        assertEquals(1, list.getCount());
        assertEquals("ROHAN DEV MISHRA", text(historyRow(list, 0), R.id.sms_history_adapter_studenName));
    }

    @Test
    public void leavingTheSmsScreenTakesItsMenuAlong() throws Exception {
        MainActivity main = openSms();
        waitFor("the send item", () -> toolbarMenu(main).findItem(R.id.send_sms) != null);
        openRow(main, R.id.activity_main_send_attachment_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening another main row removes both the SMS screen's send item from the toolbar and
        // the SMS fragment itself.
        assertNull(toolbarMenu(main).findItem(R.id.send_sms));
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SendSMSFragment);
        }
    }

    @Test
    public void notesGoToTheChosenStudentsWithImagesAndAPdf() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        List<File> images = images(root, 3);
        File pdf = write(new File(root, "Documents/Algebra.pdf"), PDF);
        MainActivity main = openNotes();
        View screen = content(main);
        // Batch entry 1 is batch id 2; its children 0 and 2 are students 5 and 7.
        select(screen.findViewById(R.id.send_notes_fragment_batchList), 1);
        settle();
        ListView students = screen.findViewById(R.id.send_notes_fragment_studentList);
        layout(students);
        assertEquals("Rohan Dev Mishra", text(students.getChildAt(0), R.id.send_notes_adapter_studentName));
        students.getChildAt(0).performClick();
        students.getChildAt(2).performClick();

        CustomGalleryActivity gallery = gallery(main, R.id.send_notes_fragment_attachImage);
        assertEquals("Select Image", String.valueOf(gallery.getSupportActionBar().getTitle()));
        GridView grid = gallery.findViewById(R.id.custom_gallery_activity_gridView);
        layout(grid);
        assertEquals(3, grid.getCount());
        tapImage(grid, 0);
        tapImage(grid, 2);
        // The gallery title counts the ticked images.
        assertEquals("2 selected", String.valueOf(gallery.getSupportActionBar().getTitle()));
        pick(main, gallery);

        gallery = gallery(main, R.id.send_notes_fragment_attachPDF);
        ListView pdfs = gallery.findViewById(R.id.custom_gallery_activity_listView);
        layout(pdfs);
        assertEquals("Algebra.pdf", text(pdfs.getChildAt(0), R.id.custom_gallery_adapter_fileName));
        pdfs.getChildAt(0).findViewById(R.id.custom_gallery_adapter_check).performClick();
        pick(main, gallery);

        ListView attachments = screen.findViewById(R.id.send_notes_fragment_attachmentList);
        layout(attachments);
        assertEquals(3, attachments.getCount());
        // Newest images come first: image 2, then image 0.
        assertEquals(images.get(2).getName(), text(attachments.getChildAt(0), R.id.send_notes_attachment_adapter_fileName));
        // Deleting the first attachment renumbers the rest from "1".
        attachments.getChildAt(0).findViewById(R.id.send_notes_attachment_adapter_delete).performClick();
        layout(attachments);
        assertEquals(2, attachments.getCount());
        assertEquals("1", text(attachments.getChildAt(0), R.id.send_notes_attachment_adapter_srNo));

        type(main, R.id.send_notes_fragment_title, "Chapter 3 notes");
        ((SearchView) screen.findViewById(R.id.send_notes_fragment_search)).setQuery("rohan", false);
        // The search narrows the list to Rohan, yet both ticked students are still sent to.
        waitFor("the search", () -> students.getAdapter().getCount() == 1);
        tap(screen, R.id.send_notes_fragment_send);
        settle();

        assertEquals("Notes sent successfully", toast());
        JSONObject note = server.data().getJSONArray("notes").getJSONObject(0);
        assertEquals("Chapter 3 notes", note.getString("title"));
        assertEquals(2, note.getInt("batchId"));
        assertEquals("[5,7]", note.getJSONArray("studentIds").toString());
        JSONArray files = note.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(images.get(0).getName(), files.getJSONObject(0).getString("name"));
        // Each image is sent as the Base64 of its file bytes, and the PDF with its byte length.
        assertEquals(Base64.getEncoder().encodeToString(PNG), files.getJSONObject(0).getString("data"));
        assertEquals("Algebra.pdf", files.getJSONObject(1).getString("name"));
        assertEquals(pdf.length(), files.getJSONObject(1).getLong("size"));
        // A successful send empties the attachment list.
        assertEquals(0, attachments.getCount());
    }

    @Test
    public void notesNeedAStudentAndATitle() throws Exception {
        MainActivity main = openNotes();
        View screen = content(main);
        tap(screen, R.id.send_notes_fragment_send);
        assertEquals("Please select at least one student", toast());

        tap(screen, R.id.send_notes_fragment_selectAll);
        ListView students = screen.findViewById(R.id.send_notes_fragment_studentList);
        layout(students);
        // After select-all, child 0 is unticked and the rows are re-bound, so the three remaining
        // ids are stored in list order.
        students.getChildAt(0).performClick();
        ((BaseAdapter) students.getAdapter()).notifyDataSetChanged();
        layout(students);
        tap(screen, R.id.send_notes_fragment_send);
        assertEquals("Please enter title", toast());
        assertEquals(0, server.data().getJSONArray("notes").length());

        type(main, R.id.send_notes_fragment_title, "Timetable");
        tap(screen, R.id.send_notes_fragment_send);
        settle();
        assertEquals("[4,1,3]", server.data().getJSONArray("notes").getJSONObject(0).getJSONArray("studentIds").toString());
    }

    @Test
    public void galleryRefusesAnEleventhImage() throws Exception {
        images(Environment.getExternalStorageDirectory(), 11);
        MainActivity main = openNotes();
        CustomGalleryActivity gallery = gallery(main, R.id.send_notes_fragment_attachImage);
        GridView grid = gallery.findViewById(R.id.custom_gallery_activity_gridView);
        layout(grid);
        for (int i = 0; i < 11; i++) {
            tapImage(grid, i);
        }
        // The eleventh tap is refused with a toast, so ten images are picked and attached.
        assertEquals("Can't upload more than 10 media items.", toast());
        assertEquals("10 selected", String.valueOf(gallery.getSupportActionBar().getTitle()));
        pick(main, gallery);
        ListView attachments = content(main).findViewById(R.id.send_notes_fragment_attachmentList);
        assertEquals(10, attachments.getCount());
    }

    // Helpers

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * PDF bytes written to disk; the notes test compares their length with the sent "size".
     */
    static final byte[] PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [] /Count 0 >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getBytes();

    static MainActivity openSms() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_send_sms_layout);
        return main;
    }

    /** Opens the notes screen and waits for the first batch's students. */
    static MainActivity openNotes() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_send_attachment_layout);
        ListView students = content(main).findViewById(R.id.send_notes_fragment_studentList);
        waitFor("the students", () -> students.getAdapter() != null && students.getAdapter().getCount() > 0);
        settle();
        return main;
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling lets click handlers and the work they post finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Dialog dialog, int id) {
        // A dialog's views live under its window's decor view.
        tap(dialog.getWindow().getDecorView(), id);
    }

    /** Types digits into the number field key by key, as the keyboard would. */
    static void press(MainActivity main, String digits) {
        EditText field = main.findViewById(R.id.send_sms_fragment_studentList);
        field.requestFocus();
        for (char digit : digits.toCharArray()) {
            // Digit key codes are consecutive, so '7' maps to KEYCODE_0 + 7, which is KEYCODE_7.
            // Only the characters '0' to '9' map correctly.
            int code = KeyEvent.KEYCODE_0 + (digit - '0');
            // Sending down and up key events, rather than calling `setText`, checks whether the
            // field really takes keyboard input.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<JSONObject> sentSms() throws Exception {
        JSONArray sms = server.data().getJSONArray("sms");
        List<JSONObject> sent = new ArrayList<>();
        // Skips the seeded records and keeps the rest in the order they were stored.
        for (int i = SEED_SMS; i < sms.length(); i++) {
            sent.add(sms.getJSONObject(i));
        }
        return sent;
    }

    /** Waits for the list dialog (students or faculty) that opens once its list is loaded. */
    static Dialog listDialog() {
        // The dialog counts only once it is showing and holds its list, so an earlier dialog does
        // not satisfy the wait.
        waitFor("the list dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_send_sms_list) != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lays out the list so that `getChildAt` returns rows.
        layout(dialog.findViewById(R.id.dialog_send_sms_list));
        return dialog;
    }

    static void send(MainActivity main) {
        // The send action sits on the toolbar menu. Idling and then settling lets the send and the
        // records it stores complete.
        shadowOf(main).clickMenuItem(R.id.send_sms);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** The list draws its rows again, as on a scroll. */
    static void redraw(ListView list) {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // Re-binds every visible row, as a scroll would.
        layout(list);
    }

    static View historyRow(ListView list, int position) {
        layout(list);
        // Like `listRow` but returns null for a missing row instead of failing.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static Menu toolbarMenu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders such as DCIM/Camera before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Writes count pictures under DCIM and adds each to the media store, as the media scanner would. */
    static List<File> images(File root, int count) throws Exception {
        // Registers the provider under the media store authority so that inserts and queries
        // through the content resolver reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        List<File> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Files are named by index, so the list returned keeps IMG_0 first.
            File image = write(new File(root, "DCIM/Camera/IMG_" + i + ".png"), PNG);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            images.add(image);
        }
        return images;
    }

    /** Taps an attach button and starts the gallery it asks for, as Android would. */
    static CustomGalleryActivity gallery(MainActivity main, int button) {
        tap(content(main), button);
        // Peeking leaves the started intent queued, so `pick` can take it later.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(CustomGalleryActivity.class, started.intent).setup().get();
    }

    static void tapImage(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.custom_gallery_adapter_image).performClick();
    }

    /** Taps the gallery's select item and hands its result back to the screen that started it. */
    static void pick(MainActivity main, CustomGalleryActivity gallery) {
        shadowOf(gallery).clickMenuItem(R.id.menu_select_menu);
        assertTrue(gallery.isFinishing());
        // Takes the queued gallery intent and delivers the gallery's result code and intent back
        // to `main`, as Android does when a started activity finishes.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store's image table: rows added by insert, answered newest first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Image paths in insert order. Path i has id i + 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The new row's id is the list size after the add, so ids start at 1.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walks from the highest id down, so the newest image comes first whatever sort order
            // was asked; with three images the rows are ids 3, 2 and 1.
            for (int id = paths.size(); id > 0; id--) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The data column gets the file path, and every other requested column gets
                    // the row id.
                    row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? paths.get(id - 1) : id;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Type, delete and update serve nothing; the tests only insert and query.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
