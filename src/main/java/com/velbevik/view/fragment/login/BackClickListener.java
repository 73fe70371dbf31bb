/*
 * A click on its view calls the login fragment's dismissOrFinish; the clicked view is not looked
 * at.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

/**
 * Back on the login choice closes it.
 */
final class BackClickListener implements View.OnClickListener {
	private final LoginSelectionFragment fragment;

	BackClickListener(final LoginSelectionFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		fragment.dismissOrFinish();
	}
}
