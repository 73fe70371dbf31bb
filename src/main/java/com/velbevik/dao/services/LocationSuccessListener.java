package com.velbevik.dao.services;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.Diagnostics;

/**
 * Passes the fetched location, with the request code and intent, to
 * LocationService.handleLastLocation. The result is cast unchecked, so a null result arrives as null.
 */
final class LocationSuccessListener implements OnSuccessListener {
    private final Diagnostics diagnostics;
    private final LocationService service;
    private final int requestCode;
    private final Intent intent;


    public LocationSuccessListener(LocationService service, Diagnostics diagnostics, int requestCode, Intent intent) {
        this.service = service;
        this.diagnostics = diagnostics;
        this.requestCode = requestCode;
        this.intent = intent;
    }

    @Override
    public final void onSuccess(Object location) {
        LocationService.handleLastLocation(this.service, requestCode, intent, (Location) location);
    }
}
