/*
 * Google Maps form of the locate map: it loads no markers and starts no POI loading, so the only
 * marker it sets is the one showLocation adds, at most one at a time.
 */
package com.velbevik.view.fragment.map.google;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.guides.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.LocationUtils;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Map of the tablets on which a place is located, drawn by Google Maps: the place is the centre
 * of the map, under the pin of the layout.
 */
public final class GoogleLocateMapFragment extends BaseGoogleMapFragment {

    @Override
    public int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    protected Object[] loadMarkersInBackground() {
        // Empty so reloadMarkers only clears the map; showMarkers then has nothing to draw.
        return new Object[0];
    }

    @Override
    protected void showMarkers(Object[] overlays) {
    }

    @Override
    public MapViewFragment.MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean showPinned, boolean hasPinned,
                                                      boolean keepExisting) {
        // Null means no POI load for the visible region.
        return null;
    }

    @Override
    public void showLocation(Location location, String title, int category, int color, String symbol,
                             boolean fitToBounds, int poiId, boolean anchorAndNeverTrackAgain) {
        // The old marker goes first, so an invalid location leaves the map with no marker.
        removeLocationMarker();
        if (mapView == null || !LocationUtils.isValid(location)) {
            return;
        }
        // Title, poi id and the anchor flag are not used; the icon is cached under the "location"
        // key.
        locationMarker = ((GoogleMtripMap) mapView).addMarker(createLocationMarker(0, location, category, color, symbol));
        if (fitToBounds) {
            // newLatLng keeps the current zoom and only moves the centre, animated.
            updateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @Override
    public String getScreenName() {
        return "Map-G-Locate";
    }
}
