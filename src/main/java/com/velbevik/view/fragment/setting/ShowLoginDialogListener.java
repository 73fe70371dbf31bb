package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.view.fragment.login2.LoginSelectionDialog;

/** Opens the login selection dialog. */
final class ShowLoginDialogListener implements View.OnClickListener {
	/** Fragment owning the login button. */
	private final UserProfileFragment owner;

	/** Simple constructor setting final member values.
	 * @param fragment parent fragment, not <code>null</code>.
	 */
	public ShowLoginDialogListener(UserProfileFragment fragment) {
		super();
		owner = fragment;
	}

	/** {@inheritDoc} */
	@Override public void onClick(View v) {
		// The dialog opens only when checkConnection() passes. 54 is the code
		// UserProfileFragment.onLoginResult checks.
		if(owner.checkConnection()) {
			LoginSelectionDialog.showDialog(owner.getChildFragmentManager(), 54, 54);
		}
	}
}
