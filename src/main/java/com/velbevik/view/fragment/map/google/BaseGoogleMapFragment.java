/*
 * Forwards the fragment lifecycle to a GoogleMtripMap view. Set-up runs only after
 * onActivityCreated and the map's ready callback. Marker loading goes through one AsyncTask at a
 * time: a new reload or destroying the view cancels the pending one, so stale results are never
 * drawn. Taps are matched first against the markers that OverlayManager placed, then by the
 * numeric id at the start of a marker's snippet. Marker icons are built from a view and cached by
 * key, category, colour and symbol.
 */
package com.velbevik.view.fragment.map.google;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.MapView;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.google.overlay.MapOverlayState;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the maps drawn by Google Maps. Once the map is ready it is positioned, its markers are
 * loaded off the UI thread (loadMarkersInBackground, then showMarkers) and the host is told.
 */
public abstract class BaseGoogleMapFragment extends MapViewFragment implements GoogleMap.OnMarkerClickListener {

    /**
     * Marker of the location shown by showLocation; null when there is none.
     */
    protected Marker locationMarker;
    /**
     * Remembers which MapOverlayState each placed overlay marker came from, so onMarkerClick can
     * turn a tapped Marker back into its state.
     */
    protected final OverlayManager overlayManager = new OverlayManager();
    /**
     * Cache for createIcon, keyed by its joined string; nothing in this class removes entries, so
     * one bitmap is kept for each distinct combination.
     */
    private final HashMap<String, BitmapDescriptor> icons = new HashMap<>();
    /**
     * The marker load in flight, or null; reloadMarkers replaces it and onDestroyView cancels it.
     */
    private AsyncTask<Void, Void, Object[]> markerTask;

    /**
     * Builds the markers, off the UI thread.
     */
    protected abstract Object[] loadMarkersInBackground();

    /**
     * Puts on the map what loadMarkersInBackground built.
     */
    protected abstract void showMarkers(Object[] overlays);

    @Override
    public MapView resolveMapView(View view) {
        // The layout must hold a GoogleMtripMap with id googleMapView; if it has none the result
        // is null and onViewCreated calls onMapViewMissing; a view of another type there throws
        // ClassCastException.
        return (GoogleMtripMap) view.findViewById(R.id.googleMapView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Google map view must get onCreate with the saved state before any other lifecycle
        // call; that is why the view is resolved here, ahead of onActivityCreated.
        mapView = resolveMapView(view);
        if (mapView == null) {
            onMapViewMissing();
            return;
        }
        ((GoogleMtripMap) mapView).onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the view is missing, shouldInitMap refuses or loadArguments returns false, no ready
        // callback is registered, so no markers load and the host is never told.
        if (mapView != null && shouldInitMap() && loadArguments()) {
            registerMapReadyCallback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume, pause, destroy and low-memory are passed on to the map view, which needs them to
        // run.
        if (mapView != null) {
            ((GoogleMtripMap) mapView).onResume();
        }
    }

    @Override
    public void onPause() {
        // The map pauses before the fragment itself does.
        if (mapView != null) {
            ((GoogleMtripMap) mapView).onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // cancel(false) lets a running doInBackground finish but keeps onPostExecute from running,
        // so showMarkers never reaches a destroyed map.
        if (markerTask != null) {
            markerTask.cancel(false);
            markerTask = null;
        }
        if (mapView != null) {
            ((GoogleMtripMap) mapView).onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            ((GoogleMtripMap) mapView).onLowMemory();
        }
    }

    /**
     * Reads the arguments of the map; false stops the set-up.
     */
    public boolean loadArguments() {
        // Default lets set-up go on; subclasses return false to stop it.
        return true;
    }

    public MapArguments getMapArguments() {
        // A new wrapper is made on each call; with no arguments its getters return null.
        return new MapArguments(getArguments());
    }

    protected void registerMapReadyCallback() {
        ((GoogleMtripMap) mapView).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The callback can arrive after the fragment has left or its view is gone, so it
                // does nothing then.
                if (isUnavailable() || mapView == null) {
                    return;
                }
                ((GoogleMtripMap) mapView).tileDef = BoundingBox.load(SharePostDao.getInstance(getContext()));
                // tileDef is set first so that the position restore and zoomToBounds can use the
                // guide's bounds; the host is told last, after the marker load has started (not
                // finished).
                addMapView();
                if (shouldRestorePosition()) {
                    restoreMapPosition();
                }
                reloadContent();
                notifyHostReady();
            }
        });
    }

