package com.velbevik.view.trip;

import android.view.View;

/**
 * Routes clicks to TripActivitySwitchActivity.startReorder, keeping the activity reference in the
 * listener.
 */
final class SwitchActivityClickListener implements View.OnClickListener {

    private final TripActivitySwitchActivity activity;

    public SwitchActivityClickListener(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        TripActivitySwitchActivity.startReorder(activity);
    }
}
