package com.velbevik.view.trip;

import android.view.View;

/**
 * Save button of the trip settings: stores the name and dates.
 */
final class SaveTripClickListener implements View.OnClickListener {

    private final TripSettingActivity activity;

    SaveTripClickListener(TripSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripSettingActivity.saveSettings(activity, false);
    }
}
