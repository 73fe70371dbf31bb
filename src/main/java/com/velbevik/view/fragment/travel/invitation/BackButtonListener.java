package com.velbevik.view.fragment.travel.invitation;

import android.view.View;

/**
 * Back button of the flight alerts dialog: closes it.
 */
final class BackButtonListener implements View.OnClickListener {

    private final FlightInvitationDialog dialog;

    BackButtonListener(FlightInvitationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
