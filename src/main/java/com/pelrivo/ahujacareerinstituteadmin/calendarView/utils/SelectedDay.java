/*
 * Bundles a day's view with the Calendar it shows so both can be passed together; the getters
 * return what the constructor stored.
 */
package com.pelrivo.ahujacareerinstituteadmin.calendarView.utils;

import android.view.View;

import java.util.Calendar;

public class SelectedDay {

    private View mView;
    private Calendar mCalendar;

    public SelectedDay(View view, Calendar calendar) {
        mView = view;
        mCalendar = calendar;
    }

    public View getView() {
        return mView;
    }

    @SuppressWarnings("unused")
    public Calendar getCalendar() {
        return mCalendar;
    }
}
