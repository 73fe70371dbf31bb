package com.velbevik.view.trip.dialog;

/**
 * Runs on the UI thread when no location came for the reorder: closes the wait dialog.
 */
final class NoLocationRunnable implements Runnable {

    private final SwitchOrderDialog dialog;

    NoLocationRunnable(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SwitchOrderDialog.dismissLoading(dialog);
    }
}
