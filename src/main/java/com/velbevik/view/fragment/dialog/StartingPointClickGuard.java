/*
 * The listener set on the starting-point dialog's current-location button through
 * setOnClickWhenEnabledListener. It disables the button, runs the activity's one-argument
 * checkArrival on the dialog's location, and returns true if that check passes. If the check
 * fails, it re-enables the button and returns false.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;

final class StartingPointClickGuard implements OnClickWhenDisableButton.OnClickWhenEnabledListener {

    private final GeniusStartingPointDialog dialog;

    public StartingPointClickGuard(GeniusStartingPointDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onDisabledClick() {

        this.dialog.currentLocationButton.setEnabled(false);

        if (((BaseMtripActivity) this.dialog.getActivity()).checkArrival(this.dialog.location)) {
            return true;
        } else {
            this.dialog.currentLocationButton.setEnabled(true);
            return false;
        }

    }

}
