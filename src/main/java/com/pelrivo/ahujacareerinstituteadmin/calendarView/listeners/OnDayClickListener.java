package com.pelrivo.ahujacareerinstituteadmin.calendarView.listeners;

/**
 * Called by CalendarView when a day is tapped, after the selected date has changed.
 */
public interface OnDayClickListener {
    void onDayClick();
}
