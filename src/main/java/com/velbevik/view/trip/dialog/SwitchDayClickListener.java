package com.velbevik.view.trip.dialog;

import android.view.View;

/**
 * The switch button swaps the trip's current day with the day picked in the calendar.
 */
final class SwitchDayClickListener implements View.OnClickListener {

    private final SwitchDayDialog dialog;

    SwitchDayClickListener(SwitchDayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SwitchDayDialog.switchDays(dialog);
    }
}
