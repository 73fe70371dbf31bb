package com.velbevik.dao.services;

/**
 * Callback of a screen that starts an import: progress through onResult, and the import keeps
 * going while isActive holds.
 */
public interface ServiceCallback extends SyncProgressCallback, CancelCheck, Runnable {

    @Override
    boolean isActive();

    @Override
    default boolean isRunning() {
        return isActive();
    }
}
