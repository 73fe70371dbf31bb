/*
 * A dialog that lets the user pick a route starting point: the current location, a point chosen on
 * the map, or the stored accommodation. onCreate reads the route's location ids from the
 * arguments. onActivityCreated checks in the background whether an accommodation exists and shows
 * its row only if it does. onViewCreated adds a child GPS-waiting fragment, seeds the current
 * location and wires the buttons. onLocationResult keeps the location and the current-location
 * button state up to date, and each choice is reported to a StartingPointListener before the
 * dialog dismisses itself.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.BoundaryTask;
import com.velbevik.database.MapDao;
import com.velbevik.database.RouteLoadTask;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.GreenWaitingGPSFragment;

public class GeniusStartingPointDialog extends LocationPermissionFragment implements View.OnClickListener, BaseDialogFragment.DialogCallback {

    /**
     * Receives the user's choice. Callers look for it first on the parent fragment and then on the
     * activity. If neither implements it, the choice is not reported, but the dialog still
     * dismisses.
     */
    public interface StartingPointListener {
        void onYourAccommodation();

        void onStartingPointChosen(Location location);

        void onLocateOnMap();
    }

    /**
     * The last location accepted by onLocationResult, or a fallback from LocationProvider. It is
     * null until a fix is known, and StartingPointClickGuard also reads it.
     */
    protected Location location;
    /**
     * Package-private so that StartingPointClickGuard can enable and disable it.
     */
    OnClickWhenDisableButton currentLocationButton;
    private View locateOnMapView;
    private View yourAccoView;
    private View yourAccommodationRow;
    /**
     * Both ids are read in onCreate and default to -1 when the key is missing. They stay 0 when
     * the fragment has no arguments at all. show() passes an empty bundle, so on that path both
     * are -1.
     */
    private int endLocationId;
    private int previousLocationId;

    /**
     * Creates the dialog with an empty argument bundle and shows it under a tag built from the
     * class's toString().
     */
    public static void show(FragmentManager fm) {

        // And show the dialog fragment
        DialogFragment newFragment = new GeniusStartingPointDialog();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        newFragment.show(fm, GeniusStartingPointDialog.class.toString());
    }

    public GeniusStartingPointDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            this.endLocationId = args.getInt("end_location_id", -1);
            previousLocationId = args.getInt("previous_location_id", -1);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), true, R.id.currentLocationBtn, false);

        // The accommodation lookup reads the database, so it runs off the main thread. The boolean
        // result is wrapped in a one-element array, which onPostExecute unwraps to toggle the
        // button and the row.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {

                final boolean hasAccommodation;

                // An accommodation counts only when the setting is enabled and the stored current
                // POI is non-null and reports isValid().
                if (AppSettings.getInstance(getContext()).accommodationEnabled) {
                    Poi tempPoi = Poi.loadCurrentPoi(SharePostDao.getInstance(getContext()));
                    hasAccommodation = tempPoi != null && tempPoi.isValid();
                } else {
                    hasAccommodation = false;
                }

                return new Object[]{hasAccommodation};
            }

            @Override
            protected void onPostExecute(Object[] retVal) {
                super.onPostExecute(retVal);
                // The task can finish after the fragment has lost its activity. In that case no
                // view is touched.
                if (isActivityUnavailable())
                    return;

                if (retVal != null && retVal.length == 1) {
                    final View view = getView();
                    if (view != null) {
                        // The array is typed Object[], so the Boolean is read back through its
                        // "true"/"false" text.
                        boolean hasAcco = Boolean.valueOf(retVal[0].toString());
                        view.findViewById(R.id.yourAccoBtn).setEnabled(hasAcco);
                        // onViewCreated hides this row with GONE, so it appears only once this
                        // check finds a valid accommodation.
                        view.findViewById(R.id.yourAccommodationTR).setVisibility(hasAcco ? View.VISIBLE : View.GONE);
                    }
                }
            }

        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.genius_stating_point_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // The tag lookup stops a second GPS fragment from being added when the view is recreated
        // and the child fragment already exists.
        if (fm.findFragmentByTag("gps_container") == null) {
            GreenWaitingGPSFragment tempWaitingGPSFragment = new GreenWaitingGPSFragment();
            fm.beginTransaction().add(R.id.gpsContainer, tempWaitingGPSFragment, "gps_container").commit();
        }

        currentLocationButton = (OnClickWhenDisableButton) view.findViewById(R.id.currentLocationBtn);
        // If no location callback has been handled yet, the provider's last known location is fed
        // through onLocationResult with -1 for both codes. This can set the location and enable
        // the button before any real update arrives.
        if (!isLocationReceived()) {
            onLocationResult(-1, -1, LocationProvider.getInstance().getLastLocation());
        }
        // The button has two listeners: the guard handles the enabled-click path, and this
        // fragment's onClick handles normal clicks.
        currentLocationButton.setOnClickWhenEnabledListener(new StartingPointClickGuard(this));
        currentLocationButton.setOnClickListener(this);

        // This overrides whatever onLocationResult just set. For example, with location permission
        // denied and a cached location present, the button still ends up disabled.
        if (!AppUtils.hasLocationPermission(getContext()) || location == null) {
            currentLocationButton.setEnabled(false);
        }
        else {
            currentLocationButton.setEnabled(true);
        }

        locateOnMapView = view.findViewById(R.id.locateOnMapTR);
        locateOnMapView.setOnClickListener(this);
        yourAccoView = view.findViewById(R.id.yourAccoBtn);
        yourAccoView.setOnClickListener(this);

        yourAccommodationRow = view.findViewById(R.id.yourAccommodationTR);
        yourAccommodationRow.setVisibility(View.GONE);

    }

    /**
     * Set once the first location is processed and never reset. The synchronized accessors guard
     * reads and writes of this flag.
     */
    boolean locationReceived = false;
    private synchronized boolean isLocationReceived() {
        return locationReceived;
    }
    private synchronized void markLocationReceived() {
        locationReceived = true;
    }

    /**
     * Reacts to the cancellation of message dialogs, matched by messageId, and each branch
     * dismisses first. For the outside-the-map-boundaries message it runs BoundaryTask with the
     * end location id. For 1001 it needs an Internet connection and then runs RouteLoadTask with
     * the previous and end ids. For 100 it opens a browser route from the current POI to the
     * destination.
     */
    @Override
    public final void onDialogCancelled(int messageId, String defaultMessage, Object moreData) {
        if (messageId == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {
            dismiss();

            BaseMtripActivity tempActivity = (BaseMtripActivity) getActivity();

            new BoundaryTask(this.endLocationId, tempActivity).execute();

        }
        else if (messageId == 1001) {
            dismiss();
            // When the connection check fails, nothing is loaded.
            if (!((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }

            int previousLocationId = this.previousLocationId;
            int endLocationId = this.endLocationId;
            BaseMtripActivity activity = (BaseMtripActivity) getActivity();

            new RouteLoadTask(previousLocationId, activity, endLocationId).execute();

        }
        // This is a separate if, not an else-if, so it is tested even after one of the branches
        // above has run.
        if (messageId == 100) {
            dismiss();

            try {

                // Both lookups run on the calling thread. Any exception is logged and no browser
                // is opened. The route opens only when the destination is found, and currentPoi is
                // passed on even when it is null.
                Poi dest = Poi.findWithDetails(this.endLocationId, SharePostDao.getInstance(getContext()));

                Poi currentPoi = Poi.loadCurrentPoi(SharePostDao.getInstance(getContext()));

                if (dest != null) {
                    BaseMtripActivity tempActivity = (BaseMtripActivity)getActivity();
                    AppNavigator.openUrlInBrowser(MapDao.buildRouteUrl(currentPoi, dest, getContext()), tempActivity);
                }

            } catch (Exception e) {
                AppUtils.logError(e, false);
            }

        }

    }

    /**
     * Only cancellation triggers work. Confirmation and dismissal callbacks do nothing.
     */
    @Override
    public final void onDialogConfirmed(int messageId, String defaultMessage, Object moreData) {

    }

    @Override
    public final void onDialogDismissed(int messageId) {
    }

    /**
     * The view references are cleared here, and the accommodation task checks each of them for
     * null before touching it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.currentLocationButton = null;
        this.location = null;
        yourAccoView = null;
        yourAccommodationRow = null;
        locateOnMapView = null;
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    /**
     * Ignores results while the activity is unavailable or when LocationUtils.isSameLocation
     * reports no change. Otherwise it stores the location, marks it received, enables the button
     * only for a non-null location, and picks the text colour. resultCode and maximumAge are not
     * used.
     */
    @Override
    public final void onLocationResult(int resultCode, int maximumAge, Location result) {

        if (isActivityUnavailable()) {
            return;
        } else if (LocationUtils.isSameLocation(this.location, result)) {
            return;
        } else {
            this.location = result;

            markLocationReceived();

            this.currentLocationButton.setEnabled(this.location != null);
            // The text is dark grey when the non-interactive checkArrival (last argument false)
            // passes, and light grey otherwise.
            this.currentLocationButton.setTextColor(((BaseMtripActivity) getActivity()).checkArrival(this.location, SharePostDao.getInstance(getContext()), false) ? ContextCompat.getColor(getContext(), R.color.darkGreyColor) : ContextCompat.getColor(getContext(), R.color.lightGreyColor));
        }

    }

    /**
     * Dispatches on the clicked view's id. The whole body is inside a try, so any failure is
     * logged rather than thrown to the click handler.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.currentLocationBtn: {

                    // Falls back to the provider's last location when no update has been received.
                    if (this.location == null) {
                        this.location = LocationProvider.getInstance().getLastLocation();
                    }

                    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    // Two checks run in order. If the one-argument checkArrival returns true, the
                    // click stops here; StartingPointClickGuard uses the same check. The
                    // three-argument form, with true, must then pass before the location is
                    // reported.
                    if (activity.checkArrival(this.location)) {
                        return;
                    }

                    if (!activity.checkArrival(this.location, SharePostDao.getInstance(getContext()), true)) {
                        return;
                    } else {
                        // The parent fragment takes priority over the activity when both implement
                        // the listener.
                        if (getParentFragment() instanceof StartingPointListener) {
                            ((StartingPointListener) getParentFragment()).onStartingPointChosen(this.location);
                        } else if (getActivity() instanceof StartingPointListener) {
                            ((StartingPointListener) getActivity()).onStartingPointChosen(this.location);
                        }

                        dismiss();

                    }

                    break;
                }

                // Locate on map needs no location. It notifies the listener and dismisses.
                case R.id.locateOnMapTR:
                    if (getParentFragment() instanceof StartingPointListener) {
                        ((StartingPointListener) getParentFragment()).onLocateOnMap();
                    } else if (getActivity() instanceof StartingPointListener) {
                        ((StartingPointListener) getActivity()).onLocateOnMap();
                    }

                    dismiss();
                    break;

                case R.id.yourAccoBtn: {

                    // Loads the current POI's location in the background. A missing POI raises an
                    // exception that is caught, so the result is null. The listener's
                    // onYourAccommodation takes no argument, so the loaded location is not passed
                    // on.
                    new AsyncTask<Void, Void, Location>() {

                        @Override
                        protected Location doInBackground(Void... params) {
                            try {
                                return Poi.loadCurrentPoi(SharePostDao.getInstance(getContext())).toLocation();
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // disable all clickable views
                            if (locateOnMapView != null) {
                                locateOnMapView.setEnabled(false);
                            }
                            if (yourAccommodationRow != null) {
                                yourAccommodationRow.setEnabled(false);
                            }
                            if (yourAccoView != null) {
                                yourAccoView.setEnabled(false);
                            }
                        }

                        @Override
                        protected void onPostExecute(Location retVal) {
                            super.onPostExecute(retVal);
                            // Exceptions thrown by the listener are logged, and the finally block
                            // makes sure the dialog is dismissed either way.
                            try {
                                if (getParentFragment() instanceof StartingPointListener) {
                                    ((StartingPointListener) getParentFragment()).onYourAccommodation();
                                } else if (getActivity() instanceof StartingPointListener) {
                                    ((StartingPointListener) getActivity()).onYourAccommodation();
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            } finally {
                                if (locateOnMapView != null) {
                                    locateOnMapView.setEnabled(false);
                                }
                                if (yourAccommodationRow != null) {
                                    yourAccommodationRow.setEnabled(false);
                                }
                                if (yourAccoView != null) {
                                    yourAccoView.setEnabled(false);
                                }
                                dismiss();
                            }
                        }

                    }.execute();

                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

}
