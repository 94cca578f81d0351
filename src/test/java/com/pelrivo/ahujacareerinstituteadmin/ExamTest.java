/*
 * Drives the exam screens end to end against the in-process server: the dated exam list on
 * MainActivity, CreateExam with its subject, batch, date and time pickers, ExamAttendance, and the
 * ExamStudentList mark sheet. Each test signs in through the shared helpers, acts on real views,
 * then checks toasts, the rows shown and the JSON that the server stored. Setup can also be done
 * by writing directly into the server's data. The three seed exams in the default range have fixed
 * rows, and saves are checked by exam id: 1 for the normal row, 2 for the negative row and 3 for
 * the grade row. A new exam gets id 5.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exams: the list of a date range, creating an exam, exam attendance and marks. */
public class ExamTest extends AppTest {

    /**
     * The date format the exam list and the mark sheet show; CreateExam shows its date as
     * dd-MM-yyyy instead.
     */
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // Seed exams of branch 0 in the default range, by date: 0 grade (results saved),
    // 1 negative (attendance taken), 2 normal (nothing saved yet).
    static final int GRADE_ROW = 0;
    /**
     * Row positions hold only while the list keeps its default range and nothing is added before
     * them.
     */
    static final int NEGATIVE_ROW = 1;
    static final int NORMAL_ROW = 2;

