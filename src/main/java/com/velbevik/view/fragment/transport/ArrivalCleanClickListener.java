package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Clean button of the arrival address: drops the address and its place data.
 */
final class ArrivalCleanClickListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    ArrivalCleanClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.clearArrivalAddress();
    }
}
