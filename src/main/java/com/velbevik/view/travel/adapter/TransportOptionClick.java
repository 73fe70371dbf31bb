/*
 * A click reports the accommodationId of the held view holder to the listener's
 * onAccommodationMore.
 */
package com.velbevik.view.travel.adapter;

import android.view.View;

/**
 * Transport option row of an accommodation: shows the ways to reach it.
 */
final class TransportOptionClick implements View.OnClickListener {

    private final GuideVoyageAdapter.AccommodationViewHolder holder;
    private final GuideVoyageAdapter.AccommodationListener listener;

    TransportOptionClick(GuideVoyageAdapter.AccommodationViewHolder holder, GuideVoyageAdapter.AccommodationListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        // The id is read at click time, so a recycled holder reports the accommodation it
        // currently shows.
        listener.onAccommodationMore(holder.accommodationId);
    }
}