    /**
     * Robolectric's own spinner selection tells the listener of no selected view, which CreateExam
     * reads; the real selection tells it after the next layout, as Android does.
     */
    @Before
    public void realSpinnerSelection() {
        // Set before every test and cleared after it, so only this class's tests run with the real
        // selection behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Clearing the property keeps other test classes on Robolectric's default spinner
        // selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Signs in as the admin, opens the first branch and its exam list. */
    static MainActivity openExams() {
        // Branch row 0 of the admin's list; its exams are saved with branchId 1.
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        // settle waits for the list's first load, and the help overlay then shows on top of it.
        openRow(main, R.id.activity_main_exam_details_layout);
        return main;
    }

    /** Opens the exam list and taps its help overlay away. */
    static MainActivity openExamsPastHelp() {
        MainActivity main = openExams();
        // The overlay is the latest dialog only on the first open, before the preference records
        // that it was seen.
        ShadowDialog.getLatestDialog().findViewById(R.id.help_exam_list_guide_relativeLayout).performClick();
        return main;
    }

    /** A child screen has closed: Android pauses and resumes MainActivity, and the list reloads. */
    static void back(MainActivity main, Activity child) {
        // A child screen must have called finish, or the pause and resume would not match what
        // Android does when the user comes back.
        assertTrue(child.isFinishing());
        // MainActivity reloads the list on resume, and comeBack waits for that call.
        comeBack(main);
    }

    static ListView examList(MainActivity main) {
        // A ListView has no child views until it is measured and laid out, so every lookup goes
        // through layout.
        ListView list = main.findViewById(R.id.exam_list_listView);
        layout(list);
        return list;
    }

    static View examRow(MainActivity main, int position) {
        // A child index equals the adapter position only while the list is unscrolled and every
        // row fits in the 4000 pixel height.
        return examList(main).getChildAt(position);
    }

    /** Taps a button of an exam row (on the row's swipe-revealed bottom view). */
    static void tapRow(MainActivity main, int position, int buttonId) {
        // performClick reaches the button without any swipe gesture, because the bottom view is in
        // the hierarchy even while hidden.
        examRow(main, position).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the picker from the given button, confirms the date, then waits for the server call
     * that the new date starts.
     */
    static void pickDate(Activity activity, int buttonId, LocalDate date) {
        click(activity, buttonId);
        pickDate(date);
        settle();
    }

    /** On CreateExam: class 11, the given subject, both its batches of the branch, today, 10:00 am. */
    static void fillExam(CreateExam create, String name, int subject) {
        // Typed first because a later subject change does not clear it; the batch selection, by
        // contrast, is cleared when the subject changes.
        type(create, R.id.create_exam_testName, name);
        Spinner subjects = create.findViewById(R.id.create_exam_subjectName);
        // The subjects load from the server after the class is chosen; three entries are expected
        // for class 11 before a position is picked.
        waitFor("the subjects", () -> subjects.getAdapter() != null && subjects.getAdapter().getCount() == 3);
        // Position 1 is saved as subjectId 2 and listed as Chemistry.
        select(subjects, subject);
        // Batches depend on the subject, so the dialog must be opened after the subject is
        // selected.
        ListView list = batchDialog(create);
        Dialog batches = ShadowDialog.getLatestDialog();
        // Rows 0 and 1 are the branch's two batches, saved as batchIds [1,3] and shown as "XI
        // Science A, XI Science B".
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        batches.findViewById(R.id.dialog_create_exam_done).performClick();
        // The date button shows the picker, and today is confirmed on it.
        pickDate(create, R.id.create_exam_Date, LocalDate.now());
        // Per the assertions that follow, position 41 saves startTime 10:00, and the end time
        // spinner moves to 11:00.
        select(create.findViewById(R.id.create_exam_startTime), 41);
    }

    /** Marks an exam's attendance as taken, with the given students absent (what the attendance screen stores). */
    static void attendanceTaken(int examId, int... absent) throws Exception {
        // Only absent students are listed; the exam screens treat a student not listed here as
        // present.
        JSONArray students = new JSONArray();
        for (int id : absent) {
            students.put(new JSONObject().put("id", id).put("status", "a"));
        }
        // Category "n" matches a save with the Broadcast SMS choice None; the exam's list rows
        // then offer marks.
        stored("exams", examId).put("attendance", new JSONObject().put("category", "n").put("students", students));
    }

    /** Taps the exam row's marks button and returns the loaded mark sheet. */
    static ExamStudentList openMarks(MainActivity main, int position) {
        // The marks button is disabled until attendance exists, so callers set attendance first or
        // use a seed exam that has it.
        tapRow(main, position, R.id.exam_list_adapter_takeMarks);
        ExamStudentList sheet = next(main, ExamStudentList.class);
        // The sheet loads its students after it starts, and settle waits for that load.
        settle();
        return sheet;
    }

    /**
     * row lays the list out again on each call, so the EditText returned is the one bound now for
     * that position.
     */
    static EditText marks(RecyclerView list, int row) {
        return row(list, row).findViewById(R.id.exam_student_list_adapter_marks);
    }

    static void feedback(RecyclerView list, int row, String text) {
        EditText field = row(list, row).findViewById(R.id.exam_student_list_adapter_feedback);
        // The field takes focus before the text changes, as it would when a user types into it.
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void examListShowsTheRangesExamsAndItsHelpOnce() {
        // This must be the first open on a fresh preference store, or the help overlay would not
        // show.
        MainActivity main = openExams();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.help_exam_list_guide_relativeLayout).performClick();
        assertFalse(help.isShowing());
        // Dismissing the overlay stores "false" under HelpingGuideExam, and that stops the help on
        // later loads.
        assertEquals("false", RuntimeEnvironment.getApplication()
                .getSharedPreferences("CCPreferences", Context.MODE_PRIVATE).getString("HelpingGuideExam", null));

        LocalDate today = LocalDate.now();
        // The default range is the last 15 days up to today.
        assertEquals(today.minusDays(15).format(SHOWN), text(main, R.id.exam_list_startDate));
        assertEquals(today.format(SHOWN), text(main, R.id.exam_list_endDate));
        // The list shows the three seed exams in range; a fourth stored exam lies outside it.
        assertEquals(3, examList(main).getCount());
        View row = examRow(main, NORMAL_ROW);
        assertEquals("Unit Test 1", text(row, R.id.exam_list_adapter_examName));
        assertEquals("11:30 AM - 12:30 PM", text(row, R.id.exam_list_adapter_examTime));
        assertEquals(today.format(SHOWN), text(row, R.id.exam_list_adapter_examDate));
        assertEquals("XI Science A, XI Science B", text(row, R.id.exam_list_adapter_batchName));
        assertEquals("Motion in a Straight Line", text(row, R.id.exam_list_adapter_examTopic));
        assertEquals("Physics", text(row, R.id.exam_list_adapter_examSubjectName));
        assertEquals("Take Attendance", text(row, R.id.exam_list_adapter_takeAttendance));
        // With no attendance taken yet, marks cannot be entered.
        assertFalse(row.findViewById(R.id.exam_list_adapter_takeMarks).isEnabled());
        // The grade exam already has results, so its button reads Edit Marks.
        assertEquals("Edit Marks", text(examRow(main, GRADE_ROW), R.id.exam_list_adapter_takeMarks));

        // Narrowing the range reloads the list; of the three, only the exam three days ago is in
        // it.
        pickDate(main, R.id.exam_list_startDate, today.minusDays(3));
        pickDate(main, R.id.exam_list_endDate, today.minusDays(1));
        assertEquals(today.minusDays(3).format(SHOWN), text(main, R.id.exam_list_startDate));
        assertEquals(1, examList(main).getCount());
        assertEquals("Weekly Test 3", text(examRow(main, 0), R.id.exam_list_adapter_examName));
        // The latest dialog is now the date picker, so the help did not open again on reload.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.help_exam_list_guide_relativeLayout)); // help not again

        // A range starting yesterday and ending yesterday holds no exam, and the empty view
        // replaces the list.
        pickDate(main, R.id.exam_list_startDate, today.minusDays(1));
        assertEquals(0, examList(main).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.exam_list_emptyView).getVisibility());
    }

    @Test
    public void createExamSavesItAndListsItOnReturn() throws Exception {
        MainActivity main = openExamsPastHelp();
        main.findViewById(R.id.exam_list_createExam).performClick();
        CreateExam create = next(main, CreateExam.class);
        settle();
        // The title carries the branch's name, so the branch chosen at sign in reaches this
        // screen.
        assertEquals("New Test (Civil Lines Branch)", create.getSupportActionBar().getTitle().toString());
        assertEquals("2025-2026", text(create, R.id.create_exam_academicYear));

        // The lower-case name checks that the list title-cases names while the server stores them
        // as typed.
        fillExam(create, "unit test 2", 1);
        assertEquals("XI Science A, XI Science B", text(create, R.id.create_exam_batchName));
        // CreateExam shows its date with dashes, while the server stores it as an ISO date.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(create, R.id.create_exam_selectDate));
        assertEquals("11:00 am", ((Spinner) create.findViewById(R.id.create_exam_endTime)).getSelectedItem().toString());
        click(create, R.id.create_exam_type_negative);
        type(create, R.id.create_exam_total_marks, "40");
        type(create, R.id.create_exam_passing_marks, "14");
        type(create, R.id.create_exam_topicName, "Thermodynamics");
        save(create, R.id.save_exam);
        // A second settle covers the save call that starts after the first call finishes.
        settle();

        assertEquals("Exam created successfully", toast());
        // Four exams already exist, so the new one gets id 5.
        JSONObject saved = stored("exams", 5);
        assertEquals("unit test 2", saved.getString("name"));
        assertEquals(2, saved.getInt("subjectId"));
        assertEquals("[1,3]", saved.getJSONArray("batchIds").toString());
        assertEquals(LocalDate.now().toString(), saved.getString("date"));
        assertEquals("10:00", saved.getString("startTime"));
        assertEquals("11:00", saved.getString("endTime"));
        // The negative type is stored as examType 2; the grade type, in the next test, as 3.
        assertEquals(2, saved.getInt("examType"));
        assertEquals(40, saved.getInt("totalMarks"));
        assertEquals(14, saved.getInt("passingMarks"));
        assertEquals("Thermodynamics", saved.getString("topic"));
        // academicYearId and branchId come from the session and branch, not from any field of the
        // form.
        assertEquals(2, saved.getInt("academicYearId"));
        assertEquals(1, saved.getInt("branchId"));

        back(main, create);
        // The new exam is dated today at 10:00, so it is listed at position 2, before the 11:30
        // exam of today.
        assertEquals(4, examList(main).getCount());
        View row = examRow(main, 2);
        assertEquals("Unit Test 2", text(row, R.id.exam_list_adapter_examName));
        assertEquals("10:00 AM - 11:00 AM", text(row, R.id.exam_list_adapter_examTime));
        assertEquals("Chemistry", text(row, R.id.exam_list_adapter_examSubjectName));
        assertEquals("XI Science A, XI Science B", text(row, R.id.exam_list_adapter_batchName));
    }

    @Test
    public void createExamRefusesMissingNameAndPassingNotBelowTotalAndGradeNeedsNoMarks() throws Exception {
        MainActivity main = openExamsPastHelp();
        main.findViewById(R.id.exam_list_createExam).performClick();
        CreateExam create = next(main, CreateExam.class);
        settle();
        // fillExam with an empty name still fills every other field, so the name is the only cause
        // of the refusal.
        fillExam(create, "", 2);
        save(create, R.id.save_exam);
        assertEquals("Please enter test name", toast());

        type(create, R.id.create_exam_testName, "Maths Test");
        type(create, R.id.create_exam_total_marks, "50");
        // Passing marks equal to total are refused as well, so passing marks must be strictly
        // below the total.
        type(create, R.id.create_exam_passing_marks, "50");
        save(create, R.id.save_exam);
        assertEquals("Passing marks should not greater then total marks", toast());
        // A count still at 4 shows that no refused save reached the server.
        assertEquals(4, server.data().getJSONArray("exams").length());
        assertFalse(create.isFinishing());

        // The grade type hides the marks fields, and it saves with no total or passing marks.
        click(create, R.id.create_exam_type_grade);
        assertEquals(View.GONE, create.findViewById(R.id.create_exam_total_marks).getVisibility());
        // Per the assertion below, this start position saves an end time of 00:15, just past
        // midnight.
        select(create.findViewById(R.id.create_exam_startTime), 94);
        save(create, R.id.save_exam);
        settle();
        assertEquals("Exam created successfully", toast());
        JSONObject saved = stored("exams", 5);
        assertEquals(3, saved.getInt("examType"));
        assertTrue(saved.isNull("totalMarks"));
        assertTrue(saved.isNull("passingMarks"));
        assertEquals("00:15", saved.getString("endTime"));
        // Only a successful save closes the screen.
        assertTrue(create.isFinishing());
    }

    @Test
    public void examAttendanceSavesWithBroadcastChoiceThenOffersEditAttendanceAndMarks() throws Exception {
        MainActivity main = openExamsPastHelp();
        // The normal exam has no attendance yet, so this first save asks for the Broadcast SMS
        // choice.
        tapRow(main, NORMAL_ROW, R.id.exam_list_adapter_takeAttendance);
        ExamAttendance attendance = next(main, ExamAttendance.class);
        settle();
        assertEquals("Unit Test 1", attendance.getTitle().toString());
        ListView students = attendance.findViewById(R.id.take_attendance_studentList);
        layout(students);
        // Six students of the exam's two batches, all of whom fit in the laid-out list.
        assertEquals(6, students.getChildCount());
        assertEquals("# 1", text(students.getChildAt(0), R.id.take_attendance_adapter_studentRollNumber));
        assertEquals("Aarav Kumar Singh", text(students.getChildAt(4), R.id.take_attendance_adapter_studentName));
        // Row 4 is student id 1 and row 3 is id 9, as the stored statuses below confirm.
        students.getChildAt(4).findViewById(R.id.take_attendance_adapter_absent).performClick();
        students.getChildAt(3).findViewById(R.id.take_attendance_adapter_leave).performClick();
        save(attendance, R.id.menu_save_data);
        // The Parents choice is stored as category "p".
        chooseSms("Parents");

        assertEquals("Attendance Save Successfully", toast());
        JSONObject saved = stored("exams", 1).getJSONObject("attendance");
        assertEquals("p", saved.getString("category"));
        // Every student is stored, not only the ones changed; untouched students are stored with
        // "p".
        assertEquals(6, saved.getJSONArray("students").length());
        assertEquals("a", saved(saved, 1).getString("status"));
        assertEquals("l", saved(saved, 9).getString("status"));
        assertEquals("p", saved(saved, 2).getString("status"));

        back(main, attendance);
        View row = examRow(main, NORMAL_ROW);
        // Once attendance exists, the list offers to edit it and enables marks.
        assertEquals("Edit Attendance", text(row, R.id.exam_list_adapter_takeAttendance));
        Button marks = row.findViewById(R.id.exam_list_adapter_takeMarks);
        assertEquals("Take Marks", marks.getText().toString());
        assertTrue(marks.isEnabled());

        tapRow(main, NORMAL_ROW, R.id.exam_list_adapter_takeAttendance);
        ExamAttendance edit = next(main, ExamAttendance.class);
        settle();
        ListView again = edit.findViewById(R.id.take_attendance_studentList);
        layout(again);
        // The edit screen loads the stored statuses into its adapter items, read here from the
        // data instead of the views.
        assertEquals("a", ((StudentAttendanceDetails) again.getAdapter().getItem(4)).studentStatus);
        again.getChildAt(3).findViewById(R.id.take_attendance_adapter_present).performClick();
        save(edit, R.id.menu_save_data); // saved again directly, no Broadcast SMS question
        settle();
        assertEquals("Attendance Save Successfully", toast());
        assertEquals("p", saved(stored("exams", 1).getJSONObject("attendance"), 9).getString("status"));
        // Student 1 stays absent, so the second save stored the whole list again with only student
        // 9 changed.
        assertEquals("a", saved(stored("exams", 1).getJSONObject("attendance"), 1).getString("status"));
    }

    @Test
    public void marksOfNormalExamAreSavedThenShownAgainByEditMarks() throws Exception {
        // Marks student 1 absent so that the sheet has an absent row to check.
        attendanceTaken(1, 1);
        MainActivity main = openExamsPastHelp();
        ExamStudentList sheet = openMarks(main, NORMAL_ROW);
        assertEquals("Unit Test 1", sheet.getSupportActionBar().getTitle().toString());
        assertEquals(LocalDate.now().format(SHOWN), text(sheet, R.id.exam_student_examDate));
        assertEquals("11:30 AM - 12:30 PM", text(sheet, R.id.exam_student_examTime));
        assertEquals("Physics", text(sheet, R.id.exam_student_examSubjectName));
        assertEquals("Total Marks : 50", text(sheet, R.id.exam_student_totalMarks));
        assertEquals("Passing Marks : 18", text(sheet, R.id.exam_student_passingMarks));
        RecyclerView list = sheet.findViewById(R.id.exam_student_listView);
        assertEquals(6, list.getAdapter().getItemCount());
        View absent = row(list, 4);
        assertEquals("Aarav Kumar Singh", text(absent, R.id.exam_student_list_adapter_studentName));
        assertTrue(((CheckBox) absent.findViewById(R.id.exam_student_list_adapter_checkBox)).isChecked());
        // The absent student's row is checked and hides its marks field.
        assertEquals(View.GONE, absent.findViewById(R.id.exam_student_list_adapter_marks).getVisibility());

        // Index 4 is the absent row, so it gets no mark.
        String[] given = {"45", "38", "12", "50", null, "27"};
        for (int i = 0; i < given.length; i++) {
            if (given[i] != null) {
                marks(list, i).setText(given[i]);
            }
        }
        feedback(list, 2, "Work on graphs");
        save(sheet, R.id.menu_save_data);
        // The Student choice is stored as category "s".
        chooseSms("Student");

        assertEquals("Marks Save Successfully", toast());
        JSONObject results = stored("exams", 1).getJSONObject("results");
        assertEquals("s", results.getString("category"));
        assertEquals("45", saved(results, 2).getString("mark"));       // Diya, roll 1
        assertEquals("12", saved(results, 4).getString("mark"));       // Ananya, roll 2
        assertEquals("Work on graphs", saved(results, 4).getString("feedback"));
        // An absent student is stored with mark "0" and isAbsent "true", not left out.
        assertEquals("0", saved(results, 1).getString("mark"));        // Aarav, absent
        assertEquals("true", saved(results, 1).getString("isAbsent"));

        back(main, sheet);
        View row = examRow(main, NORMAL_ROW);
        assertEquals("Edit Marks", text(row, R.id.exam_list_adapter_takeMarks));
        // Once results exist, attendance can no longer be edited.
        assertFalse(row.findViewById(R.id.exam_list_adapter_takeAttendance).isEnabled());
        ExamStudentList edit = openMarks(main, NORMAL_ROW);
        RecyclerView again = edit.findViewById(R.id.exam_student_listView);
        // Saved marks and feedback are loaded back into the sheet's rows.
        assertEquals("12", marks(again, 2).getText().toString());
        assertEquals("Work on graphs", text(row(again, 2), R.id.exam_student_list_adapter_feedback));
        marks(again, 2).setText("14");
        save(edit, R.id.menu_save_data); // saved again directly, no Broadcast SMS question
        settle();
        assertEquals("Marks Save Successfully", toast());
        // Student 2's earlier mark is untouched, so the re-save kept the rest of the results.
        assertEquals("14", saved(stored("exams", 1).getJSONObject("results"), 4).getString("mark"));
        assertEquals("45", saved(stored("exams", 1).getJSONObject("results"), 2).getString("mark"));
    }

    @Test
    public void negativeExamTakesSignedMarksWithinTotalAndGradeExamTakesGrades() throws Exception {
        MainActivity main = openExamsPastHelp();
        ExamStudentList sheet = openMarks(main, NEGATIVE_ROW);
        RecyclerView list = sheet.findViewById(R.id.exam_student_listView);
        // The negative exam has three students.
        assertEquals(3, list.getAdapter().getItemCount());
        marks(list, 0).setText("-5");
        // Out of range on the negative side: the toast shows the limit and the field is cleared at
        // once, before any save.
        marks(list, 1).setText("-150");
        assertEquals("Doesn't allow to greater then -100.0", toast());
        assertEquals("", marks(list, 1).getText().toString());
        marks(list, 1).setText("88");
        save(sheet, R.id.menu_save_data);
        // The None choice is stored as category "n".
        chooseSms("None");
        assertEquals("Marks Save Successfully", toast());
        JSONObject results = stored("exams", 2).getJSONObject("results");
        assertEquals("n", results.getString("category"));
        assertEquals("-5", saved(results, 5).getString("mark"));
        assertEquals("88", saved(results, 6).getString("mark"));
        // The untouched third student is stored with isAbsent "true".
        assertEquals("true", saved(results, 7).getString("isAbsent"));

        back(main, sheet);
        ExamStudentList grades = openMarks(main, GRADE_ROW);
        // A grade exam has no marks totals, so the sheet hides them.
        assertEquals(View.GONE, grades.findViewById(R.id.exam_student_totalMarks).getVisibility());
        RecyclerView gradeList = grades.findViewById(R.id.exam_student_listView);
        // For grade exams the marks field takes a grade, as its hint says.
        assertEquals("Grade", marks(gradeList, 0).getHint().toString());
        assertEquals("B", marks(gradeList, 0).getText().toString());
        // Row 1 is an absent student, so its field is hidden.
        assertEquals(View.GONE, marks(gradeList, 1).getVisibility());
        assertEquals("Revise chapter 1", text(row(gradeList, 3), R.id.exam_student_list_adapter_feedback));
        marks(gradeList, 3).setText("B");
        save(grades, R.id.menu_save_data); // results exist: saved directly
        settle();
        assertEquals("Marks Save Successfully", toast());
        assertEquals("B", saved(stored("exams", 3).getJSONObject("results"), 3).getString("mark"));
        // The grade of the other student stays as it was stored.
        assertEquals("A", saved(stored("exams", 3).getJSONObject("results"), 1).getString("mark"));
    }

    @Test
    public void emptyMarkOfPresentStudentIsRefusedAndMarkOverTotalIsCleared() throws Exception {
        attendanceTaken(1, 1);
        MainActivity main = openExamsPastHelp();
        ExamStudentList sheet = openMarks(main, NORMAL_ROW);
        RecyclerView list = sheet.findViewById(R.id.exam_student_listView);
        // 60 is over the total of 50, so the field is cleared when the text is set, not at save.
        marks(list, 0).setText("60");
        assertEquals("Doesn't allow to greater then 50", toast());
        assertEquals("", marks(list, 0).getText().toString());
        // Row 4 is absent and needs no mark; row 5 is left empty on purpose.
        for (int i : new int[]{0, 1, 2, 3}) {
            marks(list, i).setText("20");
        }
        EditText kabir = marks(list, 5);
        save(sheet, R.id.menu_save_data);
        assertEquals("Please fill the all student marks details", toast());
        // The error is set on the empty row's field, which is read again here after the failed
        // save.
        assertEquals("Please enter marks", kabir.getError().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no Broadcast SMS question
        // No results were stored, so a refused save sends nothing to the server.
        assertTrue(stored("exams", 1).isNull("results"));
        assertFalse(sheet.isFinishing());
    }

    @Test
    public void leavingTheExamListWhileItLoadsDoesNotCrash() {
        // Passes if no exception is thrown when the load finishes after the activity has been
        // destroyed.
        leaveMainRowWhileLoading(0, R.id.activity_main_exam_details_layout);
    }

    /** The user scrolls a list to its last row on a screen that holds only one row. */
    static void scrollToEnd(RecyclerView list) {
        // An exact height of 100 pixels fits only one row, so the scroll recycles the rest.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        // An overscroll lands on the last row; the assertion proves that row 0 is no longer a
        // view.
        list.scrollBy(0, 10000);
        assertNull(list.getLayoutManager().findViewByPosition(0));
    }

    /** Opens the batch dialog of CreateExam and returns its laid-out list. */
    static ListView batchDialog(CreateExam create) {
        // The batch list loads from the server each time the dialog opens, so settle waits before
        // rows are read.
        click(create, R.id.create_exam_selectBranch);
        settle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_create_exam_list);
        // The dialog's ListView must be laid out before its rows can be tapped.
        layout(list);
        return list;
    }

    @Test
    public void batchDialogKeepsATapAfterSelectAllAndCancelKeepsTheChosenBatches() throws Exception {
        MainActivity main = openExamsPastHelp();
        main.findViewById(R.id.exam_list_createExam).performClick();
        CreateExam create = next(main, CreateExam.class);
        settle();
        fillExam(create, "Unit Test 2", 1);
        type(create, R.id.create_exam_total_marks, "40");
        type(create, R.id.create_exam_passing_marks, "14");

        ListView list = batchDialog(create);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialog_create_exam_select_all)).setChecked(true);
        // Select all rebinds the rows, so the list is laid out again before a row is tapped.
        layout(list);
        // Deselects the second batch after select all; that tap must survive the rebinding that
        // follows.
        list.getChildAt(1).performClick();
        // The request for a new layout makes the rows bind again from the dialog's data, as
        // scrolling would.
        list.requestLayout(); // the dialog draws its rows again, as on a scroll
        layout(list);
        dialog.findViewById(R.id.dialog_create_exam_done).performClick();
        // Only the first batch stays chosen.
        assertEquals("XI Science A", text(create, R.id.create_exam_batchName));

