/*
 * Runs after the old geofences were removed. It clears the issue flag and cancels any running load
 * task. When geofencing is active and a location was given, it starts a new GeofenceLoadTask for
 * that location; otherwise it empties the shared list.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

final class GeofenceSuccessListener implements OnSuccessListener {
    private final GeofenceManager manager;
    private final Location location;
    private final AppPreferences settings;

    public GeofenceSuccessListener(GeofenceManager manager, AppPreferences settings, Location location) {
        this.manager = manager;
        this.settings = settings;
        this.location = location;
    }


    @Override
    public final void onSuccess(Object result) {
        settings.writeBoolean("IS_GEOFENCE_AS_ISSUE", false);

        manager.getClass().getName();
        Diagnostics diag = new Diagnostics();
        try {
            if (manager.fetchTask != null) {
                manager.fetchTask.cancel(true);
            }
            boolean active = AppPreferences.getInstance(manager.context).getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (active) {
                if (location != null) {
                    if (manager.fetchTask != null) {
                        manager.fetchTask.cancel(true);
                    }
                    // The new task is stored on the manager so the next success can cancel it.
                    manager.fetchTask = new GeofenceLoadTask(manager, location).execute();
                } else {
                    if (manager.geofences != null) manager.geofences.clear();
                }
            } else {
                if (manager.geofences != null) manager.geofences.clear();
            }

        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        // These run even after an exception, marking the set registered and saving the location
        // that updateGeofences compares its next call against.
        settings.writeBoolean("IS_GEOFENCE_REGISTRED", true);
        manager.lastLocation = location;

    }
}
