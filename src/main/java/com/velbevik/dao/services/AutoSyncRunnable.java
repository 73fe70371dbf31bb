package com.velbevik.dao.services;

/**
 * Calls processQueue on the service given at construction each time it runs.
 */
final class AutoSyncRunnable implements Runnable {

    public AutoSyncRunnable(AutoSyncManadgerIntentService queueRunner) {
        mQueueRunner = queueRunner;
    }

    /**
     * Service whose queue is processed when this runs
     */
    private final AutoSyncManadgerIntentService mQueueRunner;

    @Override
    public final void run() {
        mQueueRunner.processQueue();
    }
}
