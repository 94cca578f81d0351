/*
 * Drives the app's launcher and main screen through Robolectric against the server object held by
 * the base class, checking what a user would see at each step. Tests build SelectBranch directly
 * or reach it through sign-in, then reach MainActivity by opening a branch. They assert on views,
 * toasts, dialogs, started intents and the shared preferences file "CCPreferences". Several tests
 * edit the server's data (through server.data() or stored(...)) before the screen is opened, so
 * those edits must come before the activity is built. The private helpers at the end read drawer
 * rows, tap toolbar and calendar items, and wait for Picasso-loaded pictures by moving the main
 * looper's clock.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's area: launcher gate and version check, branch list, drawer, profile, academic
 * year, timetable and logout, each from where the app starts it, against the stand-in.
 */
public class MainScreenTest extends AppTest {

    /** The stand-in's placeholder picture (uploads/...) is one solid colour. */
    private static final int UPLOADED_COLOUR = 0xFF3F51B5;

    // Jobs

    @Test
    public void launcherAsksForItsPermissionsAndGoesOnToTheBranchesWhenNoNewerVersionIsListed() {
        // By the end of setup() the gate has made its permission request, and the shadow records
        // that request rather than showing a system prompt.
        SelectBranch gate = Robolectric.buildActivity(SelectBranch.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        // assertArrayEquals compares element by element, so the order of the three permissions is
        // part of what is checked.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Granted, with nobody signed in: the sign-in screen; once signed in, the version check
        // (listed "1", app versionCode 1) lets the branch list load.
        SelectBranch branches = branchList(ADMIN, ADMIN_PASSWORD);
        // An adapter holding two items shows that the version check passed. With a newer version
        // listed, the adapter stays null, as the next test shows.
        assertEquals(2, ((RecyclerView) branches.findViewById(R.id.select_branch_gridView)).getAdapter().getItemCount());
    }

    /**
     * Raising the first listed versionName to "2", above the app's versionCode 1, makes the gate
     * show a non-cancelable update dialog instead of loading branches.
     */
    @Test
    public void newerListedVersionAsksToUpdateOrExitAndListsNoBranches() throws JSONException {
        // The edit is made before the gate opens, so the gate's version request already sees "2".
        server.data().getJSONArray("appVersions").getJSONObject(0).put("versionName", "2");
        SelectBranch gate = next(signIn(ADMIN, ADMIN_PASSWORD), SelectBranch.class);
        settle();
        // Once settle() has let the version request finish, the newest dialog is the update
        // prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sample Classes New Update is Available", shadowOf(dialog).getTitle().toString());
        // Because the dialog is not cancelable, back or an outside tap cannot skip the choice
        // between updating and exiting.
        assertFalse(shadowOf(dialog).isCancelable());
        // With no adapter on the grid, no branch was shown while the update is pending.
        assertNull(((RecyclerView) gate.findViewById(R.id.select_branch_gridView)).getAdapter());

        // A dialog button's click is handled through the main looper, so the looper is idled
        // before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the app by its package id.
        assertEquals("market://details?id=com.pelrivo.ahujacareerinstituteadmin", store.getDataString());
        assertTrue(gate.isFinishing());

        // Started again (still signed in): Exit only closes the app.
        SelectBranch again = Robolectric.buildActivity(SelectBranch.class).setup().get();
        // This second gate reuses the saved sign-in and the server data that still lists "2", so
        // the same prompt appears again.
        settle();
        // The negative button is Exit here. It finishes the activity and starts nothing else.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * Row 1 is the second card. Its button copies that branch's fields into preferences before
     * MainActivity is opened.
     */
    @Test
    public void branchCardsShowNameNumberAndLogoAndTheButtonStoresTheBranchAndOpensTheMainScreen() {
        SelectBranch selectBranch = branchList(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = selectBranch.findViewById(R.id.select_branch_gridView);
        View card = row(list, 1);
        assertEquals("Station Road Branch", text(card, R.id.branch_selection_adapter_name));
        assertEquals("0141-2220002", text(card, R.id.branch_selection_adapter_number));
        // The logo counts as loaded once its centre pixel equals UPLOADED_COLOUR.
        assertEquals(UPLOADED_COLOUR, loadedPixel(card.findViewById(R.id.branch_selection_adapter_image)));

        card.findViewById(R.id.branch_selection_adapter_login).performClick();
        assertEquals("Loading Station Road Branch", toast());
        assertTrue(selectBranch.isFinishing());
        // The button stores the branch id, name, current year id and year text, and attendance
        // type. For example, BranchCurrentYearID "2" goes with "2025-2026", a pair that the
        // academic-year test changes together.
        SharedPreferences prefs = prefs();
        assertEquals("2", prefs.getString("BranchId", null));
        assertEquals("Station Road Branch", prefs.getString("BranchName", null));
        assertEquals("2", prefs.getString("BranchCurrentYearID", null));
        assertEquals("2025-2026", prefs.getString("BranchCurrentYear", null));
        assertEquals("0", prefs.getString("BranchAttendanceType", null));
        next(selectBranch, MainActivity.class);
        // settle() lets the new main screen's first loading finish before the test ends.
        settle();
    }

    /**
     * The admin sees all thirteen rows, including Schedule, Fees, Expenses and Inquiry.
     * assertOpens checks each row's toolbar title and the fragment placed in the content frame.
     */
    @Test
    public void adminDrawerShowsEveryRowWithTheScheduleRowAndEachRowOpensItsScreen() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        assertEquals(Arrays.asList("Profile", "Branch", "Time Table", "Schedule", "Exam Details", "Attendance Report",
                "Fees", "Expenses", "Students Number", "Send Attachment", "Send SMS", "Inquiry", "Logout"), drawerRows(main));

        assertOpens(main, R.id.activity_main_timetable_layout, "Time Table", TimeTableFragment.class);
        assertOpens(main, R.id.activity_main_schedule_layout, "Schedule", ScheduleSelectionFragment.class);
        assertOpens(main, R.id.activity_main_exam_details_layout, "Exam Details", ExamListFragment.class);
        assertOpens(main, R.id.activity_main_attendance_report_layout, "Attendance Report", AttendanceReportFragment.class);
        assertOpens(main, R.id.activity_main_fees_layout, "Fees", FeesReportFragment.class);
        assertOpens(main, R.id.activity_main_expense_layout, "Expenses", ExpensesReportFragment.class);
        assertOpens(main, R.id.activity_main_student_number_layout, "Students Number", StudentReportFragment.class);
        // Two titles differ from their row labels: Send Attachment opens as "Notes" and Send SMS
        // opens as "SMS".
        assertOpens(main, R.id.activity_main_send_attachment_layout, "Notes", SendNotesFragment.class);
        assertOpens(main, R.id.activity_main_send_sms_layout, "SMS", SendSMSMainFragment.class);
        assertOpens(main, R.id.activity_main_inquiry_layout, "Inquiry", InquiryDetailsFragment.class);
        assertOpens(main, R.id.activity_main_profile_layout, "Profile", ProfileFragment.class);

        // Branch is not checked with assertOpens, because it finishes MainActivity and returns to
        // the branch list instead of swapping a fragment.
        main.findViewById(R.id.activity_main_branch_selection_layout).performClick();
        assertTrue(main.isFinishing());
        SelectBranch branches = next(main, SelectBranch.class);
        RecyclerView list = branches.findViewById(R.id.select_branch_gridView);
        // The reopened list loads asynchronously, so waitFor polls until the adapter holds both
        // branches.
        waitFor("the branch list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /**
     * Staff, on the branch at position 1, see ten rows. Schedule, Fees, Expenses and Inquiry are
     * missing, and Take Attendance appears where Schedule stands for the admin.
     */
    @Test
    public void staffDrawerShowsOnlyTheRowsItsMenusGrantWithTheTakeAttendanceRow() {
        MainActivity main = openBranch(STAFF, STAFF_PASSWORD, 1);
        assertEquals(Arrays.asList("Profile", "Branch", "Time Table", "Take Attendance", "Exam Details", "Attendance Report",
                "Students Number", "Send Attachment", "Send SMS", "Logout"), drawerRows(main));

        // Every row it sees opens without the server refusing the user (which would sign it out).
        assertOpens(main, R.id.activity_main_timetable_layout, "Time Table", TimeTableFragment.class);
        // Take Attendance opens SingleTimeScheduleFragment under its own title.
        assertOpens(main, R.id.activity_main_take_attendance_layout, "Take Attendance", SingleTimeScheduleFragment.class);
        assertOpens(main, R.id.activity_main_exam_details_layout, "Exam Details", ExamListFragment.class);
        assertOpens(main, R.id.activity_main_attendance_report_layout, "Attendance Report", AttendanceReportFragment.class);
        assertOpens(main, R.id.activity_main_student_number_layout, "Students Number", StudentReportFragment.class);
        assertOpens(main, R.id.activity_main_send_attachment_layout, "Notes", SendNotesFragment.class);
        assertOpens(main, R.id.activity_main_send_sms_layout, "SMS", SendSMSMainFragment.class);
        // A refusal from the server would have ended the session. Together, the activity still
        // running and the saved username rule that out.
        assertFalse(main.isFinishing());
        assertEquals(STAFF, prefs().getString("username", null));
    }

    /**
     * Profile is the screen MainActivity shows first, filled from the signed-in admin's record.
     * The birth date is shown as day, full month name and year.
     */
    @Test
    public void profileShowsTheSignedInFacultyAndTheDrawerHeaderShowsNameEmailAndGenderIcon() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        assertEquals("Profile", main.getSupportActionBar().getTitle().toString());
        assertEquals("Vikram Sharma", text(main, R.id.profile_fragment_userName));
        assertEquals("9876500001", text(main, R.id.profile_fragment_userNumber));
        assertEquals(ADMIN, text(main, R.id.profile_fragment_userEmail));
        assertEquals("12, April 1982", text(main, R.id.profile_fragment_birthDate));
        assertEquals("Male", text(main, R.id.profile_fragment_gender));
        assertEquals("Administrator", text(main, R.id.profile_fragment_userRole));
        assertEquals("2025-2026", text(main, R.id.profile_fragment_academicYear));
        // The admin has an uploaded picture, so the profile image shows the server's colour, while
        // the drawer header shows the gender icon.
        assertEquals(UPLOADED_COLOUR, loadedPixel(main.findViewById(R.id.profile_fragment_facultyImage)));

        assertEquals("Vikram Sharma", text(main, R.id.activity_main_faculty_name));
        assertEquals(ADMIN, text(main, R.id.activity_main_faculty_email));
        assertTrue(shows(main.findViewById(R.id.activity_main_faculty_image), R.mipmap.ic_male));
    }

    /**
     * The dialog lists the branch's two years with the current one, 2025-2026 at position 1,
     * checked. Saving another year updates the profile, the preferences and the opened branch's
     * stored record, and leaves branch 2 at year 2.
     */
    @Test
    public void academicYearItemListsTheBranchYearsAndSavingAnotherChangesItOnTheServerAndScreen() throws JSONException {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openAcademicYears(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change Academic Year", shadowOf(dialog).getTitle().toString());
        ListView years = dialog.getListView();
        assertEquals(2, years.getAdapter().getCount());
        assertEquals("2024-2025", years.getAdapter().getItem(0).toString());
        assertEquals("2025-2026", years.getAdapter().getItem(1).toString());
        assertEquals(1, years.getCheckedItemPosition());

        // Picking position 0 selects 2024-2025, whose year id is 1. Nothing changes until the
        // positive button is pressed.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Academic year changed.", toast());
        assertEquals("2024-2025", text(main, R.id.profile_fragment_academicYear));
        assertEquals("1", prefs().getString("BranchCurrentYearID", null));
        assertEquals("2024-2025", prefs().getString("BranchCurrentYear", null));
        assertEquals(1, stored("branches", 1).getInt("currentYearId"));
        assertEquals(2, stored("branches", 2).getInt("currentYearId"));
    }

    @Test
    public void timetableShowsTodaysLecturesPerBatchAndTheTappedDaysOrTheEmptyText() throws JSONException {
        // The room of stored lecture 13 is set to JSON null before the screen loads, so the
        // timetable must render a lecture with no room value.
        stored("lectures", 13).put("roomNo", JSONObject.NULL);
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_timetable_layout);
        RecyclerView batches = content(main).findViewById(R.id.time_table_fragment_lectureList);
        // The lecture-count label changes with the number, "(2) Lectures" against "(1) Lecture".
        // assertBatch checks only the first lecture of each card.
        assertBatch(batches, 0, "XI Science A", "(2) Lectures", "Physics", "Vikram Sharma", "09:00 AM to 10:00 AM", "101");
        assertBatch(batches, 1, "XII Science A", "(1) Lecture", "Mathematics", "Amit Gupta", "09:00 AM to 10:00 AM", "201");
        assertBatch(batches, 2, "XI Science B", "(1) Lecture", "Mathematics", "Neha Verma", "02:00 PM to 03:00 PM", "103");
        // Today lists three batches, in the order asserted above.
        assertEquals(3, batches.getAdapter().getItemCount());

        tapDay(main, 1);
        batches = content(main).findViewById(R.id.time_table_fragment_lectureList);
        assertEquals(2, batches.getAdapter().getItemCount());
        assertBatch(batches, 0, "XI Science A", "(1) Lecture", "Mathematics", "Amit Gupta", "09:00 AM to 10:00 AM", "101");
        // Here a lecture with no faculty name shows a single space and one with no room shows "-".
        assertBatch(batches, 1, "XII Science A", "(1) Lecture", "Physics", " ", "10:15 AM to 11:15 AM", "-");
        // The list reference taken before comeBack is checked again, and it still holds the tapped
        // day's two batches rather than today's three.
        comeBack(main);
        assertEquals(2, batches.getAdapter().getItemCount());

        tapDay(main, 2);
        // Two days ahead there are no lectures, so the empty text is shown and the list is set to
        // GONE.
        assertEquals(View.VISIBLE, content(main).findViewById(R.id.time_table_Fragment_emptyList).getVisibility());
        assertEquals(View.GONE, batches.getVisibility());
    }

    /**
     * Logout empties the whole preferences file, not only the sign-in keys, then finishes and
     * opens SignIn.
     */
    @Test
    public void logoutFromTheDrawerClearsThePreferencesAndOpensSignIn() {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        main.findViewById(R.id.activity_main_logout_layout).performClick();
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(main.isFinishing());
        next(main, SignIn.class);
    }

    @Test
    public void logoutFromTheBranchListMenuClearsThePreferencesAndOpensSignIn() {
        // The branch list's options menu offers the same logout, used here by the staff account.
        SelectBranch selectBranch = branchList(STAFF, STAFF_PASSWORD);
        shadowOf(selectBranch).clickMenuItem(R.id.menu_logout);
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(selectBranch.isFinishing());
        next(selectBranch, SignIn.class);
    }

    // Rules, branches and error paths

    @Test
    public void deniedPermissionsOfferTheAppSettingsAndGoNoFurther() {
        // The gate requests permissions during setup(). The test then delivers the answer by
        // calling onRequestPermissionsResult itself.
        SelectBranch gate = Robolectric.buildActivity(SelectBranch.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        shadowOf(gate).getNextStartedActivity(); // the system's permission screen
        // Denying only the first permission, write storage, stops the gate even though the other
        // two are granted.
        int[] denied = new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", shadowOf(dialog).getTitle().toString());
        // Until the dialog is answered, nothing else is started, so neither sign-in nor the branch
        // list opens.
        assertNull(shadowOf(gate).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Settings button opens the app's details page, addressed by a package: URI that
        // carries the app id.
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelrivo.ahujacareerinstituteadmin", settings.getDataString());
    }

    @Test
    public void offlineVersionCheckOffersRetryAndGoesOnOnceConnected() {
        // Sign-in happens while the network is still up. The network is removed only afterwards,
        // before a fresh gate is built, so that gate's version check finds no connection.
        signIn(ADMIN, ADMIN_PASSWORD);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same one can be restored before retrying.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SelectBranch gate = Robolectric.buildActivity(SelectBranch.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The positive button retries. With the network back, the check passes and both branches
        // load.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = gate.findViewById(R.id.select_branch_gridView);
        waitFor("the branch list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void savingTheAcademicYearWithoutPickingOneChangesNothing() throws JSONException {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        // The toast count is taken after openBranch, so toasts shown while opening are excluded.
        // Saving with no new pick must add none.
        int toasts = ShadowToast.shownToastCount();
        openAcademicYears(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("2025-2026", text(main, R.id.profile_fragment_academicYear));
        // Year 2 stays everywhere: on screen, in preferences and in the server's record of branch
        // 1.
        assertEquals("2", prefs().getString("BranchCurrentYearID", null));
        assertEquals(2, stored("branches", 1).getInt("currentYearId"));
    }

    @Test
    public void staffProfileShowsStaffMemberAndTheFemaleIconForTheDefaultPicture() {
        MainActivity main = openBranch(STAFF, STAFF_PASSWORD, 1);
        assertEquals("Neha Verma", text(main, R.id.profile_fragment_userName));
        assertEquals("Female", text(main, R.id.profile_fragment_gender));
        assertEquals("Staff Member", text(main, R.id.profile_fragment_userRole));
        assertEquals("23, September 1990", text(main, R.id.profile_fragment_birthDate));
        assertTrue(shows(main.findViewById(R.id.profile_fragment_facultyImage), R.mipmap.ic_female));
        assertTrue(shows(main.findViewById(R.id.activity_main_faculty_image), R.mipmap.ic_female));
    }

    @Test
    public void leavingTheProfileWhileItLoadsDoesNotCrash() {
        // The test passes as long as no exception escapes while the profile row's loading is
        // interrupted.
        leaveMainRowWhileLoading(0, R.id.activity_main_profile_layout);
    }

    @Test
    public void anExamWhoseStartHasOnlyADateIsListedWithTheOthers() throws JSONException {
        // With exam 1's startTime emptied, only its date is left. The exam is still one of the
        // three listed, and its row shows "Error" in the date field.
        stored("exams", 1).put("startTime", "");
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, 0);
        openRow(main, R.id.activity_main_exam_details_layout);
        ListView exams = main.findViewById(R.id.exam_list_listView);
        // A ListView creates child rows only when laid out, so without this call getChildAt would
        // return null.
        layout(exams);
        assertEquals(3, exams.getCount());
        // The exam with the empty start time appears as the last of the three rows.
        assertEquals("Unit Test 1", text(exams.getChildAt(2), R.id.exam_list_adapter_examName));
        assertEquals("Error", text(exams.getChildAt(2), R.id.exam_list_adapter_examDate));
    }

    // Helpers

    private static SharedPreferences prefs() {
        // The file name and mode must match what the app uses, or every getString here would
        // return the null default.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
    }

    /** The labels of the drawer rows on show, top to bottom. */
    private static List<String> drawerRows(MainActivity main) {
        // The profile row's parent holds all drawer rows as siblings. A row is counted only if it
        // is a visible LinearLayout with an id, which drops rows hidden for the signed-in role and
        // any layouts without an id.
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.activity_main_profile_layout).getParent();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof LinearLayout && row.getVisibility() == View.VISIBLE && row.getId() != View.NO_ID) {
                labels.add(label((ViewGroup) row));
            }
        }
        return labels;
    }

    /**
     * Returns the text of the first TextView child and skips any other children before it. Returns
     * null when the row has no TextView.
     */
    private static String label(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) {
                return ((TextView) row.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    /** Taps the profile's toolbar item "Academic Year". */
    private static void openAcademicYears(MainActivity main) {
        // The item is looked up by the plain int id 1 rather than a resource id. Checking its
        // title confirms that id still means Academic Year before it is clicked.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1);
        assertEquals("Academic Year", item.getTitle().toString());
        shadowOf(main).clickMenuItem(1);
    }

    /**
     * findFragmentById uses the framework FragmentManager because these screens are android.app
     * fragments. Comparing exact classes catches a row that opens the wrong screen.
     */
    private static void assertOpens(MainActivity main, int rowId, String title, Class<? extends Fragment> screen) {
        openRow(main, rowId);
        assertEquals(title, main.getSupportActionBar().getTitle().toString());
        assertEquals(screen, main.getFragmentManager().findFragmentById(R.id.activity_main_frameLayout).getClass());
    }

    /**
     * Waits for Picasso to put the loaded picture in the view and gives its centre pixel. Picasso
     * batches its results with a delay, so the clock is moved on while waiting.
     */
    private static int loadedPixel(ImageView view) {
        // Each poll advances the main looper by 250 ms. The wait ends only when the drawable's
        // simple class name is PicassoDrawable, so a drawable set before Picasso delivers does not
        // count.
        waitFor("the picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // The Picasso drawable is read as a BitmapDrawable, which this cast requires it to be.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel; for example, a 100 by 100 bitmap is read at (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Whether the view ends up showing the given icon, as loaded by Picasso. */
    private static boolean shows(ImageView view, int icon) {
        // Waiting for Picasso first means the comparison sees the final image rather than whatever
        // was shown before.
        loadedPixel(view);
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), icon);
        // sameAs compares dimensions, config and pixels, so the icon decoded here must match the
        // loaded one in size as well as content.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
    }

    private static void assertBatch(RecyclerView batches, int position, String name, String count,
                                    String subject, String faculty, String time, String room) {
        // Only the first lecture in each batch's nested list is checked.
        View batch = row(batches, position);
        assertEquals(name, text(batch, R.id.time_table_adapter_batchName));
        assertEquals(count, text(batch, R.id.time_table_adapter_totalLecture));
        View lecture = row((RecyclerView) batch.findViewById(R.id.time_table_adapter_lectureData), 0);
        assertEquals(subject, text(lecture, R.id.time_table_adapter_subjectName));
        assertEquals(faculty, text(lecture, R.id.time_table_adapter_facultyName));
        assertEquals(time, text(lecture, R.id.time_table_adapter_time));
        assertEquals(room, text(lecture, R.id.time_table_adapter_roomNo));
    }

    /** Taps the day so many days from today in the timetable's calendar, paging on to its month. */
    private static void tapDay(MainActivity main, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls across month ends; for example, adding 1 to the last day of a month
        // gives the 1st of the next, which the paging loop then reaches.
        day.add(Calendar.DATE, daysFromToday);
        ViewGroup calendar = content(main).findViewById(R.id.time_table_fragment_calendarView);
        // The English locale and the "MMMM yyyy" pattern give a full month name and a four-digit
        // year, to be compared with the calendar header text.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(day.getTime());
        // The loop pages forward until the header names the target month; it never pages back,
        // because the target is today or later.
        while (!text(calendar, R.id.calendar_view_month).equals(month)) {
            calendar.findViewById(R.id.calendar_view_next).performClick();
        }
        ViewGroup weeks = calendar.findViewById(R.id.calendar_view_days);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView label = week.getChildAt(d).findViewById(R.id.calendar_view_day_label);
                // The first label in week order whose text equals the target day of the month is
                // tapped.
                if (label.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                    label.performClick();
                    // Idling runs the click's queued work, then settle() lets the chosen day's
                    // timetable load before the caller reads the list.
                    shadowOf(Looper.getMainLooper()).idle();
                    settle();
                    return;
                }
            }
        }
        // This is reached only when no label in the shown month carries the day's number.
        throw new AssertionError("no day " + day.getTime() + " in the calendar");
    }
}
