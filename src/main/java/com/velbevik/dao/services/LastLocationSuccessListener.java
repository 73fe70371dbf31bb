package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * Hands the last location fetched for an activity to LocationService.onActivityLastLocation. The
 * waiting message posted before the fetch is removed.
 */
final class LastLocationSuccessListener implements OnSuccessListener<Location> {
    private final BaseMtripActivity activity;
    private final int requestCode;
    private final OnSuccessListener<Location> onComplete;

    public LastLocationSuccessListener(BaseMtripActivity activity, int requestCode, OnSuccessListener<Location> onComplete) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.onComplete = onComplete;
    }

    @Override
    public final void onSuccess(Location location) {
        LocationService.onActivityLastLocation(activity, requestCode, true, onComplete, location);
    }
}
