package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Row of the "same as pick-up" switch: flips the switch.
 */
final class SameAsPickUpClickListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    SameAsPickUpClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.toggleSameAsPickUp();
    }
}
