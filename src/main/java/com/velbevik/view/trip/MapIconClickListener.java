/*
 * A click calls the static openMapSwitch of TripActivitySwitchActivity with the activity held
 * since construction; the clicked view is ignored.
 */
package com.velbevik.view.trip;

import android.view.View;

/**
 * Map icon: opens the day on the map.
 */
final class MapIconClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;

    MapIconClickListener(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripActivitySwitchActivity.openMapSwitch(activity);
    }
}
