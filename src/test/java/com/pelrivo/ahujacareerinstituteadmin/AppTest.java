package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.InstituteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server runs in-process and is reset before each test, and the
 * helpers drive the real screens as a user would, from the app's own start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ADMIN = "admin@institute.example";
    static final String ADMIN_PASSWORD = "admin123";
    static final String STAFF = "staff@institute.example";
    static final String STAFF_PASSWORD = "staff123";

    protected static InstituteServer server;

    @BeforeClass
    public static void startServer() {
        server = InstituteServer.start();
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until no progress dialog of the app is showing (every screen shows one per call). */
    static void settle() {
        waitFor("the server call", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a screen's menu item (its save item) and waits for any call it starts. */
    static void save(Activity activity, int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Sets the date on the date picker now showing and presses its OK button. */
    static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the open Broadcast SMS dialog, presses Done and waits for the save. */
    static void chooseSms(String choice) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Broadcast SMS", shadowOf(dialog).getTitle().toString());
        CharSequence[] items = shadowOf(dialog).getItems();
        shadowOf(dialog).clickOnItem(Arrays.asList(items).indexOf(choice));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** The user comes back to an activity from the screen it started: it pauses and resumes. */
    static void comeBack(Activity activity) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().resume();
        settle();
    }

    /**
     * The user leaves while a load is running: with the stand-in held, opens the screen and
     * destroys the activity, then lets the load finish and runs what it posts. An exception there
     * fails the test.
     */
    static void leaveWhileLoading(Activity activity, Runnable open) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        synchronized (server.data()) {
            open.run();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
        }
        finishLoads();
    }

    /** As the admin in the given branch, taps the main screen's row rowId and leaves while it loads. */
    static void leaveMainRowWhileLoading(int branch, int rowId) {
        MainActivity main = openBranch(ADMIN, ADMIN_PASSWORD, branch);
        leaveWhileLoading(main, () -> main.findViewById(rowId).performClick());
    }

    /** Waits until the app's queued tasks have run, running what they post meanwhile. */
    static void finishLoads() {
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        waitFor("the load", loaded::isDone);
    }

    /** The stand-in's stored item of a store array by its id. */
    static JSONObject stored(String array, int id) throws JSONException {
        JSONArray items = server.data().getJSONArray(array);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + array + " " + id);
    }

    /** The saved entry of a student in a stored attendance or results record, or null. */
    static JSONObject saved(JSONObject record, int studentId) throws JSONException {
        JSONArray students = record.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).getInt("id") == studentId) {
                return students.getJSONObject(i);
            }
        }
        return null;
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " but " + intent.getComponent().getClassName() + " started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays a list out so that its rows exist, as a screen of that size would. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The row views of a RecyclerView, laid out. */
    static View row(RecyclerView list, int position) {
        layout(list);
        View child = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, child);
        return child;
    }

    /** The launcher: SelectBranch asks for its permissions, which the user grants. */
    static Activity launch() {
        SelectBranch selectBranch = Robolectric.buildActivity(SelectBranch.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(selectBranch).getLastRequestedPermission();
        if (request != null) {
            shadowOf(selectBranch).getNextStartedActivity(); // the system's permission screen
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            selectBranch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return selectBranch;
    }

    /** From the launcher through SignIn: types the credentials and taps sign in. */
    static SignIn signIn(String email, String password) {
        SignIn signIn = next(launch(), SignIn.class);
        type(signIn, R.id.sign_in_email, email);
        type(signIn, R.id.sign_in_password, password);
        click(signIn, R.id.sign_in_button);
        settle();
        return signIn;
    }

    /** Signs in and waits for the branch list. */
    static SelectBranch branchList(String email, String password) {
        SelectBranch selectBranch = next(signIn(email, password), SelectBranch.class);
        RecyclerView list = selectBranch.findViewById(R.id.select_branch_gridView);
        waitFor("the branch list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return selectBranch;
    }

    /** Signs in, taps the branch's button and lands on MainActivity with its profile loaded. */
    static MainActivity openBranch(String email, String password, int branch) {
        SelectBranch selectBranch = branchList(email, password);
        RecyclerView list = selectBranch.findViewById(R.id.select_branch_gridView);
        row(list, branch).findViewById(R.id.branch_selection_adapter_login).performClick();
        MainActivity main = next(selectBranch, MainActivity.class);
        settle();
        return main;
    }

    /** Opens a drawer row of MainActivity and waits for its screen's first server call. */
    static void openRow(MainActivity main, int rowId) {
        View row = main.findViewById(rowId);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** The view of the fragment now in MainActivity's content frame. */
    static ViewGroup content(MainActivity main) {
        return main.findViewById(R.id.activity_main_frameLayout);
    }
}
