/*
 * Opens the register dialog in the owning login fragment's child fragment manager, choosing the
 * dialog mode from the fragment's mode: 53 gives 52, 54 gives 55, and anything else gives 49.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

final class JoinClickListener implements View.OnClickListener {
	private final LoginFragment owner;

	public JoinClickListener(LoginFragment cFrag) {
		owner = cFrag;
	}

	@Override
	public final void onClick(View v) {
		switch(owner.mode) {
		case 53:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 52);
			break;
		case 54:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 55);
			break;
		default:
			RegisterDialog.showDialog(owner.getChildFragmentManager(), 49);
			break;
		}
	}
}
