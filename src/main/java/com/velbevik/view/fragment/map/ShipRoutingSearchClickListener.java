/*
 * Passes a click on its view to the static onSearchClicked of the MapShipRoutingFragment it was
 * built with, whichever view was clicked.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the search of the ship routing map.
 */
final class ShipRoutingSearchClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment target;

    ShipRoutingSearchClickListener(final MapShipRoutingFragment target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        MapShipRoutingFragment.onSearchClicked(target);
    }
}
