package com.velbevik.view.fragment.travel.invitation;

import android.view.View;

/**
 * Edit button of the flight alerts dialog: switches between edit and normal mode.
 */
final class EditButtonListener implements View.OnClickListener {

    private final FlightInvitationDialog dialog;

    EditButtonListener(FlightInvitationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        FlightInvitationDialog.toggleEditMode(dialog);
    }
}
