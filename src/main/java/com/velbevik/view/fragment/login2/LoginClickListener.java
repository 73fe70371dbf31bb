/*
 * Opens the register dialog in the owning login fragment's child fragment manager for fragment
 * modes 47, 53 and 54, passing 48, 51 and 54 in turn. Any other mode does nothing.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	private final LoginFragment owner;

	public LoginClickListener(LoginFragment cFrag) {
		owner = cFrag;
	}

	@Override
	public final void onClick(View v) {
		switch(owner.mode) {
		case 47:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 48);
			break;
		case 53:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 51);
			break;
		case 54:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 54);
			break;
		}
	}
}
