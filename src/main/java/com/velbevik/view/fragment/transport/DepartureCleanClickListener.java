package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Clean button of the departure address: drops the address, its UTC offset and its coordinates.
 */
final class DepartureCleanClickListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    DepartureCleanClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.addressField.setValue("");
        fragment.clearDepartureAddress();
    }
}
