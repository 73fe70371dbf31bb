/*
 * Bridges the location-settings check to LocationService. When the Play services task succeeds,
 * the activity, dialog flag and request code captured at construction are passed on unchanged, and
 * the response itself is never read.
 */
package com.velbevik.dao.services;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * Location settings are satisfied: the service is started for the activity.
 */
final class SettingsSuccessListener implements OnSuccessListener<LocationSettingsResponse> {
    private final BaseMtripActivity activity;
    private final boolean showDialog;
    private final int requestCode;

    public SettingsSuccessListener(BaseMtripActivity activity, boolean showDialog, int requestCode) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(LocationSettingsResponse response) {
        LocationService.startServiceIfActive(activity, showDialog, requestCode);
    }
}
