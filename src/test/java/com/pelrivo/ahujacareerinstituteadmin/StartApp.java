package com.pelrivo.ahujacareerinstituteadmin;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: the app from its launcher under Robolectric against the stand-in
 * server, doing only the user's part, printing what each screen shows. Not part of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Activity selectBranch = launch();
        show("SelectBranch (permissions granted)", selectBranch);
        SignIn signIn = next(selectBranch, SignIn.class);
        show("SignIn", signIn);
        type(signIn, R.id.sign_in_email, ADMIN);
        type(signIn, R.id.sign_in_password, ADMIN_PASSWORD);
        click(signIn, R.id.sign_in_button);
        settle();
        SelectBranch branches = next(signIn, SelectBranch.class);
        RecyclerView list = branches.findViewById(R.id.select_branch_gridView);
        // The list is read only once its adapter is set and holds a row, because row(list, 0)
        // below needs a first row to click.
        waitFor("the branch list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        show("SelectBranch", branches);
        row(list, 0).findViewById(R.id.branch_selection_adapter_login).performClick();
        MainActivity main = next(branches, MainActivity.class);
        settle();
        show("MainActivity", main);
    }

    /**
     * Prints the title line, then every visible piece of text under the window's root view.
     */
    private static void show(String screen, Activity activity) {
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view returns before the recursion below, so nothing inside it is printed
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Fields with text show that text, empty fields with a hint show the hint in brackets,
            // and fields with neither print nothing.
            if (textView.getText().length() > 0) {
                System.out.println("   " + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println("   [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the printed lines follow the
            // layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
