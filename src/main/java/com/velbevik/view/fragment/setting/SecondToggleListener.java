/*
 * Answers a tap on the second toggle by calling the static AppSettingsFragment.selectImperialUnit
 * with the owner and returning its boolean to ToggleSwitchPair.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

import com.velbevik.view.component.ToggleSwitchPair;

/** Miles chosen. */
final class SecondToggleListener implements ToggleSwitchPair.OnToggleClickListener {
	private final AppSettingsFragment owner;

	SecondToggleListener(final AppSettingsFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onToggleClick() {
		return AppSettingsFragment.selectImperialUnit(owner);
	}
}
