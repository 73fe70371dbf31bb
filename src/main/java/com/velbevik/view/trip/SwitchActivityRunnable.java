/*
 * Lets the static dismissProgress call be queued as a task. Whoever runs it passes in the activity
 * captured at construction.
 */
package com.velbevik.view.trip;

/**
 * Runnable that calls TripActivitySwitchActivity.dismissProgress for the held activity.
 */
final class SwitchActivityRunnable implements Runnable {

    private final TripActivitySwitchActivity activity;

    public SwitchActivityRunnable(TripActivitySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TripActivitySwitchActivity.dismissProgress(activity);
    }
}
