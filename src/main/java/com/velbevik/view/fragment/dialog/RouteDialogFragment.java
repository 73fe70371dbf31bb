/*
 * Bottom dialog that lets the user pick the start point of a route to a fixed end POI: the current
 * location, a point picked on the map, a previous location or their accommodation. onCreate reads
 * the ids and flags from the arguments, onViewCreated wires the rows and starts location updates,
 * and onActivityCreated loads the POIs and the map bounding box in the background. Each start
 * option routes in-app only when every point involved lies inside the bounding box. Otherwise it
 * opens a message dialog whose request code onDialogCancelled uses to build a browser URL.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.ride.UberLinks;
import com.velbevik.location.LocationProvider;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.mode.MapMode;
import com.velbevik.mode.SearchMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.GreenWaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.routemode.TransportModeBaseFragment;

public class RouteDialogFragment extends LocationPermissionFragment implements View.OnClickListener, BaseDialogFragment.DialogCallback, TransportModeBaseFragment.OnModeSelectedListener {
    /**
     * Set by markReady on the first new location and guarded by this instance's lock.
     */
    boolean ready = false;
    /**
     * Package-visible because LocateButtonListener asks this fragment for a location.
     */
    WaitingGPSFragment gpsFragment;
    /**
     * Package-visible because LocateButtonListener enables and disables this button.
     */
    OnClickWhenDisableButton currentLocationButton;
    protected View previousPoiButton;

    /**
     * Guards handleLocation and handleCurrentLocation; while it is true, both return without
     * acting.
     */
    private boolean gpsRequested = false;
    /**
     * Defaults to -1 when the argument is missing, which handlePreviousPoi treats as having no
     * previous location.
     */
    private int previousLocationId;
    /**
     * Derived in onCreate, so it is false whenever the previous row is hidden or the id is not
     * positive.
     */
    private boolean hasPreviousLocation;
    private Poi endPoi;
    private Poi previousPoi;
    /**
     * Loaded by the background task in onActivityCreated, so it stays null until that task has
     * run.
     */
    protected BoundingBox boundingBox;
    private SearchMode routeMode;
    private boolean showPreviousButton;
    private int endLocationId;
    /**
     * Replaced only by onLocationResult when the new location differs from the stored one.
     */
    protected Location currentLocation;
    private int currentSubject;
    private boolean showAccoButton;
    /**
     * Loaded only when accommodation is enabled in settings and the show_acco_btn argument is
     * true.
     */
    private Poi accoPoi;

    public RouteDialogFragment() {
    }

    public static void showDialog(FragmentManager fragmentManager, Bundle extras) {
        // The class name is used as the tag for both the dismissal and the show, so a second call
        // replaces the first dialog.
        BaseDialogFragment.dismissDialog(fragmentManager, RouteDialogFragment.class.getName());

        RouteDialogFragment fragment = new RouteDialogFragment();
        fragment.setArguments(extras);

        fragment.show(fragmentManager, RouteDialogFragment.class.getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_route_user_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager childFragmentManager = getChildFragmentManager();

        // Transport Modes Base fragment.
        Fragment fragment = childFragmentManager.findFragmentByTag("route_mode_container");
        // The child manager restores its fragments after recreation, so the tag lookup stops a
        // second copy from being added.
        if (fragment == null) {
            fragment = new TransportModeBaseFragment();
            childFragmentManager.beginTransaction().add(R.id.routeModeContainer, fragment, "route_mode_container").commit();
        }

        // Gps Fragment.
        if (gpsFragment == null) {
            // Looked up only when the field is null, so a gpsFragment that is still set is reused
            // without a lookup.
            gpsFragment = (WaitingGPSFragment) childFragmentManager.findFragmentByTag("gps_container");
            if (gpsFragment == null) {
                gpsFragment = new GreenWaitingGPSFragment();
                childFragmentManager.beginTransaction().add(R.id.gpsContainer, gpsFragment, "gps_container").commit();
            }
        }
        currentLocationButton = view.findViewById(R.id.currentLocationBtn);

        // Location updates start here under code 3992, which is not R.id.currentLocationBtn, so a
        // result with that code updates only the button state and color.
        startLocationService(3992, false);

        // Transport mode infos.
        if (!AppSettings.getInstance(getContext()).showTransportInfo) {
            View transportModeRow = view.findViewById(R.id.transPortInfoRow);
            transportModeRow.setVisibility(View.GONE);
        }

        // Current location.
        currentLocationButton.setOnClickListener(this);
        getContext();
        AppSettings.getInstance();
        // The button starts enabled only if location is switched on and a location has already
        // arrived; onLocationResult enables it later.
        if (AppUtils.isLocationEnabled(getContext()) && currentLocation != null) {
            currentLocationButton.setEnabled(true);
        } else {
            currentLocationButton.setEnabled(false);
        }
        // Handling for clicks on the disabled button comes from LocateButtonListener, and enabled
        // clicks go to onClick.
        currentLocationButton.setOnClickWhenEnabledListener(new LocateButtonListener(this));

        // Select on map.
        view.findViewById(R.id.locateOnMapTR).setOnClickListener(this);

        // Previous location.
        this.previousPoiButton = view.findViewById(R.id.previousPoiBtn);
        // Runs after onCreate, so hasPreviousLocation and showPreviousButton already reflect the
        // arguments.
        this.previousPoiButton.setEnabled(hasPreviousLocation);
        view.findViewById(R.id.previousTR).setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);
        View sep = view.findViewById(R.id.tableRow5Sep);
        sep.setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);
        this.previousPoiButton.setOnClickListener(this);

        // Your accommodation.
        View yourAccomodationButton = view.findViewById(R.id.yourAccoBtn);
        yourAccomodationButton.setOnClickListener(this);
        // The accommodation row starts hidden, and the background task in onActivityCreated shows
        // it only when its check passes.
        view.findViewById(R.id.yourAccommodationTR).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Flow.
            previousLocationId = args.getInt("previous_location_id", -1);
            showPreviousButton = args.getBoolean("show_previous_btn", false);
            // For example, show_previous_btn true with no previous_location_id gives -1, so the
            // row is visible but its button is disabled.
            hasPreviousLocation = showPreviousButton && previousLocationId > 0;
            currentSubject = args.getInt("KY_CURRENT_SUBJECT", -1);

            endLocationId = args.getInt("end_location_id", -1);

            showAccoButton = args.getBoolean("show_acco_btn", false);

            // Mode.
            String modeString = args.getString("MODE_KEY");
            if (!StringUtils.isEmpty(modeString)) {
                // valueOf throws IllegalArgumentException for a name that is not a SearchMode
                // constant, and an empty or missing mode leaves routeMode null.
                routeMode = SearchMode.valueOf(modeString);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load route details.
        AsyncTask<Void, Void, Object[]> loadTask = new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                // Stays empty unless a previous location exists, so the label in onPostExecute is
                // then blank.
                String readableSubjectName = "";
                try {
                    if (hasPreviousLocation) {
                        readableSubjectName = SubjectItem.getSubjectItem(currentSubject, SharePostDao.getInstance(getContext())).name;
                    }

                    previousPoi = Poi.findWithDetails(previousLocationId, SharePostDao.getInstance(getContext()));
                    endPoi = Poi.findWithDetails(endLocationId, SharePostDao.getInstance(getContext()));

                    boundingBox = BoundingBox.load(SharePostDao.getInstance(getContext()));
                    if (AppSettings.getInstance(getContext()).accommodationEnabled && showAccoButton) {
                        accoPoi = Poi.loadCurrentPoi(SharePostDao.getInstance(getContext()));
                    }

                    // The first element is true only when the accommodation POI exists, is valid
                    // and is not the end POI. For example, an accommodation poiId equal to
                    // endLocationId gives false and keeps the row hidden.
                    if (!isActivityUnavailable() && AppSettings.getInstance(getContext()).accommodationEnabled && showAccoButton) {
                        return new Object[]{
                                accoPoi != null && accoPoi.isValid() && accoPoi.poiId != endLocationId, readableSubjectName};
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                // This fallback covers a caught exception and any case where the accommodation
                // conditions fail; it hides the accommodation row but keeps the subject name.
                return new Object[] { false, readableSubjectName };
            }

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                // Checks that the fragment is still attached and that the result has the
                // two-element shape built above before touching views.
                if (!isActivityUnavailable() && result != null && result.length == 2) {
                    View view = getView();
                    if (view != null) {

                        // Your accommodation.
                        boolean show = Boolean.parseBoolean(result[0].toString());
                        view.findViewById(R.id.yourAccoBtn).setEnabled(show);
                        view.findViewById(R.id.yourAccommodationTR).setVisibility(show ? View.VISIBLE : View.GONE);

                        // Subject name.
                        IconTextView iconTextView = view.findViewById(R.id.previousITV);
                        iconTextView.setText(result[1].toString());
                        iconTextView.setTypeface(FontUtils.getIconTypeface(getContext()));
                    }
                }
            }
        };

        loadTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup.
        boundingBox = null;
        currentLocationButton = null;
        currentLocation = null;
        previousPoiButton = null;
        gpsFragment = null;
        routeMode = null;
        previousPoi = null;
        endPoi = null;
        accoPoi = null;
    }



    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    @Override
    public final void onLocationResult(final int modeUsed, final int requestCode, Location location) {
        if (isActivityUnavailable()) {
            return;
        }

        // Already know this location ?
        if (LocationUtils.isSameLocation(currentLocation, location)) {
            return;
        }
        currentLocation = location;

        // Mark ready.
        markReady();

        // Enable / disable current location button.
        currentLocationButton.setEnabled(currentLocation != null);

        // Color the current location button depending on the location check.
        if(requestCode != R.id.currentLocationBtn) {
            // For results not requested by the button, a background arrival check with the last
            // argument false sets the button text to dark grey when it passes and light grey when
            // it fails.
            new AsyncTask<Object, Object, Boolean>() {

                @Override
                protected Boolean doInBackground(Object[] objects) {
                    try {
                        return ((BaseMtripActivity) getActivity()).checkArrival(currentLocation, SharePostDao.getInstance(getContext()), false);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    // Null marks a failed check, and onPostExecute then leaves the color
                    // unchanged.
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result != null && !isActivityUnavailable()) {
                        currentLocationButton.setTextColor(
                                result ?
                                        ContextCompat.getColor(getContext(), R.color.darkGreyColor) :
                                        ContextCompat.getColor(getContext(), R.color.lightGreyColor));
                    }
                }
            }.execute();
        }

        // Continue processing.
        if (requestCode == R.id.currentLocationBtn) {
            // Only results carrying the button's id go on to routing; other codes stop after the
            // state updates above.
            handleLocation(currentLocation);
        }
    }

    private synchronized void markReady() {
        ready = true;
    }

    @Override
    public final void onDialogConfirmed(int requestCode, String tag, Object result) {
    }

    /**
     * Routing stops and GPS_MODE is set to 121120 when the one-argument arrival check passes or
     * the three-argument check fails. Only when the first fails and the second passes does the end
     * POI decide between in-app routing and the out-of-bounds message.
     */
    private void handleLocation(Location location) {
        if (gpsRequested) {
            return;
        }

        BaseMtripActivity mtripActivity = (BaseMtripActivity) getActivity();
        if (mtripActivity.checkArrival(location)) {
            AppPreferences.getInstance(getContext()).writeInt("GPS_MODE", 121120);
            return;
        }

        if (!mtripActivity.checkArrival(location, SharePostDao.getInstance(getContext()), true)) {
            AppPreferences.getInstance(getContext()).writeInt("GPS_MODE", 121120);
            return;
        }

        gpsRequested = false;
        if (boundingBox != null && boundingBox.contains(endPoi)) {
            dismiss();
            AppNavigator.saveMapPosition(endLocationId, new org.mapsforge.core.GeoPoint(location), MapMode.ROUTAGE, getActivity(), true);
        } else {

            // The string resource id doubles as the request code, and onDialogCancelled matches it
            // to build a directions URL from the last known location.
            MessageDialog.showWithTitle(
                    getChildFragmentManager(),
                    getString(R.string.Cancel),
                    getString(R.string.OK),
                    getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                    R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
        }
    }

    @Override
    public final void onDialogCancelled(int requestCode, String tag, Object result) {
        // Each code belongs to one out-of-bounds message: the string id from handleLocation or
        // handleLocateOnMap, 1001 from handlePreviousPoi and 100 from handleAccommodation.
        if (requestCode == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries ||
                requestCode == 1001 || requestCode == 100) {

            // A false result from the connection check stops here without starting the URL task.
            if (!((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void[] params) {
                    try {
                        if (requestCode == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {
                            // Directions start from the provider's last known location, not from
                            // currentLocation.
                            return MapDao.buildDirectionsUrl(LocationProvider.getInstance().getLastLocation(), endPoi);
                        } else if (requestCode == 1001) {
                            return MapDao.buildRouteUrl(previousPoi, endPoi, getContext());
                        } else if (requestCode == 100) {
                            return MapDao.buildRouteUrl(accoPoi, endPoi, getContext());
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // A null or empty URL, from a caught exception or an unmatched code, leaves
                    // the dialog open.
                    if (!isActivityUnavailable() && !StringUtils.isEmpty(result)) {
                        dismiss();
                        AppNavigator.openUrlInBrowser(result, (BaseMtripActivity) getActivity());
                    }
                }
            }.execute();
        }
    }

    @Override
    public final void onDialogDismissed(int requestCode) {

    }

    @Override
    public final void onModeSelected(int mode) {
        // Only mode 4 acts; modes 1 to 3 and any other value fall through to break.
        switch (mode) {
            case 1:
            case 2:
            case 3:
            default:
                break;
            case 4:
                String clientId = GuideUtils.joinStringResources(getContext(), R.string.ua_sk, R.string.ua_em, R.string.ua_ss);
                // Both the joined client id and the end POI are required; without either,
                // selecting the mode does nothing.
                if (!StringUtils.isEmpty(clientId) && endPoi != null) {
                    UberLinks.openUberPickup(endPoi.toLocation(), "", clientId, endPoi.name, getContext());
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Any exception from a handler is logged instead of propagating out of the click.
            switch (view.getId()) {

                // Default.
                default:
                    break;

                // Current location button
                case R.id.currentLocationBtn:
                    handleCurrentLocation();
                    break;

                // Locate on map.
                case R.id.locateOnMapTR:
                    handleLocateOnMap();
                    break;

                // Account location.
                case R.id.yourAccoBtn:
                    handleAccommodation();
                    break;

                // Previous location.
                case R.id.previousPoiBtn:
                    handlePreviousPoi();
                    break;
                }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    private void handleCurrentLocation() {
        getContext();
        AppSettings.getInstance();
        // Without a location, enabling location is requested under the button's id so that the
        // later result reaches handleLocation. With a location, GPS_MODE is set to 2 and routing
        // runs at once.
        if (!gpsRequested) {
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            preferences.writeBoolean("TEHTHRT", true);
            if (currentLocation == null) {
                LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), true, R.id.currentLocationBtn, false);
                return;
            }
            preferences.writeInt("GPS_MODE", 2);
            handleLocation(currentLocation);
        }
    }

    private void handleLocateOnMap() {
        // With no MODE_KEY argument, routeMode is null and a tap on this row does nothing.
        if (routeMode != null) {
            switch (routeMode) {
                // POI detail opens the map even without a bounding box, passing -1 for zoom and
                // map id; otherwise zoom is one level in, for example 14 gives 15. The dialog
                // closes even when endPoi is null.
                case POI_DETAIL:
                    if (endPoi != null) {
                        AppNavigator.openLocateOnMap(getParentFragment(),
                                getActivity(),
                                endPoi.getLatitude(), endPoi.getLongitude(),
                                boundingBox != null ? (boundingBox.zoomLevel + 1) : -1,
                                endLocationId,
                                boundingBox != null ? (boundingBox.mapId) : -1,
                                CoordinateMode.FOR_ROUTAGE_POI_DETAIL);
                    }
                    dismiss();
                    break;
                case TRIP:
                    // Trip mode opens the map only when the end POI lies inside the bounding box;
                    // otherwise it shows the out-of-bounds message keyed by the string id.
                    if (boundingBox != null && boundingBox.contains(endPoi)) {
                        AppNavigator.openLocateOnMap(getParentFragment(),
                                getActivity(),
                                endPoi.getLatitude(), endPoi.getLongitude(),
                                boundingBox.zoomLevel + 1,
                                endPoi.poiId,
                                boundingBox.mapId,
                                CoordinateMode.FOR_ROUTAGE_TRIP);
                        dismiss();
                    } else {
                        MessageDialog.showWithTitle(
                                getChildFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.OK),
                                getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleAccommodation() {
        getContext();
        AppSettings.getInstance();
        // Both the accommodation and the end POI must lie inside the bounding box; otherwise the
        // message uses request code 100.
        if (boundingBox.contains(accoPoi) && boundingBox.contains(endPoi)) {
            dismiss();
            AppNavigator.saveMapSettings(endLocationId, accoPoi.poiId, MapMode.ROUTAGE, getActivity());
        } else {
            MessageDialog.showWithTitle(
                    getChildFragmentManager(),
                    getString(R.string.Cancel),
                    getString(R.string.OK),
                    getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                    100);
        }
    }

    private void handlePreviousPoi() {
        // A positive previous id is required, and both POIs must lie inside a loaded bounding box;
        // otherwise the message uses request code 1001.
        if (previousLocationId > 0) {
            getContext();
            AppSettings.getInstance();
            if (boundingBox != null && boundingBox.contains(previousPoi) && boundingBox.contains(endPoi)) {
                AppNavigator.saveMapSettings(endLocationId, previousLocationId, MapMode.ROUTAGE, getActivity());
                dismiss();
            } else {
                MessageDialog.showWithTitle(
                        getChildFragmentManager(),
                        getString(R.string.Cancel),
                        getString(R.string.OK),
                        getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                        getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                        1001);
            }
        }
    }
}
