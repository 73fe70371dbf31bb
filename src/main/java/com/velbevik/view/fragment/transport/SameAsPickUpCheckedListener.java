package com.velbevik.view.fragment.transport;

import android.view.View;
import android.widget.CompoundButton;

/**
 * "Same as pick-up" switch: hides the drop-off address while it is on.
 */
final class SameAsPickUpCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final View arrivalContainer;

    SameAsPickUpCheckedListener(View arrivalContainer) {
        this.arrivalContainer = arrivalContainer;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TransportFormFragment.setArrivalContainerHidden(arrivalContainer, isChecked);
    }
}
