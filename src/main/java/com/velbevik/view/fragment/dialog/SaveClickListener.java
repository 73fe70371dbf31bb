/*
 * A click listener that calls enableGeofence on the GeofenceSettingsFragment it was built with;
 * the fragment attaches it to its save button.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

	private final GeofenceSettingsFragment fragment;
	
	public SaveClickListener(GeofenceSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		this.fragment.enableGeofence();
	}

}
