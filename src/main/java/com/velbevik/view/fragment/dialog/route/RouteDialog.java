package com.velbevik.view.fragment.dialog.route;

/**
 * Holds the callbacks of the routing screen's dialogs.
 */
public final class RouteDialog {

    private RouteDialog() {
    }

    public interface RouteUpdateListener {

        void onFragmentSelected(int position);

        /**
         * @param transportMode the chosen way of travelling
         * @param centering     how the map is centred on the route
         * @param navigation    whether turn-by-turn navigation is on
         */
        void onRouteUpdated(int transportMode, int centering, boolean navigation);
    }
}
