package com.velbevik.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

/**
 * Picks a date (and, when asked, a time) within an optional range, and hands the chosen moment
 * to the host (parent fragment, else activity) as a {@link DateRangeListener}, with the flag it
 * was opened with (e.g. arrival or departure).
 */
public class DateRangeFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String KEY_FLAG = "date_flag";
    private static final String KEY_TIME = "date_time";
    private static final String KEY_WITH_TIME = "date_with_time";
    private static final String KEY_MIN = "date_min";
    private static final String KEY_MAX = "date_max";
    private static final String KEY_HIDE_TIME = "date_hide_time";

    public interface DateRangeListener {
        /**
         * @param flag the flag given to {@link #show}
         */
        void onDateChosen(long timeMillis, boolean flag);
    }

    /**
     * @param flag      handed back with the date
     * @param timeMillis the date shown first; -1 for today
     * @param withTime  whether a time is asked for after the date
     * @param minTime   earliest date allowed, -1 for none
     * @param maxTime   latest date allowed, -1 for none
     * @param hideTime  never ask for a time
     */
    public static void show(FragmentManager fragmentManager, boolean flag, long timeMillis, boolean withTime,
                            long minTime, long maxTime, boolean hideTime) {
        dismissDialog(fragmentManager, DateRangeFragment.class.toString());
        DateRangeFragment dialog = new DateRangeFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_FLAG, flag);
        arguments.putLong(KEY_TIME, timeMillis);
        arguments.putBoolean(KEY_WITH_TIME, withTime);
        arguments.putLong(KEY_MIN, minTime);
        arguments.putLong(KEY_MAX, maxTime);
        arguments.putBoolean(KEY_HIDE_TIME, hideTime);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, DateRangeFragment.class.toString());
    }

    private Calendar initialCalendar() {
        Calendar calendar = Calendar.getInstance();
        long time = getArguments().getLong(KEY_TIME, -1);
        if (time >= 0) {
            calendar.setTimeInMillis(time);
        }
        return calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = initialCalendar();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long min = getArguments().getLong(KEY_MIN, -1);
        long max = getArguments().getLong(KEY_MAX, -1);
        if (min >= 0) {
            dialog.getDatePicker().setMinDate(min);
        }
        if (max >= 0 && max >= min) {
            dialog.getDatePicker().setMaxDate(max);
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar chosen = initialCalendar();
        chosen.set(year, month, dayOfMonth);
        if (getArguments().getBoolean(KEY_WITH_TIME) && !getArguments().getBoolean(KEY_HIDE_TIME)) {
            final DateRangeListener listener = findListener();
            final boolean flag = getArguments().getBoolean(KEY_FLAG);
            new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    chosen.set(Calendar.HOUR_OF_DAY, hour);
                    chosen.set(Calendar.MINUTE, minute);
                    if (listener != null) {
                        listener.onDateChosen(chosen.getTimeInMillis(), flag);
                    }
                }
            }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
        } else {
            deliver(chosen.getTimeInMillis());
        }
    }

    private void deliver(long timeMillis) {
        final DateRangeListener listener = findListener();
        if (listener != null) {
            listener.onDateChosen(timeMillis, getArguments().getBoolean(KEY_FLAG));
        }
    }

    private DateRangeListener findListener() {
        if (getParentFragment() instanceof DateRangeListener) {
            return (DateRangeListener) getParentFragment();
        }
        if (getActivity() instanceof DateRangeListener) {
            return (DateRangeListener) getActivity();
        }
        return null;
    }
}
