/*
 * Click handler that closes its login fragment by calling that fragment's dismissFragment.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	private final LoginFragment owner;

	public BackClickListener(LoginFragment cFrag) {
		owner = cFrag;
	}

	@Override
	public final void onClick(View v) {
		owner.dismissFragment();
	}
}
