/*
 * Lets the user pick a location by centering a map, then hands the point back through the
 * LocateResultClickListener that initMapFragment attaches to the route or save button.
 * createMapFragment attaches a Google locate map on tablets and an offline locate map otherwise.
 * initMapFragment reads the center, tile, zoom and search text from the intent extras and takes
 * the shared place from AppSession. When city areas are enabled, a stored or center-based bounding
 * box goes to both the area selector and the map. If the place has no usable center, its address
 * is geocoded off the UI thread and the area is refreshed afterwards.
 */
package com.velbevik.view.map;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.google.GoogleLocateMapFragment;
import com.velbevik.view.fragment.map.offline.OfflineLocateMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.navigation.TextDisplayHolder;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.List;
import java.util.Locale;

public class LocateOnMapActivity extends BaseMapViewActivity<MapViewFragment> implements TextDisplayHolder.NameEditCallback, DateSelectionDialog.DatesSelectedListener, SearchFragment.SearchListener {

    /**
     * Sentinel for a missing center coordinate; -500 lies outside both the latitude range (-90 to
     * 90) and the longitude range (-180 to 180), so it cannot clash with a real value passed in
     * the extras.
     */
    final double                                   noLocation         = -500;
    private double                                 centerLatitude;
    private double                                 centerLongitude;
    private int                                    zoomLevel;
    private int                                    tileId;
    String                                         searchQuery;
    Poi                                            place;
    private BoundingBox                            mapArea;
    private TextView                               messageView;
    /**
     * Looked up by id in the layout during initMapFragment; null when the layout has no fragment
     * with that id.
     */
    CityAreaSelectorFragment                       cityAreaSelector;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References to the place, query, text view and selector are dropped so the destroyed
        // activity no longer holds them.
        place = null;
        searchQuery = null;
        messageView = null;
        cityAreaSelector = null;
    }

    @Override
    protected final MapViewFragment createMapFragment() {
        // A fragment already registered under the tag "CURRENT_FRAGMENT_MAP" is reused, for
        // example after the activity is recreated; a new one is built only when none exists.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            AppSettings.getInstance();
            if (AppUtils.isTabletScreen(getResources())) {
                fragment = new GoogleLocateMapFragment();
            } else {
                fragment = new OfflineLocateMapFragment();
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A fragment that is already added is only shown, so it is never added twice under the
        // same tag.
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        // Runs the commit at once so the fragment is attached before it is returned and used as
        // mapFragment.
        getSupportFragmentManager().executePendingTransactions();
        return (MapViewFragment) fragment;
    }

    @Override
    public final void onDialogCancelled(final int eventId, final String eventType, final Object extra) {
        super.onDialogCancelled(eventId, eventType, extra);
        // Cancelling the dialog with id 45 still counts as success: the caller receives RESULT_OK
        // and this activity closes.
        if (eventId == 45) {
            // Place saved without any date
            GuideUtils.showShortToastRes(this, R.string.New_place_has_been_created);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final void onLocationSelected(final int poiId, final int lat, final int lon, final String municipality) {
        // Ignored while the activity is finishing or before a map fragment exists; otherwise the
        // map selects the POI and AppNavigator.handleBackPress gets the fragment manager, whose
        // back stack holds the search fragment added by showSearchFragment.
        if (mapFragment != null && !this.isFinishing()) {
            mapFragment.selectPoi(poiId);
            AppNavigator.handleBackPress(this, getSupportFragmentManager());
        }
    }

    @Override
    public final void onResultSelected(final SKSearchResult item, final String searchText) {
        if (mapFragment != null) {
            mapFragment.showSearchResult(item);
        }
        // Called whether or not a map fragment exists, unlike in onLocationSelected.
        AppNavigator.handleBackPress(this, getSupportFragmentManager());
    }

    @Override
    public final void onLocationResult(final int placeType , final int placeId,
                                     final Location location) {
    }

    @Override
    public final void onBackNavigate() {
        // Leaving through back navigation reports RESULT_CANCELED, so the caller gets no location.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setArea(final BoundingBox area, final boolean selectArea) {
        // mapArea is updated even when no map fragment exists yet, so the geolocation check in
        // initMapFragment compares against the latest area; selectArea is passed on to the map
        // unchanged.
        mapArea = area;
        if (mapFragment != null) {
            mapFragment.showArea(area, selectArea);
        }
    }

    @Override
    public final void onNameEdited() {
        // After a name edit the stored bounding box is reloaded and shown with selection on,
        // unlike the first display in initMapFragment, which passes false.
        setArea(BoundingBox.load(SharePostDao.getInstance(getApplicationContext())), true);
    }

    @Override
    public final void onDatesSelected(final int poiId, final int startDate, final int endDate) {
        // The dates are stored before openTripByMapMode runs, so they are already saved when the
        // trip map opens.
        KeyboardUtils.storeDates(this, poiId, startDate, endDate);

        AppNavigator.openTripByMapMode(this, true);
    }

    /**
     * Initializes the search and route buttons and the map area.
     */
    @Override
    protected final void initMapFragment() {
        final Bundle extras = getIntent().getExtras();
        // The mode string must name a CoordinateMode constant; valueOf throws
        // IllegalArgumentException for any other name and NullPointerException when the key is
        // absent.
        CoordinateMode mode = CoordinateMode.valueOf(extras.getString("MODE_KEY"));
        // On tablets the search bar is hidden; on phones tapping it opens the search fragment.
        if (AppUtils.isTabletScreen(getResources())) {
            (findViewById(R.id.searchLL_ref)).setVisibility(View.GONE);
        } else {
            (findViewById(R.id.searchLL_ref)).setOnClickListener(v -> showSearchFragment());
        }
        final TextView button = (TextView) findViewById(R.id.routeBtn);
        // Both routing modes label the button Route because LocateResultClickListener returns a
        // route start for them; every other mode, such as adding or modifying a place, gets Save.
        switch (mode) {
            case FOR_ROUTAGE_TRIP:
            case FOR_ROUTAGE_POI_DETAIL:
                button.setText(R.string.Route);
                break;
            default:
                button.setText(R.string.Save);
                break;
        }
        button.setOnClickListener(new LocateResultClickListener(this , mode));

        cityAreaSelector = (CityAreaSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.cityAreaFragment);
        // Missing numeric extras fall back to sentinels: noLocation for the center, -1 for the
        // tile id and -100 for the zoom, while mapArea starts from the bounding box stored in the
        // database.
        if (extras != null) {
            searchQuery = extras.getString("MESSAGE_KEY_OF_SEARCH");
            place = AppSession.getInstance().place;
            centerLatitude = extras.getDouble("center_latitude_key", noLocation);
            centerLongitude = extras.getDouble("center_longitude_key", noLocation);
            tileId = extras.getInt("com.velbevik.osm.views.tile", -1);
            mapArea = BoundingBox.load(SharePostDao.getInstance(getApplicationContext()));
            zoomLevel = extras.getInt("com.velbevik.osm.views.zoom", -100);
        }
        // City-area setup needs both the setting and a selector fragment in the layout.
        if (AppSettings.getInstance(getApplicationContext()).cityAreaEnabled && cityAreaSelector != null) {
            BoundingBox hiddenTilesArea = null;
            try {
                // A positive tile id loads the stored box. Otherwise, or if that load gives null,
                // a center with both coordinates set builds a box around that point, and with no
                // center the stored box is loaded. Example: tile -1 and center (59.9, 10.7) take
                // the fromLatLong branch.
                if (tileId > 0) {
                    hiddenTilesArea = BoundingBox.load(SharePostDao.getInstance(getApplicationContext()));
                }
                if (hiddenTilesArea == null) {
                    if (centerLatitude != noLocation && centerLongitude != noLocation) {
                        hiddenTilesArea = BoundingBox.fromLatLong(new org.mapsforge.core.GeoPoint(centerLatitude, centerLongitude), SharePostDao.getInstance(getApplicationContext()));
                    } else {
                        hiddenTilesArea = BoundingBox.load(SharePostDao.getInstance(getApplicationContext()));
                    }
                }
                // The selector and the map get the same box, and the map shows it without
                // selecting it.
                cityAreaSelector.setArea(hiddenTilesArea);
                setArea(hiddenTilesArea, false);
            } catch (final Exception e) {
                // Failures are logged and swallowed, so the map screen still opens without a city
                // area.
                AppUtils.logError(e, false);
            }
        }

        // some geolocation
        if (AppUtils.isNetworkConnected(getApplicationContext()) && place != null &&
                (centerLatitude == noLocation && centerLongitude == noLocation
                || (new org.mapsforge.core.GeoPoint(centerLatitude, centerLongitude)).equals(mapArea.getCenter()))) {
            // Geocoding runs only with a network connection and a place, and only when no center
            // was passed or the passed center equals mapArea's center. The progress bar stays
            // visible until onPostExecute hides it.
            final ProgressBar bar = (ProgressBar) findViewById(R.id.waitingGeolocPB);
            bar.setVisibility(View.VISIBLE);
            new AsyncTask() {

                @Override
                protected void onPostExecute(final Object result) {
                    // result is the GeoPoint from geocodeLocation, or null when no address matched
                    // or the lookup failed.
                    final org.mapsforge.core.GeoPoint point = (org.mapsforge.core.GeoPoint) result;
                    // Skipped once the activity is finishing, so no views are touched after the
                    // user has left.
                    if (!LocateOnMapActivity.this.isFinishing()) {
                        try {
                            bar.setVisibility(View.GONE);
                            final SharePostDao database = SharePostDao.getInstance(getApplicationContext());
                            // The area changes only when the database has a city-area filter. A
                            // geocoded point builds a box around itself. Without a point but with
                            // a municipality, the stored box is loaded. With neither, the stored
                            // box is shown on the map alone and the selector is left as it was.
                            if (GuideQueries.hasCityAreaFilter(database)) {
                                BoundingBox region = null;
                                if (point != null) {
                                    region = BoundingBox.fromLatLong(point, database);
                                } else if (place.municipality != null) {
                                    region = BoundingBox.load(database);
                                }
                                if (region == null) {
                                    setArea(BoundingBox.load(SharePostDao.getInstance(getApplicationContext())), false);
                                } else {
                                    cityAreaSelector.setArea(region);
                                    setArea(region, false);
                                }
                            }
                        } catch (final Exception e) {
                            AppUtils.logError(e, false);
                        }
                        super.onPostExecute(point);
                    }
                }

                @Override
                protected Object doInBackground(final Object... params) {
                    // Runs off the UI thread because a Geocoder lookup can block on network I/O.
                    return geocodeLocation();
                }

                private org.mapsforge.core.GeoPoint geocodeLocation() {
                    try {
                        final Geocoder geoCoder = new Geocoder(LocateOnMapActivity.this.getApplicationContext(), Locale.getDefault());
                        // House number, street, municipality and zip are joined with spaces, using
                        // empty text for null parts, then trimmed. Example: number null, street
                        // "Elm St", municipality "Riverton", zip null gives " Elm St Riverton "
                        // and then "Elm St Riverton". At most two matches are requested.
                        final List<Address> addresses  = geoCoder.getFromLocationName(
                                (new StringBuilder()).append(LocateOnMapActivity.this.place.houseNumber == null ? "" : LocateOnMapActivity.this.place.houseNumber).append(" ").append(place.street == null ? "" : place.street).append(" ").append(place.municipality == null ? "" : place.municipality).append(" ").append(place.zip == null ? "" : place.zip).toString().trim(),
                                2);
                        if (addresses != null) {
                            // The first address with both a latitude and a longitude wins; if none
                            // has both, null is returned.
                            for (final Address add : addresses) {
                                if (add != null && add.hasLatitude() && add.hasLongitude()) {
                                    return new org.mapsforge.core.GeoPoint(add.getLatitude(), add.getLongitude());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An IOException or other failure from the lookup is logged and turns into
                        // a null result.
                        AppUtils.logError(e, false);
                    }
                    return null;
                }
            }.execute(new String[0]);
        }
    }

    /**
     * Shows the search content for the current query.
     */
    private void showSearchFragment() {
        final String query = searchQuery;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AppSettings.getInstance();
        // replace swaps out whatever is in searchContentVG, and addToBackStack records the
        // transaction so popping the back stack removes the search fragment again.
        fragmentTransaction.replace(R.id.searchContentVG, new SearchFragment(),
                SearchFragment.class.getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Commits immediately so the search fragment exists when this method returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.locate_on_map_activity;
    }

    /**
     * This getter and the similar key and text getters below return null, except getMessKey.
     */
    @Override
    public final String getCurrentSelectionKey() {
        return null;
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public final String getSubjectKey() {
        return null;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final String getEndDateKey() {
        return null;
    }

    @Override
    public final String getMessKey() {
        // getQuery reads the session with this same key, so the stored user message becomes the
        // search query.
        return "user_message_key";
    }

    @Override
    public final String getName2() {
        return null;
    }

    @Override
    public final String getOptCompKey() {
        return null;
    }

    @Override
    public final boolean isNameEditable() {
        return false;
    }

    @Override
    public final String getPoiIdKey() {
        return null;
    }

    @Override
    public final String getStartDateKey() {
        return null;
    }

    @Override
    public final boolean isNameRequired() {
        // A name is required here even though isNameEditable returns false for this screen.
        return true;
    }

    @Override
    public final String getQuery() {
        // Returns the text stored in the session under getMessKey's key, or an empty string when
        // nothing is stored.
        return session.getString("user_message_key", "");
    }
}
