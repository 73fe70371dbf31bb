/*
 * Receives location broadcasts with the action "ba4.com.mtrip.guides" through
 * LocalBroadcastManager and hands each one to the subclass via onLocationReceived. The receiver is
 * registered in onResume and unregistered in onPause, so it only runs while the fragment is
 * resumed. A broadcast carrying a Google Play services ConnectionResult or Status is an error.
 * GreenWaitingGPSFragment and MapViewFragment start the error's resolution or show its message,
 * then report mode -1. Other subclasses drop the error. startLocationService asks LocationService
 * to make location available for the host activity.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * This fragment listens to the location broadcasts and resolves the google services errors they carry.
 *
 * <ul>
 * <li>{@link #onLocationReceived(int, int, Location)} : callback method that is called when user's location is retrieved or on error</li>
 * </ul>
 */
public abstract class BaseLocationFragment extends BaseMtripFragment {


    /**
     * Matches only the action string of the location broadcasts; it is registered together with
     * locationReceiver in onResume.
     */
    private IntentFilter locationFilter = new IntentFilter("ba4.com.mtrip.guides");
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception inside the handler, including a failed cast of the activity to
            // BaseMtripActivity, is logged and swallowed so it never reaches the broadcast
            // manager.
            try {

                if (intent != null) {

                    int fbMode = -1;

                    StringBuilder history = new StringBuilder();
                    history.append("BaseLocationFragment: starting dealing with BroadcastReceiver in BaseLocationFragment ");
                    history.append(intent.getIntExtra("fbMode", -1));

                    // Stops without calling onLocationReceived when the activity is null or
                    // finishing, since the error branches need the activity to start resolutions
                    // or show dialogs.
                    if (isActivityGone()) return;

                    Location result = null;
                    int requestCode = -1;

                    Parcelable param = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                    // A broadcast counts as an error either by its fbMode marker value or by the
                    // type of its BRODCAST_INFO_INTENT extra, so fbMode 5 with a Status extra is
                    // still an error.
                    boolean isException = intent.getIntExtra("fbMode", -1) == 233542343 || param instanceof ConnectionResult || param instanceof Status;


                    // Only these two subclasses resolve errors; for any other subclass an error
                    // broadcast reaches the else branch and is dropped there without a callback.
                    if (isException && (BaseLocationFragment.this instanceof GreenWaitingGPSFragment || BaseLocationFragment.this instanceof MapViewFragment)) {

                        // An error flagged only by the fbMode marker, with no extra to resolve, is
                        // dropped and the subclass is not called.
                        if (param == null) return;

                        else
                        if (param instanceof ConnectionResult)
                        {
                            ConnectionResult r = (ConnectionResult)param;

                            // When Play services offers a resolution it is started with request
                            // code 55 on the host activity, so its outcome comes back through the
                            // activity, not through this receiver.
                            if (r.hasResolution() ) // the user can resolve the error
                                r.startResolutionForResult(getActivity(), 55);
                            else // otherwise show the error
                                if (! StringUtils.isEmpty(r.getErrorMessage()))
                                    AppNavigator.showOkMessageDialog((BaseMtripActivity)getActivity(), r.getErrorMessage());
                                else
                                AppNavigator.showOkMessageDialog((BaseMtripActivity)getActivity(), param.toString());

                        } else if (param instanceof Status)
                        {
                            Status r = (Status)param;

                            if (r.hasResolution()) // the user can resolve the error
                                ((Status)param).startResolutionForResult(getActivity(), 55);
                            else // otherwise show the error
                                if (! StringUtils.isEmpty(r.getStatusMessage()))
                                    AppNavigator.showOkMessageDialog((BaseMtripActivity)getActivity(), r.getStatusMessage());
                            else
                                    AppNavigator.showOkMessageDialog((BaseMtripActivity)getActivity(), param.toString());
                        }

                        // After handling an error the subclass is still called, with mode -1,
                        // request code -1 and a null location, so it can stop waiting for a fix.
                        fbMode = -1;

                    } else {

                        if (isException) return;

                        // A non-Location extra leaves result null, so the subclass gets the mode
                        // and request code without a position.
                        if (param instanceof Location)
                            result = (Location)param;

                        fbMode = intent.getIntExtra("fbMode", -1);
                        requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);

                    }

                    onLocationReceived(fbMode, requestCode, result);

                } else
                    onLocationReceived(-1, -1, null);


            } catch (Exception e) { AppUtils.logError(e, false); }

        }

    };



    @Override
    public void onResume() {
        super.onResume();

        // Registering here and removing in onPause keeps each registration paired with one
        // unregistration across resume and pause cycles.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, locationFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationFilter = null;
        // Both are dropped after onPause has already unregistered the receiver.
        locationReceiver = null;
    }

    /**
     * => Called when user's location is available, or on error
     *
     * @param requestCode the mode received with the location, -1 on error
     * @param analysisCode the request code of the location service, -1 if none
     * @param lastLocation the user's location retrieved or null
     */
    public abstract void onLocationReceived(int requestCode, int analysisCode, Location lastLocation);

    public final void startLocationService(boolean update ) {

        BaseMtripActivity activity = (BaseMtripActivity)getActivity();
        // Delegates to LocationService.ensureLocationEnabled with the host activity, the update
        // flag, the fixed value 3992 and false; the host must be a BaseMtripActivity or the cast
        // throws.
        LocationService.ensureLocationEnabled(activity, update, 3992, false);

  }

}
