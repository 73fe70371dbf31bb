package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.tools.AppUtils;

/**
 * A failed last-location request of the service is only logged; queued requests wait for a live
 * fix.
 */
final class LastLocationFailureListener implements OnFailureListener {
    private final LocationService service;

    public LastLocationFailureListener(LocationService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(Exception exception) {
        AppUtils.logError(exception, false);
    }
}
