/*
 * A click calls the static MapRoutingFragment.onSearchClicked with the routing fragment kept from
 * the constructor; the clicked view is not consulted.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the search of the routing map.
 */
final class RoutingSearchClickListener implements View.OnClickListener {

    private final MapRoutingFragment target;

    RoutingSearchClickListener(final MapRoutingFragment target) {
        this.target = target;
    }

    @Override
    public final void onClick(final View clickedView) {
        MapRoutingFragment.onSearchClicked(target);
    }
}
