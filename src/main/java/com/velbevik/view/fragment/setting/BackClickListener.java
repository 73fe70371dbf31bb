/*
 * Dismisses the AppSettingsFragment given at construction on any click, whichever view was
 * clicked.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Back closes the settings. */
final class BackClickListener implements View.OnClickListener {
	private final AppSettingsFragment owner;

	BackClickListener(final AppSettingsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.dismiss();
	}
}
