package com.velbevik.view.trip.dialog;

/**
 * Runs on the UI thread once the itinerary is reordered: reports it and closes the dialog.
 */
final class ReorderFinishedRunnable implements Runnable {

    private final SwitchOrderDialog dialog;

    ReorderFinishedRunnable(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SwitchOrderDialog.finishReorder(dialog);
    }
}
