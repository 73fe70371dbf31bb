package com.velbevik.view.fragment.map.skobbler;

/**
 * Routing map drawn by Skobbler. Routing needs the user's location, so turning it on asks for it.
 */
public class SkobblerRoutingFragment extends SkobblerMapFragment {

    private boolean routingEnabled;

    @Override
    public void updateRouting(boolean routingEnabled) {
        this.routingEnabled = routingEnabled;
        if (routingEnabled && !isUnavailable()) {
            startLocationService(true);
        }
    }

    public boolean isRoutingEnabled() {
        return routingEnabled;
    }

    @Override
    public String getScreenName() {
        return "Map-SK-Routing";
    }
}
