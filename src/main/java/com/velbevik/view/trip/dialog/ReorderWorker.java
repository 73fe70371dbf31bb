package com.velbevik.view.trip.dialog;

/**
 * Reorders the itinerary off the main thread.
 */
final class ReorderWorker implements Runnable {

    private final SwitchOrderDialog dialog;

    ReorderWorker(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SwitchOrderDialog.reorderTrip(dialog);
    }
}
