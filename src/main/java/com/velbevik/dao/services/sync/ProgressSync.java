/*
 * Enqueues one task on the sync service, runs the service's queue with drainTasks, and then turns
 * the returned exit code into a status broadcast with request code 15. No broadcast is sent if the
 * service has stopped running by the time drainTasks returns. The task sets its succeeded flag
 * before any other call in run.
 */
package com.velbevik.dao.services.sync;

import android.content.Intent;

import com.velbevik.api.TripSync;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncProgressCallback;

/**
 * Queues a sync task on the service and broadcasts its outcome.
 */
public final class ProgressSync {

    /**
     * A single static instance is passed to drainTasks and to every broadcastStatus call, so all
     * calls share the same intent object.
     */
    private static final Intent syncIntent = new Intent("ba8.com.mtrip.guides");

    public static void startProgressSync(final String szTitle, final AutoSyncManadgerIntentService service) {
        service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public void run() {
                // Set as the first step of run, so succeeded is already true before any later call
                // in run executes.
                succeeded = true;
                service.getApplicationContext();
                new SyncProgressCallback() {
                    @Override
                    public boolean isRunning() {
                        return service.isRunning();
                    }

                    @Override
                    public void onResult(double[] percentage, String msg, ApiResult result) {
                        service.onResult(percentage, msg, null);
                    }
                };
                TripSync.isSupported();
            }
        });

        // Only while still running: -1 sends 122, other non-zero codes send 121, and 0 sends 125.
        int exitCode = service.drainTasks(syncIntent, true);
        if (service.isRunning()) {
            if (exitCode == -1)
                service.broadcastStatus(syncIntent, 122, 15);
            else {
                if (exitCode != 0) service.broadcastStatus(syncIntent, 121, 15);
                else service.broadcastStatus(syncIntent, 125, 15);
            }
        }
    }

}
