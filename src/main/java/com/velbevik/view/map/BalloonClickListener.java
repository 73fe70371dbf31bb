/*
 * Each click, from whichever view, goes to onActionClicked on the fragment given at construction;
 * the clicked view itself is not passed on.
 */
package com.velbevik.view.map;

import android.view.View;

/**
 * Opens the POI shown in the map's balloon.
 */
final class BalloonClickListener implements View.OnClickListener {

    private final AbstractMapFragment fragment;

    BalloonClickListener(final AbstractMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View clickedView) {
        fragment.onActionClicked();
    }
}
