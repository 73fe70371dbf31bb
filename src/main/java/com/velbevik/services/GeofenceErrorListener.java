/*
 * Reports a failed geofencing task to the user by turning the exception into a readable message
 * and showing it as a long toast.
 */
package com.velbevik.services;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.dao.services.ErrorMessageFormatter;

public final class GeofenceErrorListener implements OnFailureListener {
    private final GeofenceManager manager;

    public GeofenceErrorListener(GeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(Exception t) {
        // The manager's application context serves both for formatting and for the toast, so no
        // activity is needed.
        String errorMessage = ErrorMessageFormatter.getErrorMessage(manager.context, t);

        Toast.makeText(manager.context
                ,errorMessage ,Toast.LENGTH_LONG).show();
    }

}
