/*
 * Builds the list of geofences around a location on a background thread and registers them when
 * done. doInBackground fills the manager's shared geofences list from nearby points of interest
 * and returns whether any were added. onPostExecute then hands that same list, with the manager's
 * PendingIntent, to the manager's GeofencingClient, but only if location permission is held. The
 * active and issue flags are read from AppPreferences both before and after the query, so a change
 * made in between empties the list.
 */
package com.velbevik.dao.services;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

final class GeofenceLoadTask extends AsyncTask<Void, Void, Boolean> {
    final GeofenceManager manager;
    final Location location;


    GeofenceLoadTask(GeofenceManager geofences, Location location) {
        this.manager = geofences;
        this.location = location;
    }


    /**
     * Returns false without filling the list when geofencing is off or an issue is pending, first
     * resetting notified rows in ZPOI so they can notify again. When no guide subjects exist, it
     * turns the active flag off instead. A null location also gives false, and after an exception
     * the result falls back to whether the list already holds entries.
     */
    private Boolean buildGeofences() {
        getClass().getName();
        Diagnostics diag = new Diagnostics();
        Cursor c = null;
        try {
            SharePostDao database = SharePostDao.getInstance(manager.context);
            AppPreferences settings = AppPreferences.getInstance(manager.context);

            boolean active = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (!active) {

                String sql = "update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1";
                database.execute(sql);
                return false;
            }
            boolean hasISSUE = settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
            if (hasISSUE) {
                String sql = "update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1";
                database.execute(sql);
                return false;
            }
            boolean hasGeoFencObjects = SubjectItem.hasGuideSubjects(database);
            if (!hasGeoFencObjects) {
                settings.writeBoolean("IS_GEOFENCE_ACTIVED", false);
                return false;
            }


            if (location != null) {
                c = Poi.queryNearbyPois(new org.mapsforge.core.GeoPoint(location), database);
                // The list is shared with the manager, so it is cleared before refilling to drop
                // geofences built for the previous location.
                manager.geofences.clear();
                float radius = settings.readFloat("GEOFENCE_RADIUS_KEY", AppSettings.getInstance(manager.context).geofenceRadius);
                // The radius has a floor of 10, so a stored value of 4 becomes 10.
                radius = Math.max(10, radius);
                while (c != null && c.moveToNext() && location != null && manager.geofences != null) {
                    double latitude = c.getDouble(c.getColumnIndex("ZA_ZLATITUDE"));
                    double longitude = c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE"));
                    // Rows with invalid coordinates are skipped. Each kept row becomes an
                    // enter-only circle whose request id is its _id as text and which expires
                    // after 360 minutes (360*60*1000 = 21,600,000 ms).
                    if (GeoUtils.isValidCoordinate(latitude, longitude)) {
                        manager.geofences.add(new com.google.android.gms.location.Geofence.Builder()
                                .setRequestId("" + c.getInt(c.getColumnIndex("_id")))
                                .setCircularRegion(latitude, longitude, radius)
                                .setExpirationDuration(360 * 60 * 1000)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
                    }

                }
                // Flags are read again because they may change while the cursor is walked; either
                // one clears the list, which makes the result false.
                active = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
                if (!active) {
                    manager.geofences.clear();
                }
                hasISSUE = settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
                if (hasISSUE) {
                    manager.geofences.clear();
                }

                return !manager.geofences.isEmpty();
            }
            return false;
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return !manager.geofences.isEmpty();
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return buildGeofences();
    }


    @Override
    protected final void onPostExecute(Boolean geofencesAvailable) {
        super.onPostExecute(geofencesAvailable);
        try {
            // With no geofences or no location permission, nothing is registered.
            if (geofencesAvailable && AppUtils.hasAnyLocationPermission(manager.context)) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
                // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
                // is already inside that geofence.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                builder.addGeofences(manager.geofences);
                manager.geofencingClient.addGeofences(builder.build(), manager.getGeofencePendingIntent()).addOnCompleteListener(new GeofenceCompleteListener(this));
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }


}
