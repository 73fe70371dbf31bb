package com.velbevik.view.fragment.login;

import android.view.View;

/**
 * Opens the e-mail login for the current mode.
 */
final class LoginClickListener implements View.OnClickListener {
	private final LoginSelectionFragment fragment;

	LoginClickListener(final LoginSelectionFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		LoginSelectionFragment.showLoginDialog(fragment);
	}
}
