package com.velbevik.view.fragment.login;

import android.view.View;

/**
 * Opens the e-mail sign-up for the current mode.
 */
final class JoinClickListener implements View.OnClickListener {
	private final LoginSelectionFragment fragment;

	JoinClickListener(final LoginSelectionFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		LoginSelectionFragment.showJoinDialog(fragment);
	}
}
