package com.velbevik.map.google;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.map.MapView;
import com.velbevik.osm.model.BoundingBox;

/**
 * The Google map view of the layouts: Google's map view, its GoogleMap once ready and the map
 * definition of the guide. Calls made before the map is ready do nothing.
 */
public class GoogleMtripMap extends com.google.android.gms.maps.MapView implements MapView {

    /**
     * Set when Google Maps hands the map over; null until then.
     */
    public GoogleMap googleMap;
    /**
     * The map definition (bounds and zoom limits) of the guide.
     */
    public BoundingBox tileDef;

    public GoogleMtripMap(Context context) {
        super(context);
    }

    public GoogleMtripMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the map when it is ready, then passes it on.
     */
    @Override
    public void getMapAsync(final OnMapReadyCallback callback) {
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (callback != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return googleMap == null ? null : googleMap.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return googleMap == null ? null : googleMap.addPolyline(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.moveCamera(update);
        }
    }

    public void animateCamera(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    /**
     * The camera's target and zoom, or null before the map is ready.
     */
    public org.mapsforge.core.MapPosition getMapPosition() {
        if (googleMap == null) {
            return null;
        }
        CameraPosition camera = googleMap.getCameraPosition();
        return new org.mapsforge.core.MapPosition(
                new org.mapsforge.core.GeoPoint(camera.target.latitude, camera.target.longitude), (byte) camera.zoom);
    }

    @Override
    public void centerOn(Location location, byte zoomLevel) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel));
    }

    @Override
    public byte getZoomLevel() {
        org.mapsforge.core.MapPosition position = getMapPosition();
        return position == null ? 0 : position.zoomLevel;
    }

    @Override
    public org.mapsforge.core.GeoPoint getCenter() {
        org.mapsforge.core.MapPosition position = getMapPosition();
        return position == null ? null : position.geoPoint;
    }
}
