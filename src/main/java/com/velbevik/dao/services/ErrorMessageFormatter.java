/*
 * Maps the status code of a Play services ApiException to a localized geofence error string. Only
 * the three geofence codes have their own text.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.velbevik.guides.R;

/**
 * Turns a geofencing failure into a message for the user.
 */
public final class ErrorMessageFormatter {

    public static String getErrorMessage(Context context, Exception e) {
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return context.getString(R.string.geofence_not_available);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return context.getString(R.string.geofence_too_many_geofences);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return context.getString(R.string.geofence_too_many_pending_intents);
                default:
                    break;
            }
        }
        // Reached for a non-ApiException or for any status code outside the three cases, so every
        // call returns some message.
        return context.getString(R.string.unknown_geofence_error);
    }
}
