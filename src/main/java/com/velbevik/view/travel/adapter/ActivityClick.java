/*
 * A click calls the listener's onFlightClick with null and the holder's tripId.
 */
package com.velbevik.view.travel.adapter;

import android.view.View;

/**
 * Activity row of the voyage: opens the activity's detail.
 */
final class ActivityClick implements View.OnClickListener {

    private final GuideVoyageAdapter.ActivityViewHolder holder;
    private final GuideVoyageAdapter.GuideActionListener listener;

    ActivityClick(GuideVoyageAdapter.ActivityViewHolder holder, GuideVoyageAdapter.GuideActionListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        // tripId is read at click time, so a rebound holder reports its current trip.
        listener.onFlightClick(null, holder.tripId);
    }
}
