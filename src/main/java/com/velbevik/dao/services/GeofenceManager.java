/*
 * Keeps geofences in step with the device location. updateGeofences removes the registered set
 * and, through GeofenceSuccessListener, starts a GeofenceLoadTask that rebuilds it around the new
 * location. The shared geofences list, fetchTask, lastLocation and the cached PendingIntent are
 * package fields used by those listeners and the task. The IS_GEOFENCE_AS_ISSUE preference acts as
 * a busy flag between removal and its outcome.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.util.ArrayList;

public final class GeofenceManager {
    protected ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    final GeofencingClient geofencingClient;
    AsyncTask<Void, Void, Boolean> fetchTask;
    Context context;
    Location lastLocation;
    PendingIntent pendingIntent;

    public GeofenceManager(Context context) {
        // Only the application context is kept, so the manager does not hold an activity.
        this.context = context.getApplicationContext();
        geofencingClient = LocationServices.getGeofencingClient(context);
    }


    public final void updateGeofences(Location location) {
        Diagnostics diag = null;
        getClass().getName();
        diag = new Diagnostics();
        try {


            final AppPreferences settings = AppPreferences.getInstance(context);


            boolean active = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (!active) {
                return;
            }


            boolean hasISSUE = settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
            if (hasISSUE) {
                return;
            }

            float radius = settings.readFloat("GEOFENCE_RADIUS_KEY", AppSettings.getInstance(context).geofenceRadius);
            radius = Math.max(10, radius);

            boolean registred = settings.getBoolean("IS_GEOFENCE_REGISTRED", false);

            // Skips the update when a set is registered and the device moved less than half the
            // radius since the last rebuild. With radius 100, a move of 40 m returns early while a
            // move of 60 m goes on.
            if (registred && (radius > 0) && (lastLocation != null) && (lastLocation.distanceTo(location) < radius / 2)) {
                return;
            }
            // The issue flag is set before removal and cleared by the success listener, or when the
            // removal fails. While it stays set, calls here return early.
            settings.writeBoolean("IS_GEOFENCE_AS_ISSUE", true);

            // The failure path has two listeners: one shows a toast, and the other clears the
            // issue flag.
            geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(new GeofenceSuccessListener(this, settings, location)).addOnFailureListener(new GeofenceFailureListener(this)).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    settings.writeBoolean("IS_GEOFENCE_AS_ISSUE", false);
                }
            });

        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }


    final PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Uses request code 0 with FLAG_UPDATE_CURRENT. The result is cached so that removal and
        // adding use the same PendingIntent.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }


}
