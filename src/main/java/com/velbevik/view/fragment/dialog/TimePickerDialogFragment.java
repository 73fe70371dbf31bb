/*
 * Shows a platform time picker seeded with a given hour and minute, then hands the chosen time
 * back to the host together with an action code from the caller. It builds on
 * LocationPermissionFragment but opts out of location entirely. showTimePicker stores the
 * arguments, onCreateDialog reads them, and onTimeSet forwards the result.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

import java.util.Calendar;

public class TimePickerDialogFragment extends LocationPermissionFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * This picker never requests location, so the location result callback below has nothing to
     * do.
     */
    @Override
    public final boolean isLocationRequired() {
        return false;
    }

    @Override
    public final void onLocationResult(int actionType, int resultCode, Location location) {
        //not needed
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        Bundle args = getArguments();
        // Falls back to the current time of day when the arguments lack these keys; showTimePicker
        // always stores them, so the fallback matters only for other callers.
        int hours = args.getInt("KEY_HOUR_OF_DAY", c.get(Calendar.HOUR_OF_DAY));
        int minutes = args.getInt("KEY_MINUTE", c.get(Calendar.MINUTE));
        // The clock mode follows the device's 12/24-hour setting.
        return new TimePickerDialog(getActivity(), R.style.Theme_datePiker, this, hours, minutes, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The parent fragment takes priority over the activity; if neither implements
        // TimeSetCallback the chosen time is discarded. The boolean returned by onTimeChosen is
        // ignored, and the action code defaults to -1 when absent.
        if (getParentFragment() instanceof TimeSetCallback) {
            ((TimeSetCallback) getParentFragment()).onTimeChosen(hour, minute, getArguments().getInt("facebook-session", -1));
        } else if (getActivity() instanceof TimeSetCallback) {
            ((TimeSetCallback) getActivity()).onTimeChosen(hour, minute, getArguments().getInt("facebook-session", -1));
        }
    }

    /**
     * actionType is stored under "facebook-session" and echoed back unchanged through
     * onTimeChosen.
     */
    public static void showTimePicker(FragmentManager fragmentManager, int hour, int minute, int actionType) {
        BaseDialogFragment.dismissDialog(fragmentManager, TimePickerDialogFragment.class.toString());
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_HOUR_OF_DAY", hour);
        bundle.putInt("KEY_MINUTE", minute);
        bundle.putInt("facebook-session", actionType);
        bundle.putBoolean("NEED_VALIDATION", false);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, TimePickerDialogFragment.class.toString());
    }

    public interface TimeSetCallback {
        boolean onTimeChosen(int hour, int minute, int actionType);
    }
}
