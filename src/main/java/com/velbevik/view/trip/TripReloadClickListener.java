/*
 * Turns a click on any view it is attached to into a static LoadTripActivity.reloadTrips call for
 * the stored activity.
 */
package com.velbevik.view.trip;

import android.view.View;

final class TripReloadClickListener implements View.OnClickListener {
    private final LoadTripActivity activity;

    public TripReloadClickListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        LoadTripActivity.reloadTrips(activity);
    }
}
