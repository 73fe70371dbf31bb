package com.velbevik.view.fragment.map;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.MapView;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.geo.GeoUtils;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.skobbler.ngx.search.SKSearchResult;

/**
 * Base of the map fragments, whatever engine draws the map (Skobbler, Google Maps). The hosting
 * screens (BaseMapFragment presenters, the map activities) talk to the map through this class.
 */
public abstract class MapViewFragment extends BaseLocationFragment {

    /**
     * The map of the layout; null until found, and after onDestroy.
     */
    protected MapView mapView;
    /**
     * The last location received, null until one arrives.
     */
    protected Location location;
    private MapLoadTask<?> poiLoadTask;

    public abstract int getLayoutId();

    /**
     * Finds the map in the fragment's view.
     */
    public abstract MapView resolveMapView(View view);

    /**
     * Puts the marker of a place on the map, and centres on it when fitToBounds is set.
     */
    public abstract void showLocation(Location location, String title, int category, int color, String symbol,
                                      boolean fitToBounds, int poiId, boolean anchorAndNeverTrackAgain);

    /**
     * The task that loads the markers of the bounds; null when the map loads none this way.
     */
    public abstract MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean showPinned, boolean hasPinned,
                                                  boolean keepExisting);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMainColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        View balloon = view.findViewById(R.id.balloon_main_layout);
        if (balloon != null) {
            bindBalloon(balloon);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkMapVersion();
        loadAirportMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getScreenName() != null) {
            AnalyticsTracker.trackPage(getScreenName(), true, false, getContext());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (poiLoadTask != null) {
            poiLoadTask.shouldCancel = true;
            poiLoadTask.cancel(false);
            poiLoadTask = null;
        }
        mapView = null;
        location = null;
    }

    @Override
    public final void onLocationReceived(int requestCode, int analysisCode, Location lastLocation) {
        updateLocation(requestCode, analysisCode, lastLocation);
    }

    /**
     * Keeps the user's location while my location is shown.
     */
    public void updateLocation(int requestCode, int analysisCode, Location lastLocation) {
        if (lastLocation != null && isMyLocationEnabled()) {
            location = lastLocation;
        }
    }

    /**
     * True once the fragment has left its activity, or the activity is finishing.
     */
    public boolean isUnavailable() {
        return isActivityGone() || !isAdded();
    }

    public boolean isMapNotReady() {
        return mapView == null || isUnavailable();
    }

    public boolean isMapEnabled() {
        return true;
    }

    public boolean isMyLocationEnabled() {
        return true;
    }

    public boolean shouldInitMap() {
        return isMapEnabled() && !isUnavailable();
    }

    public void setupViews(View view) {
    }

    /**
     * The balloon of the layout starts hidden.
     */
    public void bindBalloon(View balloon) {
        balloon.setVisibility(View.GONE);
    }

    public void onMapViewMissing() {
        setLoading(false);
    }

    public void attachMapView() {
    }

    public void restoreMapPosition() {
    }

    public boolean shouldRestorePosition() {
        return true;
    }

    public void onMapPositioned() {
    }

    /**
     * Preference keys of a saved map position, such as "st_dest_42".
     */
    public String parseLatitude(String savedPosition) {
        return "latitude_" + savedPosition;
    }

    public String parseLongitude(String savedPosition) {
        return "longitude_" + savedPosition;
    }

    public String parseZoom(String savedPosition) {
        return "zoomLevel_" + savedPosition;
    }

    public void checkMapVersion() {
    }

    public void applyMapVersion(int version) {
    }

    public void loadMainColor() {
    }

    public void loadItinerary() {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Maps that build their map view themselves (the offline airport map) do it here, once the
     * activity exists.
     */
    public void loadAirportMap() {
    }

    public void onPrepareMap() {
    }

    /**
     * Puts the map view made by resolveMapView into the layout.
     */
    public void addMapView() {
    }

    public void refreshMapView() {
    }

    /**
     * Tells the host, the activity first, otherwise the parent fragment, that the map is ready.
     */
    public void notifyHostReady() {
        if (getActivity() instanceof MapFragmentHost) {
            ((MapFragmentHost) getActivity()).onMapFragmentReady();
        } else if (getParentFragment() instanceof MapFragmentHost) {
            ((MapFragmentHost) getParentFragment()).onMapFragmentReady();
        }
    }

    public void zoomToBounds(int zoom) {
    }

    public void centerOnLocation() {
    }

    public boolean isLocationUnavailable() {
        return location == null;
    }

    /**
     * Whether the location lies in the area of the map; true when the map has no area.
     */
    public boolean isLocationInTile(Location location, com.velbevik.database.Database db) {
        return true;
    }

    public void setNorthOrientation(float orientation) {
    }

    public void updateNorthOrientation(float orientation) {
    }

    /**
     * The centre of the map moved.
     */
    public void onPositionChanged(org.mapsforge.core.GeoPoint center) {
    }

    /**
     * Title of the map page; null when it has none.
     */
    public String getTitle() {
        return null;
    }

    public void onMapMoveStarted() {
    }

    public void onMapZoomChanged(int zoom) {
    }

    public void onMapInvalidated() {
    }

    /**
     * Name of the screen for the analytics; null tracks nothing.
     */
    public String getScreenName() {
        return null;
    }

    /**
     * Shows or hides the waiting indicator of the layout, when it has one.
     */
    public void setLoading(boolean loading) {
        View root = getView();
        View waiting = root == null ? null : root.findViewById(R.id.waitingV);
        if (waiting != null) {
            waiting.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancels the markers being loaded and loads those of the bounds.
     */
    public void loadPois(BoundingBox bounds, boolean showPinned, Poi pinned, boolean keepExisting) {
        if (poiLoadTask != null) {
            poiLoadTask.shouldCancel = true;
            poiLoadTask.cancel(false);
        }
        poiLoadTask = createPoiLoadTask(bounds, showPinned, pinned != null, keepExisting);
        if (poiLoadTask != null) {
            poiLoadTask.execute();
        }
    }

    public void refresh(boolean offline) {
        loadPois(null, false, null, false);
    }

    public int getCurrentZoom() {
        return mapView == null ? 17 : mapView.getZoomLevel();
    }

    /**
     * The point in the middle of the map, null without a map.
     */
    public org.mapsforge.core.GeoPoint getMapCenter() {
        return mapView == null ? null : mapView.getCenter();
    }

    /**
     * Centres on the location, keeping the zoom.
     */
    public void centerOn(Location location) {
        if (mapView != null && location != null) {
            mapView.centerOn(location, mapView.getZoomLevel());
        }
    }

    public void fitToDefinition(BoundingBox mapDefinition, boolean onAppLaunch) {
    }

    public void showArea(BoundingBox area, boolean selectArea) {
        if (area != null) {
            fitToDefinition(area, selectArea);
        }
    }

    /**
     * The rows of the screen are loaded; the map has nothing more to wait for.
     */
    public void onCursorReady(Cursor cursor) {
        setLoading(false);
    }

    public void onSelectionChanged(int poiId) {
        selectPoi(poiId);
    }

    public void selectPoi(int poiId) {
        focusOnPoi(poiId);
    }

    /**
     * Marks and centres on the POI. False when it has no location inside the map of the guide.
     */
    public boolean focusOnPoi(int poiId) {
        try {
            SharePostDao db = SharePostDao.getInstance(getContext());
            Poi poi = Poi.findById(poiId, db);
            if (poi == null || !GeoUtils.isValidCoordinate(poi.getLatitude(), poi.getLongitude())) {
                return false;
            }
            BoundingBox mapDefinition = BoundingBox.load(db);
            if (mapDefinition != null && !mapDefinition.contains(poi.getLatitude(), poi.getLongitude())) {
                return false;
            }
            showLocation(poi.toLocation(), poi.name, poi.subjectId, poi.mainColor, poi.symbol, true, poi.poiId, false);
            return true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Focuses on the accommodation of the current day of the main trip, when it has one.
     */
    public void focusOnAccommodation() {
        int poiId = Trip.findCurrentPoiLocated(SharePostDao.getInstance(getContext()));
        if (poiId > 0) {
            focusOnPoi(poiId);
        }
    }

    /**
     * Marks the place found by the street search and centres on it.
     */
    public void showSearchResult(SKSearchResult result) {
        showLocation(org.mapsforge.core.GeoPoint.toLocation(result.getLocation()), "", 0, 0, null, true, -400, false);
    }

    /**
     * Routing is shown by the routing map only.
     */
    public void updateRouting(boolean routingEnabled) {
    }

    public void handleEvent(int eventType) {
    }

    /**
     * The GPS settings dialog was closed: looks for the location again.
     */
    public void onGpsDialogClosed() {
        if (!isUnavailable()) {
            startLocationService(false);
        }
    }

    /**
     * Loads the markers of some bounds off the UI thread. Setting shouldCancel stops the task
     * between two markers.
     */
    public abstract static class MapLoadTask<R> extends AsyncTask<Void, Void, R> {
        public final BoundingBox bounds;
        public volatile boolean shouldCancel;
        public final boolean showPinned;

        public MapLoadTask(BoundingBox bounds, boolean shouldCancel, boolean showPinned) {
            this.bounds = bounds;
            this.shouldCancel = shouldCancel;
            this.showPinned = showPinned;
        }
    }

    /**
     * The screen (activity or parent fragment) that hosts a map.
     */
    public interface MapFragmentHost {

        /**
         * The map was set up: the host loads the rows it shows.
         */
        default void onMapFragmentReady() {
            restartRowsLoader();
        }

        default void restartRowsLoader() {
        }

        default void onReloadRequested() {
        }

        /**
         * A marker was tapped.
         */
        default void onItemSelected(int itemId) {
            if (canSelect(itemId)) {
                selectItemById(itemId);
            }
        }

        default boolean canSelect(int itemId) {
            return true;
        }

        default boolean selectItemById(int itemId) {
            return false;
        }
    }
}
