/*
 * Holds an activity and an index fixed at construction. Each time it runs, it calls
 * reloadWithLoader on that activity with that same index.
 */
package com.velbevik.view.travel;

final class GuideVoyageDelayedRunnable implements Runnable {
    private final GuideVoyageActivity activity;
    private final int index;
    public GuideVoyageDelayedRunnable(GuideVoyageActivity activity, int index) {
        super();

        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        this.activity.reloadWithLoader(this.index);
    }
}
