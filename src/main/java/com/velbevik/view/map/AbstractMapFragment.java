/*
 * Base map fragment that wires the map SDK's listeners into one class, prepares the map and keeps
 * its POI markers in step with what the map shows. After the activity is created the map view is
 * found and attachMapView registers this fragment for the SDK callbacks; when the surface is
 * created a background task loads the map definition box, which is stored on the map before the
 * position is restored and the ready flag is set. Region and zoom changes call loadPois, whose
 * task from createPoiLoadTask works out in the background which annotations to add or remove and
 * applies them on the main thread. Taps and showLocation share the callout, selected and highlight
 * annotation fields, which clearMapObjects resets.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.map.MapView;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiLocation;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.MapSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.map.child.ChildMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapActionListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract map fragment
 * 1. map initialization
 */
public abstract class AbstractMapFragment<T extends SKMapSurfaceViewIMap> extends MapViewFragment implements
        SKMapsInitializationListener,
        SKAnnotationListener,
        SKCompassListener,
        SKCurrentPositionSelectedListener,
        SKMapActionListener,
        SKMapInternationalisationListener,
        SKMapRegionChangedListener,
        SKMapSurfaceCreatedListener,
        SKMapTapListener,
        SKObjectSelectedListener,
        SKPanListener,
        SKZoomListener,
        SKMapVersioningListener {

    /**
     * Padding passed to fitBounds whenever the map is fitted to the whole definition box, both in
     * restoreMapPosition's fallback and in fitToDefinition.
     */
    public static final int DEFAULT_MAP_PADDING = 4;

    /**
     * Set to true only by notifyMapReady and never reset in this class; updateLocation drops
     * location updates and isMapNotReady reports true until it is set.
     */
    private boolean ready = false;
    /**
     * holds category information of tapTarget poi
     */
    protected PoiLocation tapTarget = null;
    /**
     * Taken from the map view in attachMapView, so it stays null if the map view was never found;
     * every use checks it for null first.
     */
    protected SKCalloutView calloutView;

    // balloon layout
    protected View balloonLayout;

    /**
     * Plain (unselected) marker stored by showLocation but not added to the map; clearMapObjects
     * puts it back in place of the selected marker with the same id, and onActionClicked uses its
     * id to open the POI.
     */
    protected SKAnnotation calloutAnnotation = null;

    /**
     * Not assigned in this class; if a subclass sets it, clearMapObjects removes the marker with
     * its id, re-adds the stored one and then drops the reference.
     */
    protected SKAnnotation highlightAnnotation = null;
    /* map object that was selected */
    protected SKAnnotation selectedAnnotation;

    /**
     * optional panel (shown along balloon)
     */
    protected View panelView;

    /**
     * pinned POIs: kept on the map while the POIs are redrawn
     */
    protected Poi pinnedPoi;
    /**
     * Second pinned POI; while showPinned is set, the load task skips both pinned ids when walking
     * the map and the database, then adds a selected-style marker for each at the end.
     */
    protected Poi secondaryPinnedPoi;

    public boolean mapEnabled = true;

    /**
     * callback: map loaded, ready for interaction
     */
    final protected void notifyMapReady() {
        // The flag is set before the listener is called, so a listener that calls isMapNotReady or
        // sends a location update from onReady already sees the map as ready.
        ready = true;
        // The parent fragment wins over the activity: only one of them is notified even when both
        // implement MapReadyListener.
        if (getParentFragment() instanceof MapReadyListener) {
            ((MapReadyListener) getParentFragment()).onReady();
        } else if (getActivity() instanceof MapReadyListener) {
            ((MapReadyListener) getActivity()).onReady();
        }
    }

    /**
     * Picks the map mode from the fragment arguments when present, otherwise from the app config,
     * and must run after mapView is set, since mapView is cast and used without a null check.
     */
    protected void applyMapSettings() {
        // With arguments, a missing "KY_IS_O_M" entry falls back to AppConfig.isOfflineMode for
        // the fragment's context; without arguments the map view's own context is used instead.
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean defaultValue = AppConfig.isOfflineMode(getContext());
            MapSettings.applyMapMode((SKMapSurfaceViewIMap) mapView, arguments.getBoolean("KY_IS_O_M", defaultValue));
        } else {
            MapSettings.applyMapMode((SKMapSurfaceViewIMap) mapView,
                    AppConfig.isOfflineMode(((SKMapSurfaceViewIMap) mapView).getContext()));
        }
    }

    @Override
    public final MapView resolveMapView(View view) {
        // Delegates to the static lookup of the R.id.glSurface view, so any subclass resolves the
        // same view id.
        return findMapView(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches read the offline setting but keep no result, so this method has no effect
        // beyond super.onCreate.
        Context context = getContext();
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getBoolean("KY_IS_O_M", AppConfig.isOfflineMode(context));
        } else {
            AppConfig.isOfflineMode(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the SDK is not initialized no view is created; getView then stays null, so
        // onActivityCreated and onSurfaceCreated both return early.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void setupViews(View view) {
        // The balloon is optional in the layout; when present it starts hidden and is shown later
        // by code outside this method.
        balloonLayout = view.findViewById(R.id.balloon_main_layout);
        if (balloonLayout != null) {
            balloonLayout.setVisibility(View.GONE);
        }
        if (balloonLayout != null) {
            balloonLayout.setOnClickListener(new BalloonClickListener(this));
        }
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        getClass().getName();
        new Diagnostics();
        // The surface callback can arrive after the fragment is detached, so nothing touches the
        // map once isUnavailable is true.
        if (isUnavailable()) {
            return;
        }
        // Map mode is applied before the definition loads so the map already has its mode when it
        // is positioned.
        applyMapSettings();

        final View root = getView();
        if (root == null) {
            return;
        }
        // The view with id hack_fake_bkg is hidden once the surface exists.
        final View wrongZoomLayout = root.findViewById(R.id.hack_fake_bkg);
        KeyboardUtils.hideView(wrongZoomLayout);

        // The definition is read from the database off the main thread; any exception is logged
        // and turned into a null result instead of crashing the task.
        new AsyncTask<Void, Void, BoundingBox>() {
            @Override
            protected BoundingBox doInBackground(Void... voids) {
                try {
                    return loadMapDefinition();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(BoundingBox mapDef) {
                super.onPostExecute(mapDef);
                // The fragment may have gone away while the query ran, so the result is dropped
                // rather than applied to a dead view.
                if (isUnavailable() || mapView == null) {
                    return;
                }

                ((SKMapSurfaceViewIMap) mapView).setMapDef(mapDef);
                // Order matters here: restoreMapPosition reads the definition back with getMapDef
                // and returns at once when it is null, so setMapDef must come first. With a null
                // result the map is not positioned, but my-location is still enabled and the map
                // is still reported ready.
                restoreMapPosition();
                onMapPositioned();
                ((SKMapSurfaceViewIMap) mapView).setEnableMyLocation(true);
                notifyMapReady();
            }
        }.execute();
    }

    /**
     * loads map definition
     * already executed in background
     * @return where to centre the map at
     */
    public BoundingBox loadMapDefinition() {
        // Runs on the background thread of onSurfaceCreated's task; subclasses may override it to
        // supply a different box, and the result may be null.
        return BoundingBox.load(SharePostDao.getInstance(getContext()));
    }

    @Override
    public void onActionPan() {
        //panning the map - do nothing
    }

    @Override
    public void onActionZoom() {
        //do nothing
    }

    @Override
    public void onCompassSelected() {
        //do nothing
    }

    @Override
    public void onCurrentPositionSelected() {
        //do nothing
    }

    @Override
    public void onInternationalisationCalled(int i) {
        //do nothing
    }

    @Override
    public void onLibraryInitialized(boolean isSuccess) {
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
        // long tapped on the map - do nothing
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // Only a stored GPS_MODE of exactly 2 is changed, to 43411, when a finger touches the map;
        // any other value, including the default 0 when nothing is stored, is left as it is.
        if (appData.readInt("GPS_MODE", 0) == 2) {
            appData.writeInt("GPS_MODE", 43411);
        }
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        // Forwards the start of any region change to onMapMoveStarted, whose behaviour is defined
        // by the superclass or a subclass.
        onMapMoveStarted();
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        // The SDK can report the end of a region change after the fragment is detached, so the POI
        // reload is skipped then.
        if (mapView == null || isUnavailable()) {
            return;
        }

        SKMapSurfaceView surfaceView = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (surfaceView == null) {
            return;
        }
        // The visible region is converted to a bounding box through the surface view, so POIs are
        // reloaded for exactly what is on screen; the flags passed are all false and the third
        // argument is null.
        BoundingBox boundingBox = new BoundingBox(surfaceView.getBoundingBoxForRegion(skCoordinateRegion));
        loadPois(boundingBox, false, null, false);
    }

    @Override
    public final void onMapRotated(float v) {

    }

    @Override
    public final void onMapTilted(float v) {

    }

    @Override
    public void onRotateMap() {
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
        // Zooms in around the tapped point rather than the map centre; nothing happens when the
        // surface view is not available.
        SKMapSurfaceView mapSurfaceView = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView();
        if (mapSurfaceView != null) {
            mapSurfaceView.zoomInAt(skScreenPoint);
        }
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {
        //single tap invalidates map balloon
        if (calloutView != null) {
            // A single tap anywhere on the map closes both the SDK callout and the custom balloon,
            // then restores the unselected marker state.
            calloutView.setVisibility(View.GONE);
        }
        KeyboardUtils.hideView(balloonLayout);
        clearMapObjects();
    }

    /**
     * Puts the map back into its unselected state. Each field is nulled after it is handled, so a
     * second call does nothing for that field. The stored callout and highlight annotations are
     * removed by id and then added again. This swaps whatever marker currently holds that id (for
     * example the selected-style marker placed by showLocation) for the stored plain one.
     */
    protected final void clearMapObjects() {
        // Safe to call before the map view is found; it then does nothing, and the annotation
        // fields are kept for a later call.
        if (mapView == null) {
            return;
        }
        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }

        if (selectedAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(selectedAnnotation.getUniqueID());
            // The selected annotation is re-added only in ChildMapFragment; in other subclasses it
            // is just removed from the map.
            if (this instanceof ChildMapFragment) {
                ((SKMapSurfaceViewIMap) mapView).addAnnotation(selectedAnnotation);
            }
            selectedAnnotation = null;
        }

        if (tapTarget != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(tapTarget.poiId);
            tapTarget = null;
        }

        if (calloutAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(calloutAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(calloutAnnotation);
            calloutAnnotation = null;
        }

        if (highlightAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapView).removeAnnotation(highlightAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(highlightAnnotation);
            highlightAnnotation = null;
        }
    }

    /**
     * A tap on the balloon or on its action opens the POI of the callout.
     */
    final void onActionClicked() {
        // Ids of 0 or below never open a dialog; the load task gives city-area markers negative
        // ids, so those cannot open a POI dialog through this path.
        if (calloutAnnotation != null && calloutAnnotation.getUniqueID() > 0) {
            // The subject id is looked up in the database on the calling thread from the callout's
            // POI id before the dialog is shown.
            PoiDialogFragment.showPoi(getChildFragmentManager(), 21000, calloutAnnotation.getUniqueID(), Poi.getSubjectId(calloutAnnotation.getUniqueID(), SharePostDao.getInstance(getContext())), false, 0);
        }
    }

    @Override
    public void onObjectSelected(int i) {
        //do nothing
    }

    @Override
    public boolean isMapNotReady() {
        // Any one of four conditions makes the map not ready: no map view, no surface view, an
        // unavailable fragment, or notifyMapReady not yet called.
        return mapView == null || ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView() == null || isUnavailable() || !ready;
    };

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Matches onCreateView: without an initialized SDK there is no view, so map lookup would
        // fail.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return;
        }

        getClass().getName();
        new Diagnostics();
        // Subclasses can opt out of map setup entirely through shouldInitMap.
        if (!shouldInitMap()) {
            return;
        }
        try {
            // Lookup failures are logged rather than thrown; mapView then stays unset and the
            // missing-view branch below handles it.
            mapView = findMapView(getView());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        // When a map view is found, listeners are attached and the method returns, so
        // onMapViewMissing runs only for a missing map view on an available fragment.
        if (mapView != null && !isUnavailable()) {
            attachMapView();
            return;
        }
        if (mapView == null && !isUnavailable()) {
            onMapViewMissing();
        }
    }

    /**
     * Registers this fragment for ten map callbacks; without these the surface-created, tap,
     * region and zoom handlers in this class would never be called.
     */
    private void registerMapListeners() {
        ((SKMapSurfaceViewIMap) mapView).setMapSurfaceCreatedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapAnnotationListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapTapListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCompassListener(this);
        ((SKMapSurfaceViewIMap) mapView).setPanListener(this);
        ((SKMapSurfaceViewIMap) mapView).setZoomListener(this);
        ((SKMapSurfaceViewIMap) mapView).setMapRegionChangedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setCurrentPositionSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setObjectSelectedListener(this);
        ((SKMapSurfaceViewIMap) mapView).setInternationalisationListener(this);
    }

    private static SKMapSurfaceViewIMap findMapView(View view) {
        // Throws if view is null, which onActivityCreated catches and logs.
        return view.findViewById(R.id.glSurface);
    }

    @Override
    public final void attachMapView() {
        // The versioning manager keeps this fragment as its listener until onDestroy sets it back
        // to null.
        SKVersioningManager.getInstance().setMapUpdateListener(this);
        registerMapListeners();
        // The callout view is cached only here, so it is null until attachMapView has run.
        calloutView = ((SKMapSurfaceViewIMap) mapView).getCalloutView();
    }

    @Override
    public void restoreMapPosition() {
        getClass().getName();
        new Diagnostics();
        try {
            // Called from onSurfaceCreated after setMapDef, and returns early unless both the map
            // view and its stored definition exist.
            if (isUnavailable() || mapView == null) {
                return;
            }
            BoundingBox mapDef = ((SKMapSurfaceViewIMap) mapView).getMapDef();
            if (mapDef == null) {
                return;
            }

            // restore map position?
            boolean restore = shouldRestorePosition();

            // Tracks whether a saved position was applied; if not, the map falls back to fitting
            // the whole definition.
            boolean restored = false;
            if (restore) {
                AppConfig.load(getContext());
                String savedPosition = AppConfig.getSavedPosition(getContext());
                // The saved position string is parsed into keys that are then read from appData; a
                // missing latitude or longitude reads as -500, which lies outside any real
                // latitude or longitude.
                float savedLatitude = appData.readFloat(parseLatitude(savedPosition), -500.0f);
                float savedLongitude = appData.readFloat(parseLongitude(savedPosition), -500.0f);
                // The stored int is narrowed to a byte for setCenter; the default when nothing is
                // stored is -1.
                byte savedZoom = (byte) appData.readInt(parseZoom(savedPosition), -1);

                // A saved point is used only if it passes GeoUtils.isValidCoordinate and lies
                // inside the current definition, so a position saved under another definition is
                // ignored and the whole definition is fitted instead.
                if (GeoUtils.isValidCoordinate(savedLatitude, savedLongitude)
                        && mapDef.contains(savedLatitude, savedLongitude)) {
                    ((SKMapSurfaceViewIMap) mapView).setCenter(
                            org.mapsforge.core.GeoPoint.toLocation(savedLatitude, savedLongitude), savedZoom);
                    restored = true;
                }
            }
            // catch all: fit the whole definition
            if (!restored && !isUnavailable()) {
                // Also reached when shouldRestorePosition returns false, so such subclasses always
                // open on the full definition.
                fitBounds(mapDef.toSkBox(), DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public final void updateLocation(int first, int second, Location location) {
        // Location updates that arrive before notifyMapReady are dropped, not queued.
        if (!ready) {
            return;
        }
        super.updateLocation(first, second, location);
    }

    @Override
    public final void checkMapVersion() {
        // The lookup runs in the background, and its result reaches applyMapVersion on the main
        // thread only when the fragment is still available.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... notUsed) {
                try {
                    return Trip.findCurrentPoiId(SharePostDao.getInstance(getContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer version) {
                super.onPostExecute(version);
                if (isUnavailable()) {
                    return;
                }
                // A null result, which is also what an exception produces, or a value of 0 or less
                // leaves the map version unchanged.
                if (version != null && version > 0) {
                    applyMapVersion(version);
                }
            }
        }.execute();
    }

    @Override
    public void onMapVersionSet(int version) {
        //do nothing
    }

    @Override
    public void onVersionFileDownloadTimeout() {
        //do nothing
    }

    @Override
    public void onNewVersionDetected(int i) {
        //do nothing
    }

    @Override
    public void onNoNewVersionDetected() {
        //do nothing
    }

    @Override
    public final void showLocation(final Location location, String trackedPoiName, int category,
                                         int priority, String imageUrl, boolean fitToBounds, int poiId,
                                         boolean anchorAndNeverTrackAgain) {
        if (mapView == null) {
            return;
        }

        // When anchorAndNeverTrackAgain is true no markers change, and the method only centres the
        // map if fitToBounds is set.
        if (!anchorAndNeverTrackAgain) {
            PoiLocation poiLocation = new PoiLocation();
            poiLocation.poiId = poiId;
            poiLocation.setLocation(location);
            poiLocation.priority = priority;
            poiLocation.imageUrl = imageUrl;
            poiLocation.category = category;
            if (mapView != null) {
                // Clearing first restores any earlier selection, so at most one POI at a time is
                // shown with the selected marker by this method.
                clearMapObjects();
                ((SKMapSurfaceViewIMap) mapView).removeAnnotation(poiLocation.poiId);
                // The plain marker is kept in calloutAnnotation without being drawn;
                // clearMapObjects later removes the selected marker by this same id and adds this
                // one back.
                calloutAnnotation = KeyboardUtils
                        .createAnnotation(poiLocation.poiId, poiLocation.getLatitude(), poiLocation.getLongitude(), false,
                                ((SKMapSurfaceViewIMap) mapView).createMarkerView(poiLocation.category,
                                        poiLocation.priority, poiLocation.imageUrl), null);

                ((SKMapSurfaceViewIMap) mapView).addAnnotation(
                        KeyboardUtils.createAnnotation(poiLocation.poiId, poiLocation.getLatitude(),
                                poiLocation.getLongitude(), false,
                                ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(poiLocation.category,
                                        poiLocation.priority, poiLocation.imageUrl), null));
            }
        }

        SKMapSurfaceViewIMap svMap = (SKMapSurfaceViewIMap) mapView;
        if (fitToBounds) {
            // Keeps the current zoom level and only moves the centre to the location.
            svMap.centerOn(location, svMap.getZoomLevel());
        }
    }

    @Override
    public final int getCurrentZoom() {
        if (mapView == null) {
            // Without a map view the method reports a fixed zoom of 17 instead of failing.
            return 17;
        }
        return ((SKMapSurfaceViewIMap) mapView).getZoomLevel();
    }

    @Override
    public final void onCursorReady(Cursor mapCursor) {
        // Only clears the loading state; the cursor passed in is not read here.
        setLoading(false);
    }

    @Override
    public final void showSearchResult(SKSearchResult skSearchResult) {
        if (mapView == null) {
            return;
        }
        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(-400);
        SKCoordinate skCoordinate = skSearchResult.getLocation();
        ((SKMapSurfaceViewIMap) mapView).addAnnotation(KeyboardUtils.createSearchMarker(skCoordinate.getLatitude(),
                skCoordinate.getLongitude(), getContext()));
        SKMapSurfaceViewIMap svMap = (SKMapSurfaceViewIMap) mapView;
        // Centres on the result at the current zoom level.
        svMap.setCenter(org.mapsforge.core.GeoPoint.toLocation(skCoordinate), svMap.getZoomLevel());
    }

    /**
     * Every zoom change reloads POIs for the definition's box rather than the visible region.
     */
    @Override
    public void onMapZoomChanged(int zoom) {
        super.onMapZoomChanged(zoom);
        // Unlike onMapRegionChangeEnded, this uses the stored definition's box, so a zoom change
        // on a map with no definition loads nothing.
        BoundingBox mapDef = ((SKMapSurfaceViewIMap) mapView).getMapDef();
        if (mapDef == null) {
            return;
        }
        SKBoundingBox skBox = mapDef.toSkBox();
        BoundingBox boundingBox = new BoundingBox(skBox);
        loadPois(boundingBox, false, null, false);
    }

    @Override
    public final void onMapInvalidated() {

    }

    @Override
    public MapLoadTask createPoiLoadTask(final BoundingBox boundingBox, final boolean andRedraw, final boolean secondFlag, final boolean keepExisting) {
        // The superclass receives false for its second flag and andRedraw for its third;
        // secondFlag and keepExisting are not used inside this task.
        return new MapLoadTask<ArrayList<MapAnnotation>>(boundingBox, false, andRedraw) {
            @Override
            protected ArrayList<MapAnnotation> doInBackground(Void... notUsed) {
                getClass().getName();
                new Diagnostics();
                // One list carries both new annotations and existing ones marked for removal;
                // onPostExecute adds or removes each entry according to that mark.
                final ArrayList<MapAnnotation> annotations = new ArrayList<MapAnnotation>(200);
                try {
                    // Preferences are reloaded on the background thread before any zoom or
                    // visibility rule is evaluated.
                    AppPreferences.reload(getContext());
                    String s = bounds != null ? bounds.toString() : "empty";
                    new StringBuilder("SKBoundingBox 1 ").append(s);

                    SharePostDao dbInstance = SharePostDao.getInstance(getContext());

                    // The current POI is handled apart from the others: its existing marker is
                    // skipped in the loop and a fresh marker built from its subject is appended at
                    // the end.
                    Poi currentPoi = Poi.loadCurrentPoi(dbInstance);

                    final List<SKAnnotation> annotationList = ((SKMapSurfaceViewIMap) mapView).getAllAnnotations();
                    // Comma-separated ids of every annotation the loop does not skip with
                    // continue, including those marked for removal, plus the current POI; with
                    // markers 5 and 9 it becomes "5,9," before StringUtils.trimTrailing is applied
                    // for the favourites query.
                    String deletablePoiIds = "";
                    byte zoom = ((SKMapSurfaceViewIMap) mapView).getZoomLevel();

                    // City areas are shown only when enabled and the zoom is below 9; at zoom 8
                    // with areas enabled, showAreas and therefore hidePois are both true.
                    boolean showAreas = AppSettings.getInstance(getContext()).cityAreaEnabled && zoom < 9;// show city areas
                    // With pinned POIs shown and zoom 12, hidePois is true and every other
                    // MapAnnotation on the map is marked for removal, leaving only pinned markers;
                    // at zoom 16 or above normal POIs are loaded again.
                    boolean hidePois = (showPinned && zoom < 16) || showAreas;
                    for (SKAnnotation annotation : annotationList) {
                        // The cancel flag is checked on each annotation so a newer load can stop
                        // this one early; returning null makes onPostExecute do nothing.
                        if (shouldCancel) {
                            return null;
                        }
                        if (currentPoi != null && currentPoi.poiId == annotation.getUniqueID()) {
                            // A default-style marker for the current POI is flagged, but it is not
                            // added to the list, so onPostExecute does not act on it.
                            if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).isDefaultMarker) {
                                ((MapAnnotation) annotation).markedForRemoval = true;
                            }
                            continue;
                        }
                        SKCoordinate skPolyline = annotation.getLocation();
                        double latitude = skPolyline.getLatitude();
                        double longitude = skPolyline.getLongitude();
                        // A latitude exactly on minLat counts as inside but one on maxLat does
                        // not; for longitude a point on maxLon counts and one on minLon does not.
                        boolean coordinates = latitude < bounds.maxLat &&
                                latitude >= bounds.minLat &&
                                longitude > bounds.minLon &&
                                longitude <= bounds.maxLon;
                        // When areas are off, every existing city-area marker is scheduled for
                        // removal and kept out of the id list.
                        if (!showAreas && annotation instanceof MapAnnotation && ((MapAnnotation) annotation).isCityArea) {
                            ((MapAnnotation) annotation).markedForRemoval = true;
                            annotations.add((MapAnnotation) annotation);
                            continue;
                        } else if (showPinned && (
                                (pinnedPoi != null && pinnedPoi.poiId == annotation.getUniqueID()) ||
                                        (secondaryPinnedPoi != null && secondaryPinnedPoi.poiId == annotation.getUniqueID())
                        )) {
                            // Pinned markers are neither removed nor listed, and the pinned block
                            // below adds them again.
                            continue;
                        } else if (!coordinates || hidePois) {
                            if (annotation instanceof MapAnnotation) {
                                ((MapAnnotation) annotation).markedForRemoval = true;
                                annotations.add((MapAnnotation) annotation);
                            }
                        }

                        deletablePoiIds += annotation.getUniqueID() + ",";
                    }
                    if (currentPoi != null) {
                        deletablePoiIds += currentPoi.poiId + ",";
                    }

                    if (shouldCancel) {
                        return null;
                    }
                    // In area mode POI queries are skipped and one marker per database bounding
                    // box is built at its centre.
                    if (showAreas) {
                        Cursor c = null;
                        try {
                            if (isUnavailable()) {
                                return null;
                            }
                            c = MapDao.queryBoundingBoxesSafe(dbInstance);
                            while (c != null && c.moveToNext() && !shouldCancel) {
                                int id = c.getInt(c.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                                double latitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                                double longitude = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
                                SKMapSurfaceViewIMap map = (SKMapSurfaceViewIMap) mapView;
                                String tile = c.getString(c.getColumnIndex("ZBOUNDINGBOX_TILE"));
                                // area marker views are cached on the map per model id
                                View view;
                                if (map.areaViews == null) {
                                    view = null;
                                } else {
                                    // Views are cached per model id on the map, so each area's
                                    // view is created once and reused on later loads.
                                    view = map.areaViews.get(id);
                                    if (view == null) {
                                        view = BalloonViewFactory.createAreaView(tile, map.getContext());
                                        // The marker size is measured only from the first area
                                        // view created while it is still -1.
                                        if (map.areaMarkerSize == -1) {
                                            map.areaMarkerSize = KeyboardUtils.measureMarker(view);
                                        }
                                        map.areaViews.append(id, view);
                                    }
                                }
                                // area annotations use negative ids
                                MapAnnotation annotation = KeyboardUtils
                                        .createAnnotation(-id, latitude, longitude, false, view, null);
                                // The model type is compared ignoring case with "city_area"; other
                                // types give ordinary area markers that the loop above never
                                // removes for being city areas.
                                annotation.isCityArea = "city_area".equalsIgnoreCase(c.getString(c.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
                                annotations.add(annotation);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        } finally {
                            AppUtils.closeCursor(c);
                        }
                    }

                    boolean showFavorites = appData.getBoolean("SHOW_FAVORITE", false) || false;
                    // The favourites query excludes every id already collected, so POIs still on
                    // the map are not added a second time.
                    if (showFavorites && !showAreas) {
                        Cursor c = null;
                        try {
                            if (isUnavailable()) {
                                return null;
                            }
                            c = MapDao.queryPoisExcludingIds(StringUtils.trimTrailing(",", deletablePoiIds), bounds, dbInstance);
                            while (c != null && c.moveToNext() && !shouldCancel) {
                                final int poiId = c.getInt(0);
                                double latitude = c.getDouble(1), longitude = c.getDouble(2);
                                int category = c.getInt(3);
                                // Colour text that AppUtils.parseColorOrDefault cannot parse gives
                                // colour 0.
                                int color = AppUtils.parseColorOrDefault(c.getString(6), 0);
                                String imageUrl = c.getString(7);
                                annotations.add(KeyboardUtils.createAnnotation(poiId, latitude, longitude,
                                        false, ((SKMapSurfaceViewIMap) mapView).createMarkerView(category, color, imageUrl), null));
                            }

                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        } finally {
                            AppUtils.closeCursor(c);
                        }
                    } else {
                        // Database POIs are loaded only when areas are off and pinned mode is not
                        // hiding POIs at this zoom.
                        if (!showAreas && !isUnavailable() && !shouldCancel && !hidePois) {
                            Cursor c = null;
                            try {
                                // First the ids of subjects to show are collected; that cursor is
                                // closed before the same variable holds the POI cursor, which the
                                // finally block then closes.
                                c = SubjectItem.querySubjectsOnMap(dbInstance);
                                ArrayList<Integer> subjectsOnMap = new ArrayList<Integer>();
                                while (c != null && c.moveToNext()) {
                                    subjectsOnMap.add(c.getInt(c.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                                }
                                AppUtils.closeCursor(c);
                                c = MapDao.queryPoisForSubjects(bounds, subjectsOnMap, dbInstance);

                                while (c != null && c.moveToNext()) {
                                    int poiId = c.getInt(0);
                                    // Pinned POIs are skipped here because the pinned block adds
                                    // them with a selected marker.
                                    if (
                                            (showPinned && pinnedPoi != null
                                                    && pinnedPoi.poiId == poiId) ||
                                                    (showPinned && secondaryPinnedPoi != null
                                                            && secondaryPinnedPoi.poiId == poiId)
                                            ) {
                                        continue;
                                    }
                                    // The POI that is currently selected keeps its selected-style
                                    // marker across reloads instead of turning plain.
                                    if (selectedAnnotation != null && poiId == selectedAnnotation.getUniqueID()) {
                                        annotations.add(KeyboardUtils
                                                .createAnnotation(poiId, c.getDouble(1), c.getDouble(2), showPinned,
                                                        ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(c.getInt(3),
                                                                AppUtils.parseColorOrDefault(c.getString(5), 0),
                                                                c.getString(6)), null));
                                    } else {
                                        annotations.add(KeyboardUtils
                                                .createAnnotation(poiId, c.getDouble(1), c.getDouble(2), showPinned,
                                                        ((SKMapSurfaceViewIMap) mapView).createMarkerView(c.getInt(3),
                                                                AppUtils.parseColorOrDefault(c.getString(5), 0),
                                                                c.getString(6)), null));
                                    }
                                }
                                new StringBuilder("redrawPois 5 ").append(shouldCancel);
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            } finally {
                                AppUtils.closeCursor(c);
                            }
                        }
                        if (shouldCancel) {
                            return null;
                        }
                    }

                    // Pinned markers and the tap target are added only in pinned mode with areas
                    // off; each is skipped if the list already contains an equal annotation.
                    if (!showAreas && !isUnavailable() && !shouldCancel && showPinned) {
                        if (pinnedPoi != null) {
                            MapAnnotation annotation = KeyboardUtils
                                    .createAnnotation(pinnedPoi.poiId, pinnedPoi.getLatitude(),
                                            pinnedPoi.getLongitude(), false,
                                            ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(pinnedPoi.subjectId,
                                                    pinnedPoi.mainColor, pinnedPoi.symbol), null);
                            if (!annotations.contains(annotation)) {
                                annotations.add(annotation);
                            }
                        }
                        if (secondaryPinnedPoi != null) {
                            MapAnnotation annotation = KeyboardUtils
                                    .createAnnotation(secondaryPinnedPoi.poiId, secondaryPinnedPoi.getLatitude(),
                                            secondaryPinnedPoi.getLongitude(), false,
                                            ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(
                                                    secondaryPinnedPoi.subjectId, secondaryPinnedPoi.mainColor,
                                                    secondaryPinnedPoi.symbol), null);
                            if (!annotations.contains(annotation)) {
                                annotations.add(annotation);
                            }
                        }

                        if (tapTarget != null) {
                            MapAnnotation annotation = KeyboardUtils
                                    .createAnnotation(tapTarget.poiId, tapTarget.getLatitude(),
                                            tapTarget.getLongitude(), false,
                                            ((SKMapSurfaceViewIMap) mapView).createSelectedMarkerView(tapTarget.category,
                                                    tapTarget.priority, tapTarget.imageUrl), null);
                            if (!annotations.contains(annotation)) {
                                annotations.add(annotation);
                            }
                        }
                    }
                    if (shouldCancel) {
                        return null;
                    }

                    // The current POI's marker uses its subject's colour and symbol; when the
                    // subject is missing the list is returned without that marker.
                    if (currentPoi != null) {
                        SubjectItem subject = SubjectItem.getSubjectItem(currentPoi.subjectId, dbInstance);
                        if (subject == null) {
                            return annotations;
                        }

                        View view = BalloonViewFactory
                                .createMarkerView(subject.color, subject.symbol, getContext(), null,
                                        R.layout.marker_layout);
                        annotations.add(KeyboardUtils.createAnnotation(currentPoi.poiId, currentPoi.getLatitude(),
                                currentPoi.getLongitude(), false, view, null));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return annotations;
            }

            @Override
            protected void onPostExecute(ArrayList<MapAnnotation> annotations) {
                super.onPostExecute(annotations);
                // Null means the task was cancelled or stopped early, so the map is left as it is.
                if (annotations == null) {
                    return;
                }
                int i = 0;
                for (MapAnnotation annotation : annotations) {
                    new StringBuilder("onPostExecute.not.null:").append(i).append(" shouldCancel: ").append(shouldCancel);
                    i++;
                    // Cancellation is checked again on the main thread, so a newer load can stop
                    // this one in the middle of applying its list.
                    if (shouldCancel) {
                        return;
                    }
                    if (annotation.markedForRemoval) {
                        ((SKMapSurfaceViewIMap) mapView).removeAnnotation(annotation.getUniqueID());
                        continue;
                    }
                    ((SKMapSurfaceViewIMap) mapView).addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                }
            }
        };
    }

    /**
     * fits the map to the given bounds
     *
     * @param skBoundingBox wanted map bounds
     * @param padding bounding box padding
     * @param secondPadding bounding box padding on the other axis
     */
    public final void fitBounds(SKBoundingBox skBoundingBox, int padding, int secondPadding) {
        // A missing map view makes this a no-op; a missing surface view is not checked here.
        if (mapView == null) {
            return;
        }
        ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView().fitBoundingBox(skBoundingBox, padding, secondPadding,
                padding, secondPadding);
    }

    @Override
    public final void fitToDefinition(BoundingBox mapDefinition, boolean onAppLaunch) {
        if (mapView == null || mapDefinition == null) {
            return;
        }

        // The onAppLaunch flag does not change the result; the definition is always fitted with
        // the default padding on both axes.
        fitBounds(mapDefinition.toSkBox(), DEFAULT_MAP_PADDING, DEFAULT_MAP_PADDING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the versioning listener set in attachMapView so the manager no longer calls back
        // into a destroyed fragment.
        SKVersioningManager.getInstance().setMapUpdateListener(null);
        // Dropping these references releases the views and annotations held by the destroyed
        // fragment.
        calloutView = null;
        balloonLayout = null;
        panelView = null;
        calloutAnnotation = null;
        highlightAnnotation = null;
        selectedAnnotation =null;
        pinnedPoi = null;
        secondaryPinnedPoi = null;
        tapTarget = null;
    }

    /**
     * Implemented by the parent fragment or the activity to learn when the map is positioned and
     * ready; notifyMapReady calls only one of them.
     */
    public interface MapReadyListener {
        void onReady();
    }
}
