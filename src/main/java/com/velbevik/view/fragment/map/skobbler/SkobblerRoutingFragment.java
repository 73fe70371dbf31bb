package com.velbevik.view.fragment.map.skobbler;

import android.os.Bundle;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;

/**
 * Routing map drawn by Skobbler. Routing needs the user's location, so turning it on asks for it.
 * On the route-to-ship map the ship's position comes in the KGE argument ("latitude,longitude"):
 * it is marked and the map centres on it.
 */
public class SkobblerRoutingFragment extends SkobblerMapFragment {

    /**
     * Id of the ship's marker; POI markers have positive ids, area and search markers small negative ones.
     */
    static final int SHIP_MARKER_ID = -500;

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
    public void onMapPositioned() {
        Bundle arguments = getArguments();
        String ship = arguments == null ? null : arguments.getString("KGE");
        if (!StringUtils.isBlank(ship)) {
            showLocation(new org.mapsforge.core.GeoPoint(ship).toLocation(), getString(R.string.Cruise), 0, 0, null, true,
                    SHIP_MARKER_ID, false);
        }
    }

    @Override
    public String getScreenName() {
        return "Map-SK-Routing";
    }
}
