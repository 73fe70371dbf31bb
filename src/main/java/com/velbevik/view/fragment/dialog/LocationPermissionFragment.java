/*
 * Checks and requests the location, contacts and storage permissions and relays location-service
 * broadcasts to subclasses. While the fragment is resumed, and only when the subclass says
 * location is needed, a local receiver listens for broadcasts: play-services errors are resolved
 * or shown in a message dialog, and anything else goes to onLocationResult. Permission answers
 * arrive in onRequestPermissionsResult, which either continues a camera, image or document action
 * or shows a dialog offering the app settings. startLocationService and getLocationHost let
 * subclasses start the service and find a listener on the parent fragment or activity.
 */
package com.velbevik.view.fragment.dialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public abstract class LocationPermissionFragment extends SafeDialogFragment {

    /**
     * Only broadcasts carrying this action reach the receiver below.
     */
    private IntentFilter intentFilter = new IntentFilter("ba4.com.mtrip.guides");

    /**
     * Delivered on the main thread by LocalBroadcastManager; every exception, including a failed
     * resolution start or a host that is not a BaseMtripActivity, is logged and swallowed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            try {
                // Broadcasts arriving while the activity is gone or finishing are ignored.
                if (isActivityUnavailable()) {
                    return;
                }

                if (intent == null) {
                    // A null intent is reported with mode and request code -1 and no location.
                    onLocationResult(-1, -1, null);
                } else {
                    final Parcelable intentInfoExtra = intent.getParcelableExtra("BRODCAST_INFO_INTENT");

                    if (intentInfoExtra instanceof ConnectionResult) {
                        final ConnectionResult cRes = (ConnectionResult) intentInfoExtra;
                        if (cRes.hasResolution()) {
                            // Starts the play-services resolution with request code 55 through the
                            // activity, so the outcome returns to the activity rather than to this
                            // fragment.
                            cRes.startResolutionForResult(getActivity(), 55);
                        } else if (!StringUtils.isEmpty(cRes.getErrorMessage())) {
                            // With no resolution, the error message is shown, or the object's text
                            // when the message is empty.
                            AppNavigator.showOkMessageDialog((BaseMtripActivity) LocationPermissionFragment.this.getActivity(), cRes.getErrorMessage());
                        } else {
                            AppNavigator.showOkMessageDialog((BaseMtripActivity) LocationPermissionFragment.this.getActivity(), intentInfoExtra.toString());
                        }
                    } else if (intentInfoExtra instanceof Status) {
                        // A Status follows the same order: resolve, else show the status message,
                        // else its text.
                        final Status sRes = (Status) intentInfoExtra;
                        if (sRes.hasResolution()) {
                            ((Status) intentInfoExtra).startResolutionForResult(getActivity(), 55);
                        } else if (!StringUtils.isEmpty(sRes.getStatusMessage())) {
                            AppNavigator.showOkMessageDialog((BaseMtripActivity) LocationPermissionFragment.this.getActivity(), sRes.getStatusMessage());
                        } else {
                            AppNavigator.showOkMessageDialog((BaseMtripActivity) LocationPermissionFragment.this.getActivity(), intentInfoExtra.toString());
                        }
                    } else {
                        // Missing int extras default to -1, and the location is passed only when
                        // the extra really is a Location, otherwise null.
                        onLocationResult(intent.getIntExtra("fbMode", -1),
                            intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1),
                            intent.hasExtra("BRODCAST_INFO_INTENT") && intentInfoExtra instanceof Location
                                ? (Location) intent.getParcelableExtra("BRODCAST_INFO_INTENT")
                                : null);
                    }

                }
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
        }
    };

    public final boolean isActivityUnavailable() {
        // Used to skip broadcast handling and other work once the host is gone or closing.
        return getActivity() == null || getActivity().isFinishing();
    }

    // Returns 1140 when the permission was requested, 1147 when it is already granted
    public final int requestLocationPermission(int updateMode) {
        // Below Android 6.0 permissions are granted at install time, so no check is made and 1147
        // is returned. The caller's updateMode doubles as the request code, so
        // onRequestPermissionsResult reacts only when it is 51 or 5151.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, updateMode);
            return 1140;
        } else {
            return 1147;
        }

    }

    // Returns 1140 when requested, 1148 when missing and not requested, 1147 when already granted
    public final int requestContactsPermission(boolean requestIfNotGranted) {
        // Contacts requests always use request code 32, which has no case in
        // onRequestPermissionsResult below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(),
            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNotGranted) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 32);
                return 1140;
            } else {
                return 1148;
            }
        } else {
            return 1147;
        }
    }

    public final int requestStoragePermission(int requestCode) {
        // Returns 1140 when the permission was requested, and 1147 when it is already granted or
        // the device is below Android 6.0; codes 81 and 812 are the ones handled below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return 1140;

        } else {
            return 1147;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Any denial for code 51 leads to the settings dialog.
            case 51: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                            getString(R.string.app_icone_name)), 1445);
                }
                break;
            }
            case 5151: {
                // For 5151 the dialog appears only while Android would still show a rationale, so
                // a denial that also turned off further prompts shows nothing.
                if ((grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                            getString(R.string.app_icone_name)), 1445);
                }
                break;
            }
            case 12: {
                // On grant the camera action continues at once; otherwise a camera settings dialog
                // is shown.
                if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppNavigator.takePhotoWithPermission(this);
                } else {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
                            getString(R.string.app_icone_name)), 1446);
                }
                break;
            }
            case 81: {
                // Code 81 picks an image once storage is granted; 812 below picks a document, and
                // both share the storage settings dialog on denial.
                if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppNavigator.pickImageContent(this);
                } else {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                            getString(R.string.app_icone_name)), 1447);
                }
                break;
            }
            case 812: {
                if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppNavigator.pickDocument(this);
                } else {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                            getString(R.string.app_icone_name)), 1447);
                }
                break;
            }
            default: {
                // Other request codes, such as 32 for contacts, are ignored here.
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // isLocationRequired is checked in both onPause and onResume, so it must return the same
        // value across them for registering and unregistering to pair up.
        if (isLocationRequired()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared after onPause has already unregistered the receiver.
        intentFilter = null;
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isLocationRequired()) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
        }
    }

    public final boolean isConnected() {
        return AppUtils.isNetworkConnected(getContext());
    }

    public final LocationHost.LocationListener getLocationHost() {
        // Prefers the parent fragment over the activity and returns null when neither implements
        // the listener.
        if (getParentFragment() instanceof LocationHost.LocationListener) {
            return (LocationHost.LocationListener) getParentFragment();
        } else if (getActivity() instanceof LocationHost.LocationListener) {
            return (LocationHost.LocationListener) getActivity();
        }
        return null;
    }

    public final void startLocationService(int updateMode, boolean failSilently) {
        // Does nothing when the subclass does not need location; the host activity must be a
        // BaseMtripActivity for the cast below.
        if (isLocationRequired()) {
            LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), failSilently, updateMode, false);
        }
    }

    public abstract void onLocationResult(int fbMode, int requestCode,
                                          Location location);

    public abstract boolean isLocationRequired();

}
