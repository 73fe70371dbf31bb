/*
 * Sends a click to the static BaseMapFragment.onDisplayOptionsClicked handler, passing the
 * fragment given at construction; the clicked view is not used.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the display options of the map.
 */
final class MapOptionsClickListener implements View.OnClickListener {

    private final BaseMapFragment target;

    MapOptionsClickListener(final BaseMapFragment target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        BaseMapFragment.onDisplayOptionsClicked(target);
    }
}
