package com.velbevik;

import com.velbevik.view.BaseProgressActivity;

/**
 * Runs on the UI thread when the expansion download reports that the app is not licensed: the
 * download stops and the download error is shown, whose buttons close the screen.
 */
public final class ActivityRunnable implements Runnable {
    private final BaseProgressActivity activity;

    public ActivityRunnable(BaseProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.showDownloadError(null);
        }
    }
}
