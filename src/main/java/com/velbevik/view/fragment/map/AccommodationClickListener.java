/*
 * Passes a click to the static onFocusOnAccommodationClicked handler of
 * MapFragment.ButtonVisibilityTask, with the task instance given at construction as its target.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Focuses the map on the accommodation of the day.
 */
final class AccommodationClickListener implements View.OnClickListener {

    private final MapFragment.ButtonVisibilityTask target;

    AccommodationClickListener(final MapFragment.ButtonVisibilityTask target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        MapFragment.ButtonVisibilityTask.onFocusOnAccommodationClicked(target);
    }
}
