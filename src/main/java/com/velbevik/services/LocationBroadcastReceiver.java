/*
 * Reschedules the location job after the device boots, but only while the IS_GEOFENCE_ACTIVED
 * preference is true; GeofenceRestartListener sets that flag to false whenever it registers newly
 * loaded geofences. Errors are logged.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.LocationJobService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public class LocationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
			AppPreferences cf = AppPreferences.getInstance(context);
			boolean isGeofenced = cf.getBoolean("IS_GEOFENCE_ACTIVED", false);
			if (isGeofenced) {
				if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
					LocationJobService.scheduleLocationJob(context);

			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
    }
}
