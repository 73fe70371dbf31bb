package com.velbevik.osm.views.map;

import android.content.Context;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.velbevik.database.MapDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.MapView;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.model.GateGuide;
import com.velbevik.osm.views.overlay.MarkerFactory;
import com.velbevik.poi.Poi;

import org.mapsforge.android.maps.overlay.Marker;
import org.mapsforge.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The offline map of an airport: its area, the departure gate and the arrival gate of the
 * previous flight, the points of interest inside the area and the traveller's position. The
 * tiles are the renderer's: this view keeps the markers and the position it is given and answers
 * taps on the markers, drawing nothing itself.
 */
public class OsmMapView extends MarkerFactory implements MapView {

    private static final int TILE_SIZE = 256;
    private static final long LOCATION_INTERVAL_MS = 1000;
    /** Distance from a marker within which a tap selects it, in dp. */
    private static final int TAP_RADIUS_DP = 24;

    private final Database database;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Marker> poiMarkers = new CopyOnWriteArrayList<>();

    private BoundingBox mapTileDef;
    private GateGuide gateDeparture;
    private GateGuide gateArrival;
    private BalloonListener balloonListener;
    private View balloon;
    private GateGuide balloonGate;
    private boolean myLocationEnabled;
    private volatile Location lastLocation;

    private final Runnable locationUpdate = new Runnable() {
        @Override
        public void run() {
            final Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                lastLocation = location;
            }
            if (myLocationEnabled) {
                postDelayed(this, LOCATION_INTERVAL_MS);
            }
        }
    };

    /** The area and gates of the airport (iata) are handed over by the fragment once read. */
    public OsmMapView(Context context, Database database, String iata) {
        super(context);
        this.database = database;
    }

    // ---------------------------------------------------------------- area and position

    /** Sets the area of the map; the zoom levels are then kept within the area's limits. */
    public void setMapTileDef(BoundingBox box, boolean moveToBox, boolean redraw) {
        this.mapTileDef = box;
        if (moveToBox && box != null) {
            centerOn(box.getCenter().toLocation(), (byte) box.zoomLevel);
        }
        if (redraw) {
            redraw();
        }
    }

    public BoundingBox getMapTileDef() {
        return mapTileDef;
    }

    public byte getZoomLevelMax() {
        return (byte) (mapTileDef != null ? mapTileDef.zoomMax : 19);
    }

    @Override
    public void centerOn(Location location, byte zoomLevel) {
        if (location == null) {
            return;
        }
        getMapViewPosition().setCenter(location.getLatitude(), location.getLongitude());
        getMapViewPosition().setZoomLevel(clampZoom(zoomLevel));
        redraw();
    }

    /** Centres the points and takes the closest zoom that holds them all. */
    public void fitToPoints(List<GeoPoint> points) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        boolean any = false;
        for (GeoPoint point : points) {
            if (point == null) {
                continue;
            }
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
            any = true;
        }
        if (any) {
            final BoundingBox box = new BoundingBox(minLat, maxLat, minLon, maxLon);
            centerOn(box.getCenter().toLocation(), (byte) box.zoomLevel);
        }
    }

    private byte clampZoom(int level) {
        if (mapTileDef != null) {
            level = Math.max(mapTileDef.zoomMin, Math.min(mapTileDef.zoomMax, level));
        }
        return (byte) level;
    }

    @Override
    public byte getZoomLevel() {
        return getMapViewPosition().getZoomLevel();
    }

    @Override
    public GeoPoint getCenter() {
        return getMapViewPosition().getCenter();
    }

    /** Turns the map so that north points the given number of degrees from the top. */
    public void setNorthOrientation(int degrees) {
        setRotation(-degrees);
    }

    // ---------------------------------------------------------------- my location

    public void setEnableMyLocation(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) {
            removeCallbacks(locationUpdate);
        }
    }

    /** Follows the position of the location service while my location is enabled. */
    public void startLocationUpdates() {
        removeCallbacks(locationUpdate);
        if (myLocationEnabled) {
            post(locationUpdate);
        }
    }

    /** The last position followed, null before any. */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(locationUpdate);
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------- overlays

    /** The departure gate, shown highlighted. */
    public void setGateDepArr(GateGuide gate) {
        gateDeparture = gate;
        if (gate != null) {
            gate.highlighted = true;
        }
    }

    /** The gate where the previous flight arrives, shown highlighted. */
    public void setGateArrDep(GateGuide gate) {
        gateArrival = gate;
        if (gate != null) {
            gate.highlighted = true;
        }
    }

    /** Reloads the points of interest of the area and the gates, then redraws. */
    public void refresh() {
        updateOverlays(true, true);
        redraw();
    }

    /**
     * Rebuilds the markers: the points of interest inside the area are read again when reloadPois
     * is set (else the last ones are kept), the two gates are added when showGates is set.
     */
    public void updateOverlays(boolean reloadPois, boolean showGates) {
        if (reloadPois && mapTileDef != null && database != null) {
            poiMarkers.clear();
            MapDao.loadPoisInBounds(mapTileDef, poiMarkers, this, database);
        }
        final List<Marker> items = new ArrayList<>(poiMarkers);
        if (showGates) {
            for (GateGuide gate : new GateGuide[]{gateDeparture, gateArrival}) {
                if (gate != null) {
                    items.add(createItem(gate));
                }
            }
        }
        markers.clear();
        markers.addAll(items);
    }

    /** Shows the point of interest when it lies in the area: centred, with its marker. */
    public boolean showPoi(Poi poi) {
        if (poi == null || mapTileDef == null || !mapTileDef.contains(poi)) {
            return false;
        }
        final GateGuide item = new GateGuide(poi.getLatitude(), poi.getLongitude());
        item.id = poi.id;
        item.name = poi.name;
        item.subjectId = poi.subjectId;
        item.symbol = poi.symbol;
        item.color = poi.mainColor;
        item.highlighted = true;
        markers.add(createItem(item));
        centerOn(poi.toLocation(), getZoomLevel());
        return true;
    }

    public void redraw() {
        getOverlayController().redrawOverlays();
    }

    // ---------------------------------------------------------------- balloon

    public void setBaloonEvenHandler(BalloonListener listener) {
        this.balloonListener = listener;
    }

    /** The view that shows the name of the tapped marker; it holds a balloon_item_title. */
    public void setNewViewBalon(View balloon) {
        this.balloon = balloon;
    }

    /**
     * A tap on a marker opens its balloon and tells the listener; a tap beside every marker
     * closes the balloon, and the gate it showed is no longer followed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        final Marker tapped = findMarker(event.getX(), event.getY());
        if (tapped instanceof OverlayItem) {
            final OverlayItem item = (OverlayItem) tapped;
            balloonGate = item.location;
            if (balloon != null) {
                final TextView title = balloon.findViewById(R.id.balloon_item_title);
                if (title != null) {
                    title.setText(item.location.name);
                }
                balloon.setVisibility(View.VISIBLE);
            }
            if (balloonListener != null) {
                balloonListener.onMarkerTapped(tapped, item.location, item);
            }
        } else if (balloonGate != null) {
            if (balloon != null) {
                balloon.setVisibility(View.GONE);
            }
            final GateGuide closed = balloonGate;
            balloonGate = null;
            if (balloonListener != null) {
                balloonListener.onStopTracking(closed);
            }
        }
        return true;
    }

    /** The marker closest to the point of the view, within the tap radius; null for none. */
    private Marker findMarker(float x, float y) {
        final GeoPoint center = getCenter();
        final double scale = TILE_SIZE * Math.pow(2, getZoomLevel());
        final double centerX = pixelX(center.getLongitude(), scale);
        final double centerY = pixelY(center.getLatitude(), scale);
        final double radius = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        Marker closest = null;
        double best = radius * radius;
        for (Marker marker : markers) {
            final GeoPoint point = marker.getGeoPoint();
            final double dx = pixelX(point.getLongitude(), scale) - centerX + getWidth() / 2.0 - x;
            final double dy = pixelY(point.getLatitude(), scale) - centerY + getHeight() / 2.0 - y;
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                closest = marker;
            }
        }
        return closest;
    }

    /** Web Mercator pixel coordinates at the scale (the world's width in pixels). */
    private static double pixelX(double longitude, double scale) {
        return (longitude + 180) / 360 * scale;
    }

    private static double pixelY(double latitude, double scale) {
        final double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }
}
