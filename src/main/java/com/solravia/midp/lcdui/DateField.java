/*
 * Shows a labelled date and/or time entry as a vertical black layout that holds a label and the
 * Android pickers chosen by mode. DATE adds the date picker, TIME the time picker, DATE_TIME both,
 * and any other mode shows only the label. init seeds year, month, day, hour and minute from the
 * current time and starts both pickers there. Each picker's listener writes its own fields,
 * rebuilds the calendar from all five, and stores the result as the date that getDate returns.
 * Until a picker changes, getDate returns whatever setDate last stored, or null.
 */
package com.solravia.midp.lcdui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.meteoroid.core.ApplicationManager;

public class DateField extends Item {
    /**
     * Shared by both listeners; it holds the combined date and time that getDate reports.
     */
    private Calendar calendar;
    private int year;
    /**
     * Zero-based, as Calendar.MONTH and DatePicker both use it.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private LinearLayout container;
    private TextView labelView;
    private String label;
    /**
     * Read only while init builds the layout, so setMode changes what getMode returns but not
     * which pickers are shown.
     */
    private int mode;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Date date;

    /**
     * The values behave as bits, with DATE_TIME equal to DATE | TIME, but init matches each value
     * exactly in its switch.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    public DateField(String label, int mode) {
        super(label);
        init(label, mode);
    }

    public DateField(String label, int mode, TimeZone timeZone) {
        super(label);
        init(label, mode);
    }

    /**
     * Keeps the fields, and the date that getDate returns, in step with the picker and echoes the
     * date after the label. The picker's month is zero-based, so it is shown plus one: month 0 is
     * displayed as 1.
     */
    DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
        public void onDateChanged(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
            year = selectedYear;
            month = monthOfYear;
            day = dayOfMonth;
            // calendar.set leaves the seconds and milliseconds as they were when getInstance ran,
            // so the stored date carries those too.
            calendar.set(year, month, day, hour, minute);
            date = calendar.getTime();
            labelView.setText(label + year + "/" + (month + 1) + "/" + day);
        }
    };

    /**
     * Keeps the date that getDate returns in step and echoes the time after the label. The minute is not zero-padded, so 5 minutes shows as "5".
     */
    TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {

        // Each listener rewrites the whole label, so in DATE_TIME mode the label shows only the
        // part that changed last.
        public void onTimeChanged(TimePicker view, int hourOfDay, int selectedMinute) {
            hour = hourOfDay;
            minute = selectedMinute;
            calendar.set(year, month, day, hour, minute);
            date = calendar.getTime();
            labelView.setText(label + hour + ":" + minute);
        }
    };

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public View getView() {
        return getLayout();
    }

    public void init(String label, int mode) {
        this.label = label;
        this.mode = mode;
        Activity activity = ApplicationManager.getActivity();

        // The current time in the default time zone; every field below is read from this one
        // instant.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        container = new LinearLayout(activity);
        // Opaque black, given in ARGB.
        container.setBackgroundColor(0xFF000000);
        container.setOrientation(LinearLayout.VERTICAL);
        labelView = new TextView(activity);
        labelView.setText(label);
        container.addView(labelView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        datePicker = new DatePicker(activity);
        timePicker = new TimePicker(activity);
        // The time picker starts at the fields' time, which a date pick joins into the date.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(timeListener);
        // init both sets the picker's starting date and registers the listener, so the zero-based
        // month passes through unchanged.
        datePicker.init(year, month, day, dateListener);
        // Both pickers are built and wired whatever the mode; the mode only decides which of them
        // are added to the layout.
        switch (mode) {
            case DATE:
                container.addView(datePicker, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case TIME:
                container.addView(timePicker, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case DATE_TIME:
                container.addView(datePicker, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(timePicker, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            default:
                break;
        }
    }

    public int getMode() {
        return mode;
    }

    public LinearLayout getLayout() {
        return container;
    }

    /**
     * Replaces only what getDate returns; the pickers, fields and label keep their values, and the
     * next picker change overwrites it.
     */
    public void setDate(Date date) {
        this.date = date;

    }

}