        batchDialog(create);
        // Cancel must leave the batches chosen before the dialog opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_create_exam_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("XI Science A", text(create, R.id.create_exam_batchName));
        save(create, R.id.save_exam);
        assertEquals("Exam created successfully", toast());
        // Only batch 1 is saved, matching what the form shows.
        assertEquals("[1]", stored("exams", 5).getJSONArray("batchIds").toString());
    }

    @Test
    public void changingTheSubjectAsksForBatchesAgainAndAClassWithoutSubjectsAsksForASubject() throws Exception {
        // A fourth class with no subjects, so choosing it leaves the subject spinner without a
        // real subject.
        server.data().getJSONArray("classes").put(new JSONObject().put("id", 4).put("name", "Class 9"));
        MainActivity main = openExamsPastHelp();
        main.findViewById(R.id.exam_list_createExam).performClick();
        CreateExam create = next(main, CreateExam.class);
        settle();
        fillExam(create, "Unit Test 2", 1);
        // Changing the subject after batches were chosen clears them, because batches belong to a
        // subject.
        select(create.findViewById(R.id.create_exam_subjectName), 2);
        assertEquals("", text(create, R.id.create_exam_batchName));
        save(create, R.id.save_exam);
        assertEquals("Please select batch", toast());

        Spinner classes = create.findViewById(R.id.create_exam_selectClass);
        // Position 3 is the added class, after the three seeded ones.
        select(classes, 3);
        settle();
        assertEquals("Class 9", ((CreateExamSubjectDetails) classes.getSelectedItem()).className);
        save(create, R.id.save_exam);
        assertEquals("Please select subject name", toast());
        // Neither refused save created an exam.
        assertEquals(4, server.data().getJSONArray("exams").length());
    }

    @Test
    public void savingExamAttendanceBeforeItsListLoadsDoesNothing() throws Exception {
        MainActivity main = openExamsPastHelp();
        ExamAttendance attendance;
        // Holding the server data's lock keeps the attendance load from finishing while save is
        // pressed.
        synchronized (server.data()) {
            tapRow(main, NEGATIVE_ROW, R.id.exam_list_adapter_takeAttendance);
            attendance = next(main, ExamAttendance.class);
            // A save pressed before the list loads must not crash and must not store anything.
            attendance.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_data));
        }
        // Leaving the block lets the load finish, and settle waits for it.
        settle();
        // The negative exam already has attendance, so this save goes straight to the server
        // without the SMS question.
        save(attendance, R.id.menu_save_data);
        assertEquals("Attendance Save Successfully", toast());
    }

    @Test
    public void marksOffTheScreenAreCheckedAndAMarkOutOfRangeStaysCleared() throws Exception {
        attendanceTaken(1, 1);
        MainActivity main = openExamsPastHelp();
        ExamStudentList sheet = openMarks(main, NORMAL_ROW);
        RecyclerView list = sheet.findViewById(R.id.exam_student_listView);
        // Cleared at once, so row 0's value in the sheet's data is empty.
        marks(list, 0).setText("60");
        assertEquals("Doesn't allow to greater then 50", toast());
        for (int i : new int[]{1, 2, 3, 5}) {
            marks(list, i).setText("20");
        }
        // Row 0 is now off screen, so the check at save must read the sheet's data, not its view.
        scrollToEnd(list);
        save(sheet, R.id.menu_save_data);
        assertEquals("Please fill the all student marks details", toast());
        assertTrue(stored("exams", 1).isNull("results"));
        // Drawing row 0 again from the data shows it still empty, so the cleared value did not
        // come back from a recycled view.
        assertEquals("", marks(list, 0).getText().toString()); // drawn again from the sheet's data

        ExamStudentList negative = openMarks(main, NEGATIVE_ROW);
        RecyclerView signed = negative.findViewById(R.id.exam_student_listView);
        // Both values are out of range, one above and one below, and each is cleared.
        marks(signed, 0).setText("150");
        marks(signed, 1).setText("-150");
        scrollToEnd(signed);
        // Rebound after the scroll, both rows stay empty, so the cleared state is kept in the
        // data.
        assertEquals("", marks(signed, 0).getText().toString());
        assertEquals("", marks(signed, 1).getText().toString());
    }

    @Test
    public void marksStayOnTheSheetWhenTheServerDoesNotSaveThem() throws Exception {
        MainActivity main = openExamsPastHelp();
        ExamStudentList sheet = openMarks(main, NEGATIVE_ROW);
        RecyclerView list = sheet.findViewById(R.id.exam_student_listView);
        marks(list, 0).setText("-5");
        marks(list, 1).setText("88");
        JSONObject exam = stored("exams", 2);
        // Index 1 of the exams array is exam 2; with it gone, the server refuses the save.
        server.data().getJSONArray("exams").remove(1); // the exam is gone from the server
        save(sheet, R.id.menu_save_data);
        chooseSms("None");
        // A failed save keeps the screen open with the entered marks in place.
        assertEquals("Marks Not Successfully Save", toast());
        assertFalse(sheet.isFinishing());
        assertEquals("88", marks(list, 1).getText().toString());

        // Put back at the end of the array; stored looks exams up by id, so the order does not
        // matter.
        server.data().getJSONArray("exams").put(exam);
        // Without results stored, the SMS question is asked again on this second save.
        save(sheet, R.id.menu_save_data);
        chooseSms("None");
        assertEquals("Marks Save Successfully", toast());
        assertEquals("88", saved(stored("exams", 2).getJSONObject("results"), 6).getString("mark"));
    }
}
