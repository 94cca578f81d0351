/*
 * Draws one month at a time as rows of seven day cells and keeps a single selected date across
 * month changes. init sets today to midnight, makes it the selection and shows the month
 * containing it. The previous and next buttons move shownMonth by one month and call showMonth,
 * which rebuilds every cell and reattaches the selection's view only when its date falls in that
 * month. A tap goes through selectDay, which swaps the colours of the old and new selection and
 * then notifies the listener, so getSelectedDate already returns the new day by that point.
 */
package com.pelrivo.ahujacareerinstituteadmin.calendarView;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivo.ahujacareerinstituteadmin.R;
import com.pelrivo.ahujacareerinstituteadmin.calendarView.listeners.OnDayClickListener;
import com.pelrivo.ahujacareerinstituteadmin.calendarView.utils.DayColorsUtils;
import com.pelrivo.ahujacareerinstituteadmin.calendarView.utils.SelectedDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month calendar: the month's name with previous/next buttons above a 7-column grid of its days
 * (weeks start on Sunday). Today and the selected day are marked through DayColorsUtils. The
 * selected day starts as today; tapping a day selects it and then calls the OnDayClickListener.
 */
public class CalendarView extends LinearLayout {

    private TextView monthTextView;
    private LinearLayout daysLayout;

    /**
     * Midnight of today; every day cell's Calendar is built the same way, so equals() finds today.
     */
    private Calendar today;
    /**
     * The first day of the month on show.
     */
    private Calendar shownMonth;
    private SelectedDay selectedDay;
    private OnDayClickListener onDayClickListener;

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);

        monthTextView = findViewById(R.id.calendar_view_month);
        daysLayout = findViewById(R.id.calendar_view_days);
        Button previousButton = findViewById(R.id.calendar_view_previous);
        Button nextButton = findViewById(R.id.calendar_view_next);

        today = midnight(Calendar.getInstance());
        // SelectedDay pairs a date with its cell view; the view is null until showMonth finds that
        // date's cell.
        selectedDay = new SelectedDay(null, today);

        shownMonth = (Calendar) today.clone();
        // Kept on day 1 so adding or subtracting a month never clamps. From the 31st, one month on
        // would land on the last day of a shorter month, while day 1 exists in every month.
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, 1);
                showMonth();
            }
        });

        showMonth();
    }

    /**
     * Sets the given Calendar itself to 00:00:00.000 and returns it, keeping its date and time
     * zone.
     */
    private static Calendar midnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Rebuilds the rows of day cells for shownMonth.
     */
    private void showMonth() {
        monthTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(shownMonth.getTime()));
        daysLayout.removeAllViews();
        // The selected day keeps its date; it gets a view again only if it is in this month.
        selectedDay = new SelectedDay(null, selectedDay.getCalendar());

        // Calendar.SUNDAY is 1, so blanks runs from 0 to 6; a month starting on a Wednesday
        // (DAY_OF_WEEK 4) gets 3 empty leading cells.
        int blanks = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds up to whole weeks. For example, 3 blanks plus 31 days is 34, and ceil(34/7) = 5
        // rows, or 35 cells; a 28-day month starting on Sunday fills exactly 4 rows.
        int cells = (int) Math.ceil((blanks + daysInMonth) / 7.0) * 7;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout row = null;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                daysLayout.addView(row);
            }
            // Every position gets a cell, blanks included, so the seven columns line up; blank
            // cells get no text and no listener.
            View cell = inflater.inflate(R.layout.calendar_view_day, row, false);
            row.addView(cell);

            int dayOfMonth = i - blanks + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                continue;
            }

            final TextView dayTextView = cell.findViewById(R.id.calendar_view_day_label);
            // Cloned from shownMonth, which sits at midnight, so this day matches today and the
            // selection through equals().
            final Calendar day = (Calendar) shownMonth.clone();
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dayTextView.setText(String.valueOf(dayOfMonth));

            if (day.equals(selectedDay.getCalendar())) {
                selectedDay = new SelectedDay(dayTextView, day);
                DayColorsUtils.setSelectedDayColors(getContext(), dayTextView, selectedColor());
            } else {
                // Covers today and plain days alike; DayColorsUtils is given today so it can tell
                // them apart.
                DayColorsUtils.setCurrentMonthDayColors(getContext(), today, day, dayTextView, todayColor());
            }

            dayTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDay(dayTextView, day);
                }
            });
        }
    }

    private void selectDay(TextView dayTextView, Calendar day) {
        // The old selection's cell gets its plain or today marking back, if it is on show.
        if (selectedDay.getView() != null) {
            DayColorsUtils.setCurrentMonthDayColors(getContext(), today, selectedDay.getCalendar(), (TextView) selectedDay.getView(), todayColor());
        }
        selectedDay = new SelectedDay(dayTextView, day);
        DayColorsUtils.setSelectedDayColors(getContext(), dayTextView, selectedColor());

        // Called only after the new selection is stored, so the listener can read it through
        // getSelectedDate.
        if (onDayClickListener != null) {
            onDayClickListener.onDayClick();
        }
    }

    private int todayColor() {
        return ContextCompat.getColor(getContext(), R.color.colorPrimary);
    }

    private int selectedColor() {
        return ContextCompat.getColor(getContext(), R.color.colorAccent);
    }

    /**
     * Returns the selected date even when its month is not on show.
     */
    public Calendar getSelectedDate() {
        return selectedDay.getCalendar();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }
}
