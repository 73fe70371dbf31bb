package com.velbevik.dao.services;

import com.velbevik.dao.model.ApiResult;

/**
 * Progress and cancellation callback for sync operations.
 */
public interface SyncProgressCallback {
    /**
     * result may be null; ProgressSync always forwards null.
     */
    void onResult(double[] percent, String name, ApiResult result);

    boolean isRunning();

    /**
     * Same as isRunning; loops stop once it turns false.
     */
    default boolean isActive() {
        return isRunning();
    }

    /**
     * Forwards to onResult.
     */
    default void publishProgress(double[] percent, String name, ApiResult result) {
        onResult(percent, name, result);
    }
}
