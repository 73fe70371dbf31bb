package com.velbevik.dao.services;

import com.velbevik.dao.model.ApiResult;

/**
 * Progress and cancellation callback for sync operations.
 */
public interface ResultCallback2 {
    /**
     * result may be null; ProgressSync always forwards null.
     */
    void onResult(double[] percent, String name, ApiResult result);

    boolean isCancelled();
}
