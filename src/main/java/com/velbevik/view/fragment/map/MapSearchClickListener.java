/*
 * A click calls the static MapFragment.onSearchClicked with the fragment supplied to the
 * constructor; the view that was clicked is ignored.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the search of the explorer map.
 */
final class MapSearchClickListener implements View.OnClickListener {

    private final MapFragment target;

    MapSearchClickListener(final MapFragment target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        MapFragment.onSearchClicked(target);
    }
}
