package com.velbevik.poi;

import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.image.Completable;

/**
 * A queued download step: it runs, reports its progress, and keeps going while isRunning holds.
 */
public abstract class ProgressReporter implements SyncProgressCallback, Completable, Runnable {

    /**
     * progress is {total, done} of the step; title and product may be null.
     */
    public abstract void reportProgress(double[] progress, String title, ApiResult product);

    @Override
    public void onResult(double[] progress, String title, ApiResult product) {
        reportProgress(progress, title, product);
    }

    /**
     * Same as isRunning.
     */
    @Override
    public boolean isComplete() {
        return isRunning();
    }
}
