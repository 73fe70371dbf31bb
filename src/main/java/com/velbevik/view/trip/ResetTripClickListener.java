package com.velbevik.view.trip;

import android.view.View;

/**
 * Reset button of the trip settings: asks to confirm the reset.
 */
final class ResetTripClickListener implements View.OnClickListener {

    private final TripSettingActivity activity;

    ResetTripClickListener(TripSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripSettingActivity.showResetDialog(activity);
    }
}
