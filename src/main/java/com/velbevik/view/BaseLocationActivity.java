/*
 * Forwards location-service broadcasts to the subclass while the activity is in the foreground.
 * The receiver is registered with LocalBroadcastManager in onResume and unregistered in onPause. A
 * normal broadcast goes to onLocationResult. An error carrying a ConnectionResult or Status first
 * runs onLocationReceived, then is either resolved or shown in a dialog.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.dao.services.LocationService;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Base activity which receives the broadcasts of the location service
 *
 */
public abstract class BaseLocationActivity extends BaseMtripActivity {
    /**
     * Only broadcasts with this action reach the receiver.
     */
    private IntentFilter locationFilter = new IntentFilter("ba4.com.mtrip.guides");

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isFinishing()) return;

                if (null != intent) {
                    Parcelable fbObject = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                    // A broadcast counts as an error when fbMode equals this constant or the
                    // parcelable is a ConnectionResult or Status. Otherwise, a parcelable that is
                    // not a Location is passed on as a null location.
                    boolean handleError = 233542343 == intent.getIntExtra("fbMode", -1)
                            || fbObject instanceof ConnectionResult
                            || fbObject instanceof Status;
                    if (!handleError) {
                        onLocationResult(intent.getIntExtra("fbMode", -1), intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1), fbObject instanceof Location ? (Location) fbObject : null);
                    } else {
                        // The hook is a no-op in this class and runs only for error broadcasts,
                        // even when there is no parcelable.
                        onLocationReceived();
                        if (null == fbObject) return;
                        if (fbObject instanceof ConnectionResult) {
                            ConnectionResult connectionResult = (ConnectionResult) fbObject;
                            // Resolvable errors start resolution with request code 55, so the
                            // answer comes back through onActivityResult. Otherwise the error
                            // message is shown in an OK dialog, or the object's toString when the
                            // message is blank.
                            if (connectionResult.hasResolution()) {
                                connectionResult.startResolutionForResult(BaseLocationActivity.this, 55);
                                return;
                            }
                            if (!StringUtils.isBlank(connectionResult.getErrorMessage())) {
                                AppNavigator.showOkMessageDialog(BaseLocationActivity.this, connectionResult.getErrorMessage());
                                return;
                            }
                            AppNavigator.showOkMessageDialog(BaseLocationActivity.this, fbObject.toString());

                        } else if (fbObject instanceof Status) {
                            if (((Status) fbObject).hasResolution()) {
                                ((Status) fbObject).startResolutionForResult(BaseLocationActivity.this, 55);
                                return;
                            }

                            if (!StringUtils.isBlank(((Status) fbObject).getStatusMessage())) {
                                AppNavigator.showOkMessageDialog(BaseLocationActivity.this, ((Status) fbObject).getStatusMessage());
                                return;
                            }

                            AppNavigator.showOkMessageDialog(BaseLocationActivity.this, fbObject.toString());
                        }
                    }
                } else {
                    // A null intent still reaches the subclass, with -1 as the mode, -1 as the
                    // request code and a null location.
                    onLocationResult(-1, -1, null);
                }

            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    };

    public void onLocationReceived() {

    }

    /**
     * An abstract callback must implemented by all activities that extend this base class.
     * Receives the mode, the request code and the location sent by the location service
     */
    public abstract void onLocationResult(int fbMode, int requestCode, Location location);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause has already unregistered the receiver by this point in the lifecycle, so
        // dropping the references does not leave a registered receiver.
        locationReceiver = null;
        locationFilter = null;
    }

    @Override
    public final void startLocationService(int requestCode, boolean checkPS) {
        LocationService.ensureLocationEnabled(this, checkPS, requestCode, false);
    }

    /**
     * Register the BroadcastReceiver
     */
    @Override
    public void onResume() {
        super.onResume();
        // Uses the application context, matching the LocalBroadcastManager instance that onPause
        // unregisters from.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, locationFilter);
    }

    /**
     * Unregister the receiver
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
    }
}
