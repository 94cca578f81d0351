package com.pelrivo.ahujacareerinstituteadmin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's start against the stand-in: launcher, sign-in, branch list, main screen. */
public class StartTest extends AppTest {

    @Test
    public void startFlowSignsInListsBranchesAndOpensTheProfile() {
        SelectBranch selectBranch = branchList(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = selectBranch.findViewById(R.id.select_branch_gridView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Civil Lines Branch", text(row(list, 0), R.id.branch_selection_adapter_name));

        row(list, 0).findViewById(R.id.branch_selection_adapter_login).performClick();
        MainActivity main = next(selectBranch, MainActivity.class);
        // settle lets the profile answer arrive before the profile fields are read.
        settle();
        assertEquals("Vikram Sharma", text(main, R.id.profile_fragment_userName));
        assertEquals(ADMIN, text(main, R.id.activity_main_faculty_email));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() {
        SignIn signIn = signIn(ADMIN, "wrong");
        assertEquals("Wrong username or password", toast());
        // No started activity means the app stayed on the sign-in screen.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        // A null username shows the failed sign-in wrote nothing to the CCPreferences store.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("CCPreferences", Context.MODE_PRIVATE).getString("username", null));
    }
}
