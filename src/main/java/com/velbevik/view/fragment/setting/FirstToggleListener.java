/*
 * Answers a tap on the first toggle by calling the static AppSettingsFragment.selectMetricUnit
 * with the owner and returning its boolean to ToggleSwitchPair.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

import com.velbevik.view.component.ToggleSwitchPair;

/** Kilometers chosen. */
final class FirstToggleListener implements ToggleSwitchPair.OnToggleClickListener {
	private final AppSettingsFragment owner;

	FirstToggleListener(final AppSettingsFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onToggleClick() {
		return AppSettingsFragment.selectMetricUnit(owner);
	}
}
