/*
 * Forwards location broadcasts to GeolocationService only while the IS_GEOFENCE_ACTIVED preference
 * is true or the intent carries MODE 1. Other broadcasts are dropped, and any failure is logged.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.GeolocationService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            boolean isGeofenceActivated = appPreferences.getBoolean("IS_GEOFENCE_ACTIVED", false);
            // MODE 1 bypasses the preference, so such intents reach the service even while
            // geofencing is off.
            if (isGeofenceActivated || intent.getIntExtra("MODE", -1) == 1) {
                GeolocationService.enqueueWork(context, intent);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }
}
