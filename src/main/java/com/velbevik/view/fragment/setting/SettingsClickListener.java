package com.velbevik.view.fragment.setting;

import android.view.View;

/** Click listener forwarding to the settings fragment. */
final class SettingsClickListener implements View.OnClickListener {

	/** Fragment holding this main menu. */
	private final AppSettingsFragment owner;

	/** Constructor ensuring that event handler is not <code>null</code>.
	 * @param fragment not <code>null</code>.
	 */
	public SettingsClickListener(AppSettingsFragment fragment) {
		super();
		owner = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// No state is kept here. Every click is forwarded, so AppSettingsFragment decides what is
		// shown.
		AppSettingsFragment.handleReportTap(owner);
	}
}
