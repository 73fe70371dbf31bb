/*
 * Serves as a success callback for a location lookup: when a non-null Location arrives, it builds
 * an intent carrying the stored origin and the reported position as serialized geo points, then
 * opens CruiseRouteMapActivity as a single-top activity through AppNavigator. The origin and the
 * activity are fixed at construction.
 */
package com.velbevik.cursor;

import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;

final class CruiseRouteLauncher implements OnSuccessListener {

	private final org.mapsforge.core.GeoPoint origin;
	private final BaseMainMtripActivity activity;

	@Override
	public void onSuccess(Object object) {
		org.mapsforge.core.GeoPoint from = origin;
		FragmentActivity activity = this.activity;
		Location mylocation = ((Location) object);
		// A null location starts no route, and the callback returns without doing anything.
		if ((mylocation != null)) {

			org.mapsforge.core.GeoPoint destination = new org.mapsforge.core.GeoPoint(mylocation);
			Intent intent = new Intent(activity.getApplicationContext(), CruiseRouteMapActivity.class);
			// KGE carries the stored origin and KGS the reported position.
			intent.putExtra("KGE", from.serialize());
			intent.putExtra("KGS", destination.serialize());
			AppNavigator.launchSingleTopActivity(activity, false, intent);
		}
	}

	public CruiseRouteLauncher(final org.mapsforge.core.GeoPoint origin, BaseMainMtripActivity activity) {
		this.origin = origin;
		this.activity = activity;
	}
}
