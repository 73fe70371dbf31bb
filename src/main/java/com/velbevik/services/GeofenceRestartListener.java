/*
 * On a successful task, reloads the user's geofences in the background and registers any found
 * with the manager's client. The manager's loadTask and geofences fields are shared: each success
 * cancels the previous load, the background step replaces the list, and the main-thread step
 * registers it and schedules the next geofence check.
 */
package com.velbevik.services;

import android.os.AsyncTask;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.GeofenceLoader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

public final class GeofenceRestartListener implements OnSuccessListener {
	private final GeofenceManager manager;
	private final int requestId;

	public GeofenceRestartListener(GeofenceManager manager, int requestId) {
		this.manager = manager;
		this.requestId = requestId;
	}

	@Override
	public final void onSuccess(Object result) {
        // Requests cancellation of an earlier load so two tasks do not both replace
        // manager.geofences.
        if (manager.loadTask != null) manager.loadTask.cancel(true);
		if (manager.geofences != null) manager.geofences.clear();

		manager.loadTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return loadGeofences();
			}

			@Override
			protected void onPostExecute(Object o) {
				Boolean doLoad = (Boolean) o;
				super.onPostExecute(doLoad);


				try {
				if (AppUtils.hasAnyLocationPermission(manager.context)) {
					if (doLoad) {
						AppPreferences.getInstance(manager.context).writeBoolean("IS_GEOFENCE_ACTIVED", false);

						GeofencingRequest.Builder request = new GeofencingRequest.Builder();
						// 0 sets no initial-trigger flags, so geofences already containing the
						// device do not fire on registration.
						request.setInitialTrigger(0);
						request.addGeofences(manager.geofences);

						manager.geofencingClient.addGeofences(request.build(),
									manager.getPendingIntent()).addOnCompleteListener(new LoadTaskCompleteListener(this));
					}

					// Runs whenever location permission is held, even when no geofences were
					// loaded.
					NotificationReceiver.scheduleNextGeofence(true, requestId, manager.context, false);
				}
				} catch (Exception e) {
				AppUtils.logError(e, false);
				}
			}


			// Returns true only when the loader produced a non-empty list; an empty result or an
			// exception leaves false.
			private Boolean loadGeofences() {
				Boolean loaded = false;
				getClass().getName();
				Diagnostics dig = new Diagnostics();		try {
					manager.geofences = GeofenceLoader.load(
							requestId, AppPreferences.getUserId(manager.context),
							SharePostDao.getInstance(manager.context) );
					if (!manager.geofences.isEmpty())
						loaded = true;

				} catch (Exception e) {
					AppUtils.logError(e , false);
				}

				return loaded;
			}

		}.execute();
	}
}
