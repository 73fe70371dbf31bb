/*
 * Routes a click to the static MapFragment.ButtonVisibilityTask.onMetroMapClicked, handing it the
 * task instance stored at construction; the clicked view plays no part.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the metro map.
 */
final class MetroMapClickListener implements View.OnClickListener {

    private final MapFragment.ButtonVisibilityTask target;

    MetroMapClickListener(final MapFragment.ButtonVisibilityTask target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        MapFragment.ButtonVisibilityTask.onMetroMapClicked(target);
    }
}
