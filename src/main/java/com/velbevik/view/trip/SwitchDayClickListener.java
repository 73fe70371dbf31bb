/*
 * A click passes the held activity to the static showDayPicker of TripActivitySwitchActivity; the
 * clicked view is not passed on.
 */
package com.velbevik.view.trip;

import android.view.View;

/**
 * Switch day row: asks which day to show.
 */
final class SwitchDayClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;

    SwitchDayClickListener(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripActivitySwitchActivity.showDayPicker(activity);
    }
}
