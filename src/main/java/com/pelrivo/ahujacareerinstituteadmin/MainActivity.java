/*
 * Hosts the app's navigation drawer and swaps screens into one frame layout. onCreate binds the
 * toolbar, the drawer, the header views and fourteen menu rows, then init() sets this activity as
 * click listener for each row. init also fills the header from SharedPreferences, shows or hides
 * rows by stored flags, opens the profile fragment and attaches the drawer toggle. In onClick most
 * rows get highlighted by currentSelection and have their fragment swapped in by callFragment.
 * Branch selection and logout instead start another activity and finish this one. The static
 * instance field exposes the most recently created MainActivity until it is destroyed.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelrivo.ahujacareerinstituteadmin.utils.CircleViewImage;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    private Intent intent;
    private CircleViewImage facultyImage;
    private TextView facultyName, facultyEmail;
    /**
     * Fourteen drawer rows; each one's id has its own case in onClick, and currentSelection
     * highlights one at a time.
     */
    private LinearLayout profileLayout, branchSelectionLayout, timeTableLayout, takeAttendanceLayout, scheduleLayout, examDetailsLayout, attendanceReportLayout, feesLayout, expenseLayout, studentNumberLayout, sendAttachmentLayout, sendSMSLayout, inquiryDetailsLayout, logoutLayout;
    /**
     * Points at the "CCPreferences" file, the same one the inquiry fragment reads the base URL and
     * branch id from.
     */
    private SharedPreferences preferences;
    /**
     * Read once in onCreate; used only to choose how the attendance-report row is shown.
     */
    private String baseURL;

    /**
     * Static handle set on every onCreate. It holds whichever MainActivity instance was created
     * last, until that instance is destroyed.
     */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        preferences = getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        baseURL = preferences.getString("BaseUrl", null);

        fragmentManager = getFragmentManager();

        toolbar = findViewById(R.id.toolbar);
        // Must run before any getSupportActionBar call, since callFragment sets the title through
        // it and init reaches callFragment.
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.activity_main_drawer);

        facultyImage = findViewById(R.id.activity_main_faculty_image);
        facultyName = findViewById(R.id.activity_main_faculty_name);
        facultyEmail = findViewById(R.id.activity_main_faculty_email);

        profileLayout = findViewById(R.id.activity_main_profile_layout);
        branchSelectionLayout = findViewById(R.id.activity_main_branch_selection_layout);
        timeTableLayout = findViewById(R.id.activity_main_timetable_layout);
        takeAttendanceLayout = findViewById(R.id.activity_main_take_attendance_layout);
        scheduleLayout = findViewById(R.id.activity_main_schedule_layout);
        examDetailsLayout = findViewById(R.id.activity_main_exam_details_layout);
        attendanceReportLayout = findViewById(R.id.activity_main_attendance_report_layout);
        feesLayout = findViewById(R.id.activity_main_fees_layout);
        expenseLayout = findViewById(R.id.activity_main_expense_layout);
        studentNumberLayout = findViewById(R.id.activity_main_student_number_layout);
        sendAttachmentLayout = findViewById(R.id.activity_main_send_attachment_layout);
        sendSMSLayout = findViewById(R.id.activity_main_send_sms_layout);
        inquiryDetailsLayout = findViewById(R.id.activity_main_inquiry_layout);
        logoutLayout = findViewById(R.id.activity_main_logout_layout);

        // Must follow all the findViewById calls above, because init uses every one of these
        // fields.
        init();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Lets the destroyed activity, its views and fragments be freed.
        if (instance == this)
        {
            instance = null;
        }
    }

    private void init()
    {
        profileLayout.setOnClickListener(this);
        branchSelectionLayout.setOnClickListener(this);
        timeTableLayout.setOnClickListener(this);
        takeAttendanceLayout.setOnClickListener(this);
        scheduleLayout.setOnClickListener(this);
        examDetailsLayout.setOnClickListener(this);
        attendanceReportLayout.setOnClickListener(this);
        feesLayout.setOnClickListener(this);
        expenseLayout.setOnClickListener(this);
        studentNumberLayout.setOnClickListener(this);
        sendAttachmentLayout.setOnClickListener(this);
        sendSMSLayout.setOnClickListener(this);
        inquiryDetailsLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);

        // facultyGender must be stored, since getString returns null for a missing key and the
        // equals call would then throw. Any value other than "m" gets the female image.
        if (preferences.getString("facultyGender", null).equals("m"))
        {
            Picasso.with(this).load(R.mipmap.ic_male).into(facultyImage);
        }
        else
        {
            Picasso.with(this).load(R.mipmap.ic_female).into(facultyImage);
        }

        // userFacultyName and username must also be stored before this activity starts, for the
        // same reason as above.
        facultyName.setText(preferences.getString("userFacultyName", null).toString());
        facultyEmail.setText(preferences.getString("username", null).toString());

        // A stored "1" shows the schedule row in place of take-attendance; any other value,
        // including a missing key read as "", shows take-attendance.
        if (preferences.getString("BranchAttendanceType", "").equals("1"))
        {
            takeAttendanceLayout.setVisibility(View.GONE);
            scheduleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            takeAttendanceLayout.setVisibility(View.VISIBLE);
            scheduleLayout.setVisibility(View.GONE);
        }

        // Defaulting to "" means a missing flag is treated the same as one that is not "true".
        String attendanceReportPermission = preferences.getString("attendanceReportPermission", "").toString();

        // For one fixed base URL the row is made visible only when the flag is "true"; otherwise
        // it keeps the visibility set in the layout, since no branch hides it. For any other base
        // URL the row is always shown.
        if (baseURL.equals("http://tenant.example/"))
        {
            if (attendanceReportPermission.equals("true"))
            {
                attendanceReportLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            attendanceReportLayout.setVisibility(View.VISIBLE);
        }

        // Each flag below must be exactly "true" to show its row; any other value, or a missing
        // key, hides it.
        if (preferences.getString("feesPermission", "").toString().equals("true"))
        {
            feesLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            feesLayout.setVisibility(View.GONE);
        }

        if (preferences.getString("expensesPermission", "").toString().equals("true"))
        {
            expenseLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            expenseLayout.setVisibility(View.GONE);
        }

        if (preferences.getString("studentPermission", "").toString().equals("true"))
        {
            studentNumberLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            studentNumberLayout.setVisibility(View.GONE);
        }

        if (preferences.getString("sendSMSPermission", "").toString().equals("true"))
        {
            sendSMSLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            sendSMSLayout.setVisibility(View.GONE);
        }

        if (preferences.getString("inquiryDetailsPermission", "").toString().equals("true"))
        {
            inquiryDetailsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            inquiryDetailsLayout.setVisibility(View.GONE);
        }

        // Every onCreate starts on the profile screen with its row highlighted, so a re-created
        // activity also returns to profile.
        currentSelection(profileLayout);
        callFragment(new ProfileFragment(), getString(R.string.title_profile));

        // Both overrides only call super. The toggle links the toolbar's drawer icon to the
        // drawer, and syncState matches the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_main_profile_layout:

                currentSelection(v);
                callFragment(new ProfileFragment(), getString(R.string.title_profile));

                break;

            case R.id.activity_main_branch_selection_layout:

                intent = new Intent(MainActivity.this, SelectBranch.class);
                // Finishing removes this activity from the back stack, so going back from
                // SelectBranch does not return to the old branch's menu.
                finish();
                startActivity(intent);

                break;

            case R.id.activity_main_timetable_layout:

                currentSelection(v);
                callFragment(new TimeTableFragment(), getString(R.string.title_time_table));

                break;

            case R.id.activity_main_take_attendance_layout:

                // Here the fragment is swapped before the row is highlighted, the reverse of the
                // other cases; both calls still run on the main thread before the next frame.
                callFragment(new SingleTimeScheduleFragment(), getString(R.string.title_take_attendance));
                currentSelection(v);

                break;

            case R.id.activity_main_schedule_layout:

                // Passes the intent's "name" extra to the schedule fragment as "Key". With no
                // extras at all "Key" is put as null, but when extras exist without "name", "Key"
                // is never put. getString reads both cases as null.
                Bundle bundle = new Bundle();

                if (getIntent().getExtras() == null)
                {
                    bundle.putString("Key", null);
                }
                else
                {
                    if (getIntent().getExtras().getString("name") != null)
                    {
                        bundle.putString("Key", getIntent().getExtras().getString("name"));
                    }
                }

                currentSelection(v);

                // Done by hand instead of through callFragment because the fragment needs its
                // arguments set before the transaction.
                getSupportActionBar().setTitle(getString(R.string.title_schedule));

                Fragment scheduleSelectionFragment = new ScheduleSelectionFragment();
                scheduleSelectionFragment.setArguments(bundle);

                fragmentManager.beginTransaction().replace(R.id.activity_main_frameLayout, scheduleSelectionFragment).commit();

                break;

            case R.id.activity_main_exam_details_layout:

                currentSelection(v);
                callFragment(new ExamListFragment(), getString(R.string.title_exam_details));

                break;

            case R.id.activity_main_attendance_report_layout:

                currentSelection(v);
                callFragment(new AttendanceReportFragment(), getString(R.string.title_attendance_report));

                break;

            case R.id.activity_main_fees_layout:

                currentSelection(v);
                callFragment(new FeesReportFragment(), getString(R.string.title_fees));

                break;

            case R.id.activity_main_expense_layout:

                currentSelection(v);
                callFragment(new ExpensesReportFragment(), getString(R.string.title_expenses));

                break;

            case R.id.activity_main_student_number_layout:

                currentSelection(v);
                callFragment(new StudentReportFragment(), getString(R.string.title_students_number));

                break;

            case R.id.activity_main_send_attachment_layout:

                currentSelection(v);
                callFragment(new SendNotesFragment(), getString(R.string.title_notes));

                break;

            case R.id.activity_main_send_sms_layout:

                currentSelection(v);
                callFragment(new SendSMSMainFragment(), getString(R.string.title_sms));

                break;

            case R.id.activity_main_inquiry_layout:

                currentSelection(v);
                callFragment(new InquiryDetailsFragment(), getString(R.string.title_inquiry));

                break;

            case R.id.activity_main_logout_layout:

                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                // clear removes every key in the file, including the base URL and permission
                // flags. commit writes synchronously, so SignIn starts with empty preferences.
                editor.commit();

                intent = new Intent(MainActivity.this, SignIn.class);
                startActivity(intent);
                finish();

                break;

            default:
                break;
        }
    }

    /**
     * Sets the toolbar title and replaces whatever fragment is in the frame layout. No back-stack
     * entry is added, so Back leaves the activity instead of returning to the previous screen.
     */
    private void callFragment(Fragment fragment, String title)
    {
        getSupportActionBar().setTitle(title);
        fragmentManager.beginTransaction().replace(R.id.activity_main_frameLayout, fragment).commit();
    }

    /**
     * Closes the drawer, then gives only the row whose id matches the clicked view the highlight
     * background. Every other row gets resource 0, which clears its background, so at most one row
     * is highlighted at a time.
     */
    private void currentSelection(View view)
    {
        drawerLayout.closeDrawer(GravityCompat.START);

        if (view.getId() == R.id.activity_main_profile_layout)
        {
            profileLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            profileLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_branch_selection_layout)
        {
            branchSelectionLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            branchSelectionLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_timetable_layout)
        {
            timeTableLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            timeTableLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_take_attendance_layout)
        {
            takeAttendanceLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            takeAttendanceLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_schedule_layout)
        {
            scheduleLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            scheduleLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_exam_details_layout)
        {
            examDetailsLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            examDetailsLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_attendance_report_layout)
        {
            attendanceReportLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            attendanceReportLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_fees_layout)
        {
            feesLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            feesLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_expense_layout)
        {
            expenseLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            expenseLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_student_number_layout)
        {
            studentNumberLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            studentNumberLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_send_attachment_layout)
        {
            sendAttachmentLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            sendAttachmentLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_send_sms_layout)
        {
            sendSMSLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            sendSMSLayout.setBackgroundResource(0);
        }

        if (view.getId() == R.id.activity_main_inquiry_layout)
        {
            inquiryDetailsLayout.setBackgroundResource(R.drawable.navigation_menu_background);
        }
        else
        {
            inquiryDetailsLayout.setBackgroundResource(0);
        }
    }

}
