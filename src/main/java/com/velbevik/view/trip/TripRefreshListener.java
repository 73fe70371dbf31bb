/*
 * Bridges a SwipeRefreshLayout pull gesture to the static LoadTripActivity.refreshFromSwipe,
 * passing the activity given at construction.
 */
package com.velbevik.view.trip;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class TripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final LoadTripActivity activity;

    public TripRefreshListener(LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        LoadTripActivity.refreshFromSwipe(activity);
    }
}
