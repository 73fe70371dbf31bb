package com.velbevik.dao.services;

/**
 * Sends the transfer-done event (fbMode 8) of the service given at construction each time it
 * runs.
 */
final class AutoSyncSuccessRunnable implements Runnable {

    private final AutoSyncManadgerIntentService service;

    public AutoSyncSuccessRunnable(AutoSyncManadgerIntentService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        AutoSyncManadgerIntentService.sendTransferDone(service);
    }
}
