/*
 * Converts date and time strings between fixed text patterns, and most methods also shift the date
 * by a number of days on the way. Each method stands alone: it builds its own pair of
 * SimpleDateFormat objects with Locale.ENGLISH, parses the input, optionally moves a Calendar, and
 * formats the result. The class keeps no state, so calls need no particular order. Methods that
 * start from Calendar.getInstance() fall back to the current moment when parsing fails.
 * DateToFormatymdtodmy, DateToFormatymdtoTimeTabledmy, time and DateToDMY return the text Error
 * instead.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateSet {
    //    ====== Methods to set date format -------------------------------------------------------------------------------------------------
    public String DateToFormatdmytodmy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        // SimpleDateFormat is lenient by default, so an out-of-range field such as day 32 is
        // carried into the next month instead of failing.
        SimpleDateFormat dateInput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    /**
     * Same parse and day shift as DateToFormatdmytodmy, but the output is dash-separated
     * dd-MM-yyyy.
     */
    public String DateToFormatdmytodmyExam(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    /**
     * Output spells out the weekday and the month in full. Locale.ENGLISH keeps these names in
     * English whatever the device language is.
     */
    public String DateToFormatdmytodaydmy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    /**
     * Input is month first with dashes and output is day first with slashes. DateToFormat below
     * performs exactly the same conversion.
     */
    public String DateToFormatmdytodmy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormatdmytomdy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    /**
     * Input here must be dash-separated dd-MM-yyyy. A slash-separated string fails to parse, and
     * the result falls back to today shifted by days.
     */
    public String DateToFormatdmytoYMD(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormatCalendarDateToYMD(String DateString, int days){
        Calendar c = Calendar.getInstance();
        // This pattern matches the text Date.toString() produces (weekday and month abbreviations,
        // time, zone, year), so a Date's default string can become yyyy-MM-dd. The English locale
        // is what lets those abbreviations parse.
        SimpleDateFormat dateInput = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormat(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormatmytoMy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        // Parsing MM-yyyy yields the first day of that month at midnight, so days counts from day
        // 1. For example, month 03 plus 31 days lands on the first of April and prints Apr.
        SimpleDateFormat dateInput = new SimpleDateFormat("MM-yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormatMYtomy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        // Reverse of DateToFormatmytoMy: it reads an English three-letter month such as Mar, again
        // anchored to day 1, and prints the month as two digits.
        SimpleDateFormat dateInput = new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("MM-yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    /**
     * Drops the time from a 24-hour timestamp and prints dd-MM-yyyy. The result stays Error when
     * parsing fails, so callers can test for that text.
     */
    public String DateToFormatymdtodmy(String DateString) {
        String dateFinal = "Error";
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date date = dateInput.parse(DateString);
            SimpleDateFormat dateOutput = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            dateFinal = dateOutput.format(date);
        } catch (ParseException e) {
            Log.d("Parse", e.toString());
            e.printStackTrace();
        }
        return dateFinal;
    }
    public String DateToFormatymdtoTimeTabledmy(String DateString) {
        String dateFinal = "Error";
        // Input uses a 12-hour clock with an AM/PM marker, and only the time comes back, for
        // example 02:30 PM. Any parse failure returns Error.
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
        try {
            Date date = dateInput.parse(DateString);
            SimpleDateFormat dateOutput = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            dateFinal = dateOutput.format(date);
        } catch (ParseException e) {
            Log.d("Parse", e.toString());
            e.printStackTrace();
        }
        return dateFinal;
    }

    public String DateToFormatymdhmstodaydmy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        // The time of day is discarded after the shift; only the full month name, day and year are
        // printed.
        SimpleDateFormat dateOutput = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
    public String DateToFormatymdhmstoHMS(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        // Only hh:mm a is printed, so the day shift never shows in the result. For example,
        // 14:05:00 becomes 02:05 PM.
        SimpleDateFormat dateOutput = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }


    /**
     * Same output as DateToFormatymdhmstoHMS without the day shift, but a parse failure returns
     * Error rather than the current time. The doubled aa prints the same marker as a single a.
     */
    public String time(String DateString) {
        String dateFinal = "Error";
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date date = dateInput.parse(DateString);
            SimpleDateFormat dateOutput = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
            dateFinal = dateOutput.format(date);
        } catch (ParseException e) {
            Log.d("Parse", e.toString());
            e.printStackTrace();
        }
        return dateFinal;
    }

    /**
     * Keeps only the date part of a 24-hour timestamp as dd/MM/yyyy, with no day shift. Text that
     * does not parse gives Error, as time does.
     */
    public String DateToDMY(String DateString){
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            date = dateInput.parse(DateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Error";
        }
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateOutput.format(date);
    }
    public String DateToFormatymdhmstodayMy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        // Puts the day first, followed by a comma, then the full month name and the year.
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd, MMMM yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }

    public String DateToToFormatymdTodmy(String DateString, int days){
        Calendar c = Calendar.getInstance();
        // DateFormat.parse(String) ignores text after the matched pattern, so a date with a
        // trailing time is still accepted and the time is dropped. Output puts the full month name
        // between dashes.
        SimpleDateFormat dateInput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            c.setTime(dateInput.parse(DateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE,days);
        SimpleDateFormat dateOutput = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
        return dateOutput.format(c.getTime());
    }
}
