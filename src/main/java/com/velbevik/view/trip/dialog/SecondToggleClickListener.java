package com.velbevik.view.trip.dialog;

import com.velbevik.view.component.ToggleSwitchPair;

/**
 * Second toggle: starts the reorder from the current location, once known.
 */
final class SecondToggleClickListener implements ToggleSwitchPair.OnToggleClickListener {

    private final SwitchOrderDialog dialog;

    SecondToggleClickListener(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onToggleClick() {
        return SwitchOrderDialog.onSecondToggleClicked(dialog);
    }
}
