package com.velbevik.view.fragment.travel.create;

import android.view.View;

/**
 * Clean button of the travel name field: empties the name.
 */
final class ClearNameClickListener implements View.OnClickListener {

    private final TravelCreateFragment fragment;

    ClearNameClickListener(TravelCreateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.nameField.setValue("");
    }
}
