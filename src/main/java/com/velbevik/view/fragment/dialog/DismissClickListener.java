/*
 * A click listener that dismisses the GeofenceSettingsFragment it was built with; that fragment
 * attaches it to its back button.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

	private final GeofenceSettingsFragment fragment;
	
	public DismissClickListener(GeofenceSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		this.fragment.dismiss();
	}

}
