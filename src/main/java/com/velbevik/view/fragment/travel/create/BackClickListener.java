package com.velbevik.view.fragment.travel.create;

import android.view.View;

/**
 * Back button of the {@link AddTravelDialog}: closes it without saving.
 */
final class BackClickListener implements View.OnClickListener {

    private final AddTravelDialog dialog;

    BackClickListener(AddTravelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
