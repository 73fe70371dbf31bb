/*
 * Each toggle click is handed to the static onFirstToggleClicked of SwitchOrderDialog with the
 * held dialog, and its boolean answer goes back to the toggle pair unchanged.
 */
package com.velbevik.view.trip.dialog;

import com.velbevik.view.component.ToggleSwitchPair;

/**
 * First toggle: starts the reorder from the accommodation.
 */
final class FirstToggleClickListener implements ToggleSwitchPair.OnToggleClickListener {

    private final SwitchOrderDialog dialog;

    FirstToggleClickListener(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onToggleClick() {
        return SwitchOrderDialog.onFirstToggleClicked(dialog);
    }
}
