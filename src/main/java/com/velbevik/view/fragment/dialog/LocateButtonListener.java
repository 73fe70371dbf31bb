/*
 * Handles the route dialog's current-location button, reading and changing that dialog's
 * package-visible button, location and GPS fragment fields. The result of the permission request
 * picks a path: a settings prompt, asking the GPS fragment for a location, or an arrival check
 * with the known location. It returns false only when a location is known and the arrival check
 * fails; every other path returns true.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.WaitingGPSFragment;

/**
 * Checks the location permission and the current location when the current location button is clicked.
 */
public final class LocateButtonListener implements OnClickWhenDisableButton.OnClickWhenEnabledListener {
    private final RouteDialogFragment dialog;

    public LocateButtonListener(RouteDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onDisabledClick() {
        // The button is disabled on entry, and only the path that returns false enables it again.
        dialog.currentLocationButton.setEnabled(false);

        // Location permission.
        boolean pauseResume = true;
        int result = ((BaseMtripActivity)dialog.getActivity()).requestLocationPermission(pauseResume, 51);

        // A result of 1140 skips every branch and returns true with the button still disabled,
        // while 1149 leads to the settings prompt below.
        if (result != 1140) {
            if (result != 1149) {
                // With no location yet, the GPS fragment is asked for one tagged with the button's
                // id, which is the same code onLocationResult checks before it calls
                // handleLocation.
                if (dialog.currentLocation == null) {

                    // Waiting for a location.
                    WaitingGPSFragment gpsFragment = dialog.gpsFragment;
                    if (gpsFragment != null) {
                        gpsFragment.requestLocation(false, R.id.currentLocationBtn);
                    }
                    return true;
                }

                if (((BaseMtripActivity)dialog.getActivity()).checkArrival(dialog.currentLocation)) {
                    return true;
                }

                // A known location whose arrival check fails re-enables the button and reports the
                // click as not handled.
                dialog.currentLocationButton.setEnabled(true);
                return false;
            }

            // Ask the user to change the permission himself.
            AppNavigator.showProgressDialog(dialog.getActivity().getSupportFragmentManager(),
                    dialog.getString(R.string.Cancel),
                    dialog.getString(R.string.Settings),
                    dialog.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, dialog.getString(R.string.app_icone_name)),
                    1445,
                    null);
        }

        return true;
    }
}
