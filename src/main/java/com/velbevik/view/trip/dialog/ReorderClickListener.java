package com.velbevik.view.trip.dialog;

import android.view.View;

/**
 * Reorder button: starts the reorder from the chosen starting point.
 */
final class ReorderClickListener implements View.OnClickListener {

    private final SwitchOrderDialog dialog;

    ReorderClickListener(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        SwitchOrderDialog.onReorderClicked(dialog);
    }
}