    /**
     * Wires the ready map: info windows, marker taps and camera moves.
     */
    public void addMapView() {
        if (mapView == null) {
            return;
        }
        final GoogleMap map = ((GoogleMtripMap) mapView).googleMap;
        // When the Google map object is not yet there, no listeners are wired and nothing is
        // reported.
        if (map == null) {
            return;
        }
        // The default adapter is null, which leaves Google's standard info window.
        map.setInfoWindowAdapter(createInfoWindowAdapter());
        map.setOnMarkerClickListener(this);
        // Fires each time a pan or zoom settles, reporting the new centre.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                onPositionChanged(getMapCenter());
            }
        });
    }

    public void reloadContent() {
        reloadMarkers();
    }

    @Override
    public void refresh(boolean offline) {
        // The offline flag is not used; markers are reloaded whenever the subclass allows it.
        if (isRefreshable()) {
            reloadMarkers();
        }
    }

    public boolean isRefreshable() {
        return true;
    }

    /**
     * Clears the map and loads its markers again.
     */
    public void reloadMarkers() {
        if (mapView == null || isUnavailable()) {
            return;
        }
        // The old task is cancelled so its result cannot be drawn over the new one.
        if (markerTask != null) {
            markerTask.cancel(false);
        }
        // clear removes every marker, the location marker included, so only the reference is
        // dropped next.
        clearMap();
        locationMarker = null;
        markerTask = new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... voids) {
                // Runs on a background thread, so subclasses must not touch the map in
                // loadMarkersInBackground.
                return loadMarkersInBackground();
            }

            @Override
            protected void onPostExecute(Object[] overlays) {
                // A cancelled or late result is dropped; a null result is passed to showMarkers as
                // is.
                if (!isCancelled() && !isUnavailable()) {
                    showMarkers(overlays);
                }
            }
        };
        markerTask.execute();
    }

    protected void clearMap() {
        if (mapView != null && ((GoogleMtripMap) mapView).googleMap != null) {
            ((GoogleMtripMap) mapView).googleMap.clear();
        }
    }

    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return null;
    }

    /**
     * A tap on an overlay marker goes to onItemClick; one on another marker selects the item whose
     * id is the first field of the snippet. False keeps Google's own handling of the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Overlay markers win; with the default onItemClick (true) this returns false and Google
        // centres and opens the info window.
        MapOverlayState state = overlayManager.find(marker);
        if (state != null) {
            return !onItemClick(state);
        }
        String snippet = marker.getSnippet();
        if (snippet == null) {
            return false;
        }
        // Example: snippet "42,Museum" gives "42" and id 42; "abc,x" fails to parse and gives -1,
        // so nothing is selected.
        int itemId = ArgumentUtils.toInt(snippet.split(",")[0], -1);
        // Only positive ids are reported; the activity is asked before the parent fragment, and
        // only one of them is told.
        if (itemId > 0 && isItemSelectable(itemId)) {
            if (getActivity() instanceof MapFragmentHost) {
                ((MapFragmentHost) getActivity()).onItemSelected(itemId);
            } else if (getParentFragment() instanceof MapFragmentHost) {
                ((MapFragmentHost) getParentFragment()).onItemSelected(itemId);
            }
        }
        // Always false so Google's default handling still follows the selection.
        return false;
    }

    /**
     * True when the tap is left to Google's own handling.
     */
    protected boolean onItemClick(MapOverlayState item) {
        return true;
    }

    public boolean isItemSelectable(int itemId) {
        return true;
    }

    protected boolean isLayerSupported(MapOverlayState state) {
        return true;
    }

    /**
     * The category is not used by this default; it lets subclasses draw icons per category.
     */
    protected Bitmap createMarkerIcon(int category, int color, String symbol) {
        return viewToBitmap(BalloonViewFactory.createIconView(color, symbol, getContext()));
    }

    /**
     * The marker icon of a category, colour and symbol, made once and kept.
     */
    protected BitmapDescriptor createIcon(int category, int color, String symbol, String key) {
        // Example: key "location", category 3, colour 255 and symbol "P" give "location_3_255_P";
        // a null symbol becomes the text "null".
        String iconKey = key + "_" + category + "_" + color + "_" + symbol;
        BitmapDescriptor icon = icons.get(iconKey);
        if (icon == null) {
            icon = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(category, color, symbol));
            icons.put(iconKey, icon);
        }
        return icon;
    }

    protected MarkerOptions createLocationMarker(int mapType, Location location, int category, int color, String symbol) {
        // mapType is not used here; the icon is cached under the "location" key.
        return new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                .icon(createIcon(category, color, symbol, "location"));
    }

    protected void removeLocationMarker() {
        // Setting the field to null makes a second call a no-op.
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
    }

    protected void updateCamera(CameraUpdate update) {
        // Animated, unlike zoomToBounds and fitToDefinition, which jump.
        if (mapView != null) {
            ((GoogleMtripMap) mapView).animateCamera(update);
        }
    }

    /**
     * Centres on the map of the guide at the zoom.
     */
    public void zoomToBounds(int zoom) {
        if (mapView == null) {
            return;
        }
        // tileDef is only set in onMapReady, so before that this does nothing.
        BoundingBox mapDefinition = ((GoogleMtripMap) mapView).tileDef;
        if (mapDefinition != null && mapDefinition.getCenter() != null) {
            ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(mapDefinition.getCenter().toLatLng(), zoom));
        }
    }

    @Override
    public void fitToDefinition(BoundingBox mapDefinition, boolean onAppLaunch) {
        if (mapView == null || mapDefinition == null || mapDefinition.getCenter() == null) {
            return;
        }
        // Example: zoomMin 0 falls back to zoom 12, zoomMin 9 gives 9; onAppLaunch is not used.
        int zoom = mapDefinition.zoomMin > 0 ? mapDefinition.zoomMin : 12;
        ((GoogleMtripMap) mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(mapDefinition.getCenter().toLatLng(), zoom));
    }

    /**
     * The saved values of a map position as text, or null when none is saved.
     */
    protected String savedLatitude(String savedPosition) {
        String key = parseLatitude(savedPosition);
        // containsKey is checked first, so the 0 default is never returned; a saved 59.9 comes
        // back as "59.9".
        return appData.containsKey(key) ? String.valueOf(appData.readFloat(key, 0f)) : null;
    }

    protected String savedLongitude(String savedPosition) {
        String key = parseLongitude(savedPosition);
        return appData.containsKey(key) ? String.valueOf(appData.readFloat(key, 0f)) : null;
    }

    protected String savedZoom(String savedPosition) {
        String key = parseZoom(savedPosition);
        // The zoom is stored as an int, so it comes back without a decimal point.
        return appData.containsKey(key) ? String.valueOf(appData.readInt(key, 0)) : null;
    }

    /**
     * A tap on the map outside the markers; Google Maps closes the open info window itself.
     */
    public void onMapTapped() {
    }

    public void setTextScale(float scale) {
    }

    public void setMapScale(float scale) {
    }

    public static Bitmap viewToBitmap(View view) {
        // UNSPECIFIED lets the view take the size it wants; layout must run before draw or the
        // view draws nothing.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // createBitmap rejects a width or height of 0, so an empty view still gets a 1 by 1
        // bitmap.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The arguments a map is opened with.
     */
    public static final class MapArguments {
        private final Bundle arguments;

        MapArguments(Bundle arguments) {
            this.arguments = arguments;
        }

        /**
         * Id of the entry whose markers are shown, null when none is given.
         */
        public String getEntryId() {
            return arguments == null ? null : arguments.getString("entryId");
        }
    }

    /**
     * Puts the markers of an overlay on the map and finds them again when tapped.
     */
    protected final class OverlayManager {
        private final HashMap<Marker, MapOverlayState> markers = new HashMap<>();

        public void setOverlays(List<MapOverlayState> overlays) {
            // The previous overlay's markers go first, even when there is no map view, which then
            // leaves none.
            for (Marker marker : markers.keySet()) {
                marker.remove();
            }
            markers.clear();
            if (mapView == null) {
                return;
            }
            // overlays must not be null; states rejected by isLayerSupported or whose marker could
            // not be added are not recorded.
            for (MapOverlayState state : overlays) {
                if (!isLayerSupported(state)) {
                    continue;
                }
                Marker marker = ((GoogleMtripMap) mapView).addMarker(state.options);
                if (marker != null) {
                    markers.put(marker, state);
                }
            }
        }

        MapOverlayState find(Marker marker) {
            // Null for markers not placed here, such as the location marker, which sends
            // onMarkerClick to the snippet path.
            return markers.get(marker);
        }
    }
}
