/*
 * Opens directions to the departure airport on tap. With a last known position it routes at once;
 * otherwise it starts location updates tagged with mapRouteBtn, and
 * CruiseDetailFragment.onLocationResult then shows the route.
 */
package com.velbevik.view.fragment.travel;

import android.location.Location;
import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;

final class MapRouteClickListener implements View.OnClickListener {
    private final CruiseDetailFragment owner;

    public MapRouteClickListener(final CruiseDetailFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        final Location current = LocationProvider.getInstance().getLastLocation();
        if (current != null) {
            owner.showRoute(current, owner.location, owner.departureAirport);
        } else {
            owner.startLocationService(R.id.mapRouteBtn, true);
        }
    }
}
