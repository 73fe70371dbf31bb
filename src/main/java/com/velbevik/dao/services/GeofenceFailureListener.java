/*
 * Shows a long toast with the formatted message of any exception from a failed geofence call,
 * using the application context held by the GeofenceManager passed in.
 */
package com.velbevik.dao.services;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

final class GeofenceFailureListener implements OnFailureListener {
    private final GeofenceManager manager;

    @Override
    public final void onFailure(Exception exception) {
        String errorMessage = ErrorMessageFormatter.getErrorMessage(manager.context, exception);
        Toast.makeText(manager.context, errorMessage, Toast.LENGTH_LONG).show();
    }

    public GeofenceFailureListener(GeofenceManager manager) {
        this.manager = manager;
    }
}
