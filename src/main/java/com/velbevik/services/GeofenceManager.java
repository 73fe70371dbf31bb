/*
 * Holds the geofencing client, the current geofence list, a cached broadcast PendingIntent and the
 * running load task, which GeofenceRestartListener reads and replaces when it reloads geofences. A
 * static helper removes geofences by id.
 */
package com.velbevik.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class GeofenceManager {
	public final GeofencingClient geofencingClient;
	/**
	 * Replaced wholesale by GeofenceRestartListener after each load, so a reference kept elsewhere
	 * may point to an older list.
	 */
	protected ArrayList<Geofence> geofences = new ArrayList<>();
	public PendingIntent geofencePendingIntent;
	public Context context;
	public AsyncTask<Void, Void, Boolean> loadTask;

	public GeofenceManager(Context context) {
		// Stores the application context so the manager never holds an activity; the client below
		// is built from the caller's context.
		this.context = context.getApplicationContext();
		geofencingClient = LocationServices.getGeofencingClient(context);
	}


	/**
	 * Returns at once for an empty list; a null list or any client error is caught and logged, not
	 * thrown.
	 */
	public static void removeGeofences(final List<String> ids, final Context context) {
		try {
			if (ids.isEmpty()) return;
			final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
			geofencingClient.removeGeofences(ids)
					.addOnSuccessListener(
							NoOpSuccessListener.INSTANCE)
					.addOnFailureListener(new ContextFailureListener(context));

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}


	public final PendingIntent getPendingIntent() {
		// Built once and then reused; it targets GeofenceBroadcastReceiver with MODE 1 under
		// request code 0.
		if (geofencePendingIntent != null) return geofencePendingIntent;
		Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
		intent.putExtra("MODE", 1);
		geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return geofencePendingIntent;
	}


}
