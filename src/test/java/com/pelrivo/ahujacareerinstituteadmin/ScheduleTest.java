/*
 * Robolectric tests that drive the schedule and attendance screens as a user would. Each test logs
 * into a branch as the admin, opens a row of the main screen and works the views and dialogs. It
 * then checks two things: what the screens show, and what `server.data()` holds afterwards. The
 * expected counts, names and ids all come from the seeded data, so a change to the seed shifts
 * these numbers. The helpers at the end find laid-out rows, read texts, pick spinner entries and
 * mark students. Several of them idle the main looper so that posted work and listeners run before
 * the next assertion.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Schedules and attendance: day schedule, lecture edit, lecture and batch attendance, reports. */
public class ScheduleTest extends AppTest {

    /**
     * The toolbar date item shows dates in `DMY` form, while stored lecture and attendance dates
     * are compared in `YMD` form.
     */
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Test
    public void dayScheduleListsLecturesAndExamsAndTheDateItemPicksAnotherDay() {
        // With branch index 0 the main screen shows the schedule row and hides take-attendance;
        // the batch-attendance tests use index 1, which shows the reverse.
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_schedule_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_take_attendance_layout).getVisibility());
        openRow(main, R.id.activity_main_schedule_layout);
        assertEquals(LocalDate.now().format(DMY), dateItem(main).getTitle().toString());
        // The schedule guide opens on the first visit; tapping its layout closes it and stores
        // "false" under HelpingGuideSchedule, which is why picking another day later does not
        // bring it back.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.help_schedule_guide_relativeLayout).performClick();
        assertFalse(help.isShowing());
        assertEquals("false", main.getSharedPreferences("CCPreferences", 0).getString("HelpingGuideSchedule", null));

        ListView list = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        // The seed has five lectures today, and the one at row 3 is cancelled, so its attendance
        // and edit buttons are hidden.
        assertEquals(5, list.getAdapter().getCount());
        View physics = listRow(list, 0);
        assertEquals("Physics", text(physics, R.id.schedule_selection_adapter_subjectName));
        assertEquals("09:00 AM - 10:00 AM", text(physics, R.id.schedule_selection_adapter_time));
        assertEquals("Laws of Motion", text(physics, R.id.schedule_selection_adapter_scheduleTopic));
        assertEquals("XI Science A", text(physics, R.id.schedule_selection_adapter_batchName));
        assertEquals("Vikram Sharma", text(physics, R.id.schedule_selection_adapter_facultyName));
        assertEquals("Take Attendance", text(physics, R.id.schedule_selection_adapter_attendance));
        View cancelled = listRow(list, 3);
        assertEquals("This lecture is canceled.", text(cancelled, R.id.schedule_selection_adapter_cancelStatus));
        assertEquals(View.GONE, cancelled.findViewById(R.id.schedule_selection_adapter_attendance).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.schedule_selection_adapter_edit).getVisibility());

        // The exam tab reuses the same ListView, so its adapter count switches from the five
        // lectures to today's one exam.
        click(main, R.id.schedule_selection_fragment_examTab);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Unit Test 1", text(listRow(list, 0), R.id.exam_list_adapter_examName));

        // Yesterday has three lectures whose attendance is already stored, so the first row's
        // button reads "View/Edit Attendance" instead of "Take Attendance".
        LocalDate yesterday = LocalDate.now().minusDays(1);
        tapDateItem(main);
        pickDate(yesterday);
        settle();
        assertEquals(yesterday.format(DMY), dateItem(main).getTitle().toString());
        assertFalse("the guide shows once", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Physics", text(listRow(list, 0), R.id.schedule_selection_adapter_subjectName));
        assertEquals("Newton's Laws", text(listRow(list, 0), R.id.schedule_selection_adapter_scheduleTopic));
        assertEquals("View/Edit Attendance", text(listRow(list, 0), R.id.schedule_selection_adapter_attendance));
        // After returning, the list still shows yesterday's topic, so the screen keeps the picked
        // day rather than going back to today.
        comeBack(main);
        assertEquals("Newton's Laws", text(listRow(list, 0), R.id.schedule_selection_adapter_scheduleTopic));
    }

    @Test
    public void editedLectureIsSavedAndShownOnItsNewDay() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView list = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        // Edits today's first lecture, whose stored record is the one `stored("lectures", 1)`
        // reads back below.
        listRow(list, 0).findViewById(R.id.schedule_selection_adapter_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner faculty = dialog.findViewById(R.id.dialog_edit_schedule_facultyList);
        // The faculty spinner gets its adapter only once the faculty list has loaded, so reading
        // or selecting before that would fail.
        waitFor("the faculty list", () -> faculty.getAdapter() != null);
        assertEquals("Laws of Motion", text(dialog, R.id.dialog_edit_schedule_topicName));
        // The spinners show times as "hh:mm am/pm", while the stored record keeps "HH:mm"; 09:00
        // am here is "09:00" in storage.
        assertEquals("09:00 am", selected(dialog, R.id.dialog_edit_schedule_startTime));
        assertEquals("10:00 am", selected(dialog, R.id.dialog_edit_schedule_endTime));

        select(faculty, "Amit Gupta");
        select(dialog.findViewById(R.id.dialog_edit_schedule_startTime), "11:00 am");
        // Choosing 11:00 am as the start moves the end to 12:00 pm, one hour after the new start.
        assertEquals("12:00 pm", selected(dialog, R.id.dialog_edit_schedule_endTime));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        dialog.findViewById(R.id.dialog_edit_schedule_selectDate).performClick();
        pickDate(tomorrow);
        // The dialog writes the picked date as dd-MM-yyyy, unlike the toolbar's dd/MM/yyyy.
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(dialog, R.id.dialog_edit_schedule_date));
        ((EditText) dialog.findViewById(R.id.dialog_edit_schedule_topicName)).setText("Projectile Motion");
        dialog.findViewById(R.id.dialog_edit_schedule_save).performClick();
        settle();

        assertEquals("Schedule updated successfully", toast());
        JSONObject lecture = stored("lectures", 1);
        assertEquals(tomorrow.format(YMD), lecture.getString("date"));
        assertEquals("11:00", lecture.getString("startTime"));
        assertEquals("12:00", lecture.getString("endTime"));
        // In the seed, faculty "Amit Gupta" has id 3.
        assertEquals(3, lecture.getInt("facultyId"));
        assertEquals("Projectile Motion", lecture.getString("topic"));
        // The lecture has moved off today, so today's list drops from five rows to four without
        // being reopened.
        assertEquals(4, list.getAdapter().getCount());

        tapDateItem(main);
        pickDate(tomorrow);
        settle();
        // On tomorrow's list the moved lecture sits at index 2, with its new time, topic and
        // faculty.
        View moved = listRow(list, 2);
        assertEquals("Physics", text(moved, R.id.schedule_selection_adapter_subjectName));
        assertEquals("11:00 AM - 12:00 PM", text(moved, R.id.schedule_selection_adapter_time));
        assertEquals("Projectile Motion", text(moved, R.id.schedule_selection_adapter_scheduleTopic));
        assertEquals("Amit Gupta", text(moved, R.id.schedule_selection_adapter_facultyName));
        moved.findViewById(R.id.schedule_selection_adapter_edit).performClick();
        Spinner again = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_schedule_facultyList);
        waitFor("the faculty list", () -> again.getAdapter() != null);
        // Reopening the edit dialog preselects the saved faculty, not the first entry.
        assertEquals("Amit Gupta", again.getSelectedItem());
    }

    @Test
    public void lectureAttendanceIsSavedWithItsSmsChoiceThenShownAndEdited() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView lectures = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        listRow(lectures, 0).findViewById(R.id.schedule_selection_adapter_attendance).performClick();
        // `next` hands back the activity that the attendance button started.
        TakeAttendance sheet = next(main, TakeAttendance.class);
        settle();
        ListView students = sheet.findViewById(R.id.take_attendance_studentList);
        // The shown name carries a doubled space between its parts; collapsing it keeps the check
        // on the words alone.
        assertEquals("Diya Patel", text(listRow(students, 0), R.id.take_attendance_adapter_studentName).replace("  ", " "));
        assertEquals("# 2", text(listRow(students, 1), R.id.take_attendance_adapter_studentRollNumber));

        // Marking absent or leave reveals that row's notes field. Row 1 is student 4 and row 2 is
        // student 1 in the stored record.
        mark(listRow(students, 1), R.id.take_attendance_adapter_absent, R.id.take_attendance_adapter_notes, "Fever");
        mark(listRow(students, 2), R.id.take_attendance_adapter_leave, R.id.take_attendance_adapter_notes, "Wedding");
        shadowOf(sheet).clickMenuItem(R.id.menu_save_data);
        // Saving asks whom to SMS; "Parents" is the answer here.
        chooseSms("Parents");
        settle();

        assertEquals("Attendance saved successfully", toast());
        assertTrue(sheet.isFinishing());
        JSONObject attendance = stored("lectures", 1).getJSONObject("attendance");
        // Lecture attendance is stored with category "p", while the batch attendance below uses
        // "b".
        assertEquals("p", attendance.getString("category"));
        assertEquals("a Fever", mark(attendance, 4));
        assertEquals("l Wedding", mark(attendance, 1));
        // Student 2 was left untouched and is stored as present; `mark` joins the status and notes
        // with a space, so empty notes leave "p ".
        assertEquals("p ", mark(attendance, 2));

        openRow(main, R.id.activity_main_schedule_layout);
        lectures = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        View row = listRow(lectures, 0);
        assertEquals("View/Edit Attendance", text(row, R.id.schedule_selection_adapter_attendance));
        // Once attendance exists for a lecture, its edit button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.schedule_selection_adapter_edit).getVisibility());
        row.findViewById(R.id.schedule_selection_adapter_attendance).performClick();
        sheet = next(main, TakeAttendance.class);
        settle();
        students = sheet.findViewById(R.id.take_attendance_studentList);
        EditText notes = listRow(students, 1).findViewById(R.id.take_attendance_adapter_notes);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals("Fever", notes.getText().toString());
        // Notes show only for rows marked absent or leave; the present row 0 keeps its field
        // hidden.
        assertEquals(View.GONE, listRow(students, 0).findViewById(R.id.take_attendance_adapter_notes).getVisibility());

        listRow(students, 1).findViewById(R.id.take_attendance_adapter_present).performClick();
        // This second save answers no SMS prompt and still succeeds.
        shadowOf(sheet).clickMenuItem(R.id.menu_save_data);
        settle();
        assertEquals("Attendance saved successfully", toast());
        attendance = stored("lectures", 1).getJSONObject("attendance");
        // Switching student 4 to present clears the stored "Fever" note, while student 1's leave
        // note is kept.
        assertEquals("p ", mark(attendance, 4));
        assertEquals("l Wedding", mark(attendance, 1));
    }

    @Test
    public void batchAttendanceIsSavedForTheSession() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 1);
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_schedule_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_take_attendance_layout).getVisibility());
        openRow(main, R.id.activity_main_take_attendance_layout);
        ListView batches = content(main).findViewById(R.id.single_time_schedule_fragment_batchList);
        assertEquals(2, batches.getAdapter().getCount());
        assertEquals("X Foundation", text(listRow(batches, 0), R.id.single_time_schedule_batch_adapter_batchName));
        // The session-two button of the first batch leads to a record stored with session "2".
        listRow(batches, 0).findViewById(R.id.single_time_schedule_batch_adapter_sessionTwo).performClick();

        SingleTimeScheduleStudentListActivity sheet = next(main, SingleTimeScheduleStudentListActivity.class);
        settle();
        assertEquals("X Foundation", sheet.getSupportActionBar().getTitle().toString());
        ListView students = sheet.findViewById(R.id.single_time_schedule_student_list_studentList);
        assertEquals(3, students.getAdapter().getCount());
        assertEquals("# 3", text(listRow(students, 2), R.id.single_time_schedule_adapter_studentRollNumber));
        mark(listRow(students, 2), R.id.single_time_schedule_adapter_leave, R.id.single_time_schedule_adapter_notes, "Travelling");
        shadowOf(sheet).clickMenuItem(R.id.menu_save_data);
        chooseSms("Both");
        settle();

        assertEquals("Attendance Save Successfully", toast());
        assertTrue(sheet.isFinishing());
        JSONArray records = server.data().getJSONArray("batchAttendance");
        JSONObject saved = records.getJSONObject(records.length() - 1);
        // In the seed, "X Foundation" has batch id 4.
        assertEquals(4, saved.getInt("batchId"));
        assertEquals(LocalDate.now().format(YMD), saved.getString("date"));
        assertEquals("2", saved.getString("session"));
        assertEquals("b", saved.getString("category"));
        // The last row (roll "# 3") is student 12; an unmarked student such as 10 is stored as "p
        // ".
        assertEquals("l Travelling", mark(saved, 12));
        assertEquals("p ", mark(saved, 10));

        openRow(main, R.id.activity_main_attendance_report_layout);
        ExpandableListView report = content(main).findViewById(R.id.attendance_report_fragment_studentList);
        waitFor("the report", () -> report.getExpandableListAdapter() != null);
        report.expandGroup(2);
        layout(report);
        // `texts` flattens the expanded child row, here the one at visible position 6. With P 0, A
        // 0, L 1 and T 1, the percentage is present over total: 0 / 1 = 0.00, so leave does not
        // count as present.
        assertEquals("Session 2 P 0 A 0 L 1 T 1 % 0.00", texts(report.getChildAt(6)));
    }

    @Test
    public void attendanceReportShowsEachSubjectsCountsFromSavedAttendance() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_attendance_report_layout);
        ExpandableListView students = content(main).findViewById(R.id.attendance_report_fragment_studentList);
        waitFor("the report", () -> students.getExpandableListAdapter() != null);
        settle();
        // The report starts on the first batch, which holds four students, one group each.
        assertEquals("XI Science A", ((Spinner) content(main).findViewById(R.id.attendance_report_fragment_batchList)).getSelectedItem());
        assertEquals(4, students.getExpandableListAdapter().getGroupCount());

        // Ananya (roll 2): leave in Physics, absent in Chemistry, present in Mathematics.
        layout(students);
        // Child 1 is the second collapsed group. Expanding group 1 puts its three subject rows at
        // visible positions 2 to 4.
        assertEquals("Ananya Joshi", text(students.getChildAt(1), R.id.attendance_report_studentNameList));
        students.expandGroup(1);
        layout(students);
        assertEquals("Chemistry P 0 A 1 L 0 T 1 % 0.00", texts(students.getChildAt(2)));
        // 1 present out of 1 total gives 100.00.
        assertEquals("Mathematics P 1 A 0 L 0 T 1 % 100.00", texts(students.getChildAt(3)));
        assertEquals("Physics P 0 A 0 L 1 T 1 % 0.00", texts(students.getChildAt(4)));
    }

    @Test
    public void studentNumbersListTheBatchWithGuardiansAndDial() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_student_number_layout);
        ListView students = content(main).findViewById(R.id.student_report_fragment_studentList);
        waitFor("the students", () -> students.getAdapter() != null);
        settle();
        assertEquals(4, students.getAdapter().getCount());
        View aarav = listRow(students, 0);
        // The first view shows the student's initial letter.
        assertEquals("A", text(aarav, R.id.student_report_adapter_studentFirstCh));
        assertEquals("Aarav Kumar Singh", text(aarav, R.id.student_report_adapter_studentName));
        assertEquals("9810000001", text(aarav, R.id.student_report_adapter_studentNumber));
        aarav.findViewById(R.id.student_report_adapter_studentCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button starts a dial intent for the student's own number and does not place the
        // call.
        assertEquals("tel:9810000001", dial.getDataString());

        View kabir = listRow(students, 3);
        // A student without a number shows "-" and has no call button, but the info button still
        // opens the guardian popup.
        assertEquals("-", text(kabir, R.id.student_report_adapter_studentNumber));
        assertEquals(View.GONE, kabir.findViewById(R.id.student_report_adapter_studentCall).getVisibility());
        kabir.findViewById(R.id.student_report_adapter_studentInfo).performClick();
        ViewGroup guardians = ShadowDialog.getLatestDialog().findViewById(R.id.popup_student_more_info_guardianLayout);
        assertEquals(1, guardians.getChildCount());
        // Each guardian row shows name, number and relation, and its own call button dials the
        // guardian's number.
        assertEquals("Anil 9820000004 FATHER", texts(guardians.getChildAt(0)));
        guardians.getChildAt(0).findViewById(R.id.popup_student_guardian_guardianCall).performClick();
        assertEquals("tel:9820000004", shadowOf(main).getNextStartedActivity().getDataString());

        Spinner batches = content(main).findViewById(R.id.student_report_fragment_batchList);
        // Changing the batch reloads the list. Tapping a student's name opens the same popup,
        // which shows "No data found" when the student has no guardians.
        select(batches, "XI Science B");
        settle();
        View arjun = listRow(students, 0);
        assertEquals("Arjun Reddy", text(arjun, R.id.student_report_adapter_studentName).replace("  ", " "));
        arjun.findViewById(R.id.student_report_adapter_studentName).performClick();
        guardians = ShadowDialog.getLatestDialog().findViewById(R.id.popup_student_more_info_guardianLayout);
        assertEquals("No data found", texts(guardians));
    }

    @Test
    public void examTabOpensMarksWithTheExamTypeSoTypedMarksAreSaved() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        tapDateItem(main);
        // The exam "Weekly Test 3" is on the day two days back.
        pickDate(LocalDate.now().minusDays(2));
        settle();
        click(main, R.id.schedule_selection_fragment_examTab);
        ListView exams = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        assertEquals("Weekly Test 3", text(listRow(exams, 0), R.id.exam_list_adapter_examName));
        listRow(exams, 0).findViewById(R.id.exam_list_adapter_takeMarks).performClick();

        ExamStudentList marks = next(main, ExamStudentList.class);
        settle();
        assertEquals("Total Marks : 100", text(marks, R.id.exam_student_totalMarks));
        RecyclerView students = marks.findViewById(R.id.exam_student_listView);
        ((EditText) row(students, 0).findViewById(R.id.exam_student_list_adapter_marks)).setText("-5");
        ((EditText) row(students, 1).findViewById(R.id.exam_student_list_adapter_marks)).setText("42");
        shadowOf(marks).clickMenuItem(R.id.menu_save_data);
        // The SMS prompt is answered with "None".
        chooseSms("None");
        settle();

        JSONArray results = stored("exams", 2).getJSONObject("results").getJSONArray("students");
        assertEquals("-5", results.getJSONObject(0).getString("mark"));
        assertEquals("42", results.getJSONObject(1).getString("mark"));
    }

    @Test
    public void dateHandedToMainActivityOpensTheScheduleOnThatDay() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The date is put on the activity's intent as MM-dd-yyyy under "name" before the schedule
        // opens. The schedule then opens on that day, and the toolbar shows it as dd/MM/yyyy.
        main.getIntent().putExtra("name", yesterday.format(DateTimeFormatter.ofPattern("MM-dd-yyyy")));
        openRow(main, R.id.activity_main_schedule_layout);
        assertEquals(yesterday.format(DMY), dateItem(main).getTitle().toString());
        ListView list = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Newton's Laws", text(listRow(list, 0), R.id.schedule_selection_adapter_scheduleTopic));
    }

    @Test
    public void dayWithoutLecturesShowsEmptyTabs() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        tapDateItem(main);
        // Two days ahead has neither lectures nor exams, so a toast appears and the empty view
        // shows text that depends on the tab.
        pickDate(LocalDate.now().plusDays(2));
        settle();
        assertEquals("No Lectures", toast());
        View empty = content(main).findViewById(R.id.schedule_selection_fragment_noSchedule);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Schedule on Selected Date", text(content(main), R.id.schedule_selection_fragment_emptyText));
        click(main, R.id.schedule_selection_fragment_examTab);
        assertEquals("No Exam on Selected Date", text(content(main), R.id.schedule_selection_fragment_emptyText));
        tapDateItem(main);
        // Five days back has an exam, so the exam list comes back after an empty day.
        pickDate(LocalDate.now().minusDays(5));
        settle();
        click(main, R.id.schedule_selection_fragment_examTab);
        ListView exams = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        assertEquals("Chemistry Grade Test", text(listRow(exams, 0), R.id.exam_list_adapter_examName));
    }

    @Test
    public void lectureEditEndingBeforeItStartsIsRefusedAndNothingChanges() throws Exception {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView list = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        listRow(list, 0).findViewById(R.id.schedule_selection_adapter_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner faculty = dialog.findViewById(R.id.dialog_edit_schedule_facultyList);
        waitFor("the faculty list", () -> faculty.getAdapter() != null);
        // An end of 08:00 am before the 09:00 am start is refused. Neither the stored record nor
        // the shown list changes, and the typed topic is not saved either.
        select(dialog.findViewById(R.id.dialog_edit_schedule_endTime), "08:00 am");
        ((EditText) dialog.findViewById(R.id.dialog_edit_schedule_topicName)).setText("Changed");
        dialog.findViewById(R.id.dialog_edit_schedule_save).performClick();
        settle();

        assertEquals("End time must be after start time", toast());
        JSONObject lecture = stored("lectures", 1);
        assertEquals("09:00", lecture.getString("startTime"));
        assertEquals("Laws of Motion", lecture.getString("topic"));
        assertEquals("Laws of Motion", text(listRow(list, 0), R.id.schedule_selection_adapter_scheduleTopic));
    }

    @Test
    public void lectureEditKeepsTheLecturesOwnEndTimeWhenOnlyTheTopicChanges() throws Exception {
        // The lecture's end is moved to 10:30 before the app loads, so the dialog must show its
        // real end and not one hour after the start.
        stored("lectures", 1).put("endTime", "10:30");
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView list = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        listRow(list, 0).findViewById(R.id.schedule_selection_adapter_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner faculty = dialog.findViewById(R.id.dialog_edit_schedule_facultyList);
        waitFor("the faculty list", () -> faculty.getAdapter() != null);
        assertEquals("09:00 am", selected(dialog, R.id.dialog_edit_schedule_startTime));
        assertEquals("10:30 am", selected(dialog, R.id.dialog_edit_schedule_endTime));

        ((EditText) dialog.findViewById(R.id.dialog_edit_schedule_topicName)).setText("Friction");
        dialog.findViewById(R.id.dialog_edit_schedule_save).performClick();
        settle();
        assertEquals("Schedule updated successfully", toast());
        JSONObject lecture = stored("lectures", 1);
        assertEquals("09:00", lecture.getString("startTime"));
        // Saving only a topic change keeps the stored "10:30" end.
        assertEquals("10:30", lecture.getString("endTime"));
        assertEquals("Friction", lecture.getString("topic"));
    }

    @Test
    public void savingAnAttendanceSheetWithNoStudentsDoesNotCrash() throws Exception {
        JSONArray all = server.data().getJSONArray("students");
        // Walks backwards so that each `remove` shifts only entries already checked; this empties
        // batch 2 of students.
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("batchId") == 2) {
                all.remove(i);
            }
        }
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView lectures = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        // The "Integration" lecture, row 1, belongs to batch 2 and is stored as lecture 3.
        View integration = listRow(lectures, 1);
        assertEquals("Integration", text(integration, R.id.schedule_selection_adapter_scheduleTopic));
        integration.findViewById(R.id.schedule_selection_adapter_attendance).performClick();
        TakeAttendance sheet = next(main, TakeAttendance.class);
        settle();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.take_attendance_emptyList).getVisibility());

        shadowOf(sheet).clickMenuItem(R.id.menu_save_data);
        // With no students, saving neither finishes the sheet nor touches the stored attendance,
        // which still lists three students.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isFinishing());
        assertEquals(3, stored("lectures", 3).getJSONObject("attendance").getJSONArray("students").length());
    }

    @Test
    public void rollNumberThatIsNotANumberIsListedAfterTheNumberedOnes() throws Exception {
        // Student 1's roll number becomes "3A".
        stored("students", 1).put("rollNumber", "3A");
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_schedule_layout);
        ListView lectures = content(main).findViewById(R.id.schedule_selection_fragment_listView);
        listRow(lectures, 0).findViewById(R.id.schedule_selection_adapter_attendance).performClick();
        TakeAttendance sheet = next(main, TakeAttendance.class);
        settle();
        ListView students = sheet.findViewById(R.id.take_attendance_studentList);
        assertEquals(4, students.getAdapter().getCount());
        assertEquals("# 1", text(listRow(students, 0), R.id.take_attendance_adapter_studentRollNumber));
        assertEquals("# 2", text(listRow(students, 1), R.id.take_attendance_adapter_studentRollNumber));
        assertEquals("# 4", text(listRow(students, 2), R.id.take_attendance_adapter_studentRollNumber));
        // Numbered rolls come first in ascending order (1, 2, 4), and the non-numeric "3A" comes
        // after them.
        assertEquals("# 3A", text(listRow(students, 3), R.id.take_attendance_adapter_studentRollNumber));
    }

    @Test
    public void batchAttendanceNotesStayWithTheirStudentWhenARowIsReused() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 1);
        openRow(main, R.id.activity_main_take_attendance_layout);
        ListView batches = content(main).findViewById(R.id.single_time_schedule_fragment_batchList);
        listRow(batches, 0).findViewById(R.id.single_time_schedule_batch_adapter_sessionOne).performClick();
        SingleTimeScheduleStudentListActivity sheet = next(main, SingleTimeScheduleStudentListActivity.class);
        settle();
        ListView students = sheet.findViewById(R.id.single_time_schedule_student_list_studentList);
        View row = listRow(students, 0);
        mark(row, R.id.single_time_schedule_adapter_absent, R.id.single_time_schedule_adapter_notes, "Fever");
        mark(listRow(students, 1), R.id.single_time_schedule_adapter_leave, R.id.single_time_schedule_adapter_notes, "Wedding");

        // The list hands a row that scrolled away to the adapter again for another student.
        View reused = students.getAdapter().getView(1, row, students);
        assertEquals("Wedding", ((EditText) reused.findViewById(R.id.single_time_schedule_adapter_notes)).getText().toString());
        reused = students.getAdapter().getView(0, reused, students);
        assertEquals("Fever", ((EditText) reused.findViewById(R.id.single_time_schedule_adapter_notes)).getText().toString());
    }

    @Test
    public void leavingTheDayScheduleWhileItLoadsDoesNotCrash() {
        // Each leaving test passes the branch index and the main row to open; branch 1 is the one
        // that shows take-attendance.
        leaveMainRowWhileLoading(0, R.id.activity_main_schedule_layout);
    }

    @Test
    public void leavingTheAttendanceReportWhileItsBatchesLoadDoesNotCrash() {
        leaveMainRowWhileLoading(0, R.id.activity_main_attendance_report_layout);
    }

    @Test
    public void leavingTheBatchAttendanceWhileItsBatchesLoadDoesNotCrash() {
        leaveMainRowWhileLoading(1, R.id.activity_main_take_attendance_layout);
    }

    @Test
    public void leavingStudentNumbersWhileTheBatchesLoadDoesNotCrash() {
        leaveMainRowWhileLoading(0, R.id.activity_main_student_number_layout);
    }

    @Test
    public void leavingStudentNumbersWhileTheStudentsLoadDoesNotCrash() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_student_number_layout);
        ListView students = content(main).findViewById(R.id.student_report_fragment_studentList);
        waitFor("the students", () -> students.getAdapter() != null);
        settle();
        Spinner batches = content(main).findViewById(R.id.student_report_fragment_batchList);
        // Here the load being left is the students reload that a batch change in the spinner
        // starts.
        leaveWhileLoading(main, () -> select(batches, "XI Science B"));
    }

    // --- helpers ---

    static MenuItem dateItem(MainActivity main) {
        // The toolbar menu's date item carries the chosen day as its title.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.schedule_date_Date);
    }

    /** Taps the toolbar's date item, as a user would. */
    static void tapDateItem(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // `performIdentifierAction` runs the item's handler as a tap would, and idling runs any
        // work it posted before the caller carries on.
        toolbar.getMenu().performIdentifierAction(R.id.schedule_date_Date, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row's absent or leave button and types the notes it shows. */
    static void mark(View row, int button, int notes, String text) {
        // The assertion fails fast if the button does not reveal the notes field.
        row.findViewById(button).performClick();
        EditText field = row.findViewById(notes);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(text);
    }

    /** "status notes" of a student in a saved attendance record. */
    static String mark(JSONObject record, int studentId) throws Exception {
        JSONObject entry = saved(record, studentId);
        // `optString` gives "" for a missing note, so a present student reads "p "; `saved`
        // returns null for a student who is not in the record, and that null is passed on.
        return entry == null ? null : entry.getString("status") + " " + entry.optString("notes");
    }

    /** The row view of a ListView at an adapter position, laid out. */
    static View listRow(AbsListView list, int position) {
        layout(list);
        // `getChildAt` counts only visible children, so the adapter position is shifted by the
        // first visible one; a row scrolled out of view gives null and fails the assertion.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        assertFalse("no row " + position, child == null);
        return child;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String selected(Dialog dialog, int id) {
        return ((Spinner) dialog.findViewById(id)).getSelectedItem().toString();
    }

    /** Selects a spinner entry by its text and lets the selection reach the listener. */
    static void select(Spinner spinner, String entry) {
        // Matches entries by `toString()` and takes the first match. Idling after `setSelection`
        // lets `onItemSelected` run; if no entry matches, the test fails with the entry's text.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(entry)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The texts of a view's TextViews, in order, joined by spaces (new lines too). */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // Every piece is added with a leading space, so `trim` drops the first one; a text such as
        // "Total Sent \n6" becomes "Total Sent  6".
        return out.toString().trim().replace('\n', ' ');
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews too, but they are skipped so that their labels stay out. Children
        // are collected depth first, in layout order.
        if (view instanceof TextView && !(view instanceof Button)) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
