package com.velbevik.view.trip;

import android.view.View;

/**
 * Accommodation row: asks where the starting accommodation comes from.
 */
final class AccommodationClickListener implements View.OnClickListener {

    private final TripGeniusActivity activity;

    AccommodationClickListener(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripGeniusActivity.showAccommodationPicker(activity);
    }
}
