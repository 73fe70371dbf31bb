package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.UserPageShareDialog;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;

/** Share button listener: shares the user page, or asks to log in first. */
final class ShareClickListener implements View.OnClickListener {

	/** User profile fragment receiving events. */
	private final UserProfileStatsFragment owner;

	/** Constructor ensuring that event handler is not <code>null</code>.
	 * @param fragment user profile handling click event, not <code>null</code>.
	 */
	public ShareClickListener(UserProfileStatsFragment fragment) {
		super();
		owner = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// Sharing the user page needs an account. Without one, the login dialog opens with code
		// 54, which UserProfileFragment.onLoginResult checks.
		if(AppPreferences.hasAccount(owner.getContext())) {
			UserPageShareDialog.showUserPageDialog(owner.getChildFragmentManager());
		} else {
			// This uses getFragmentManagerSafe, not the child manager used for the share dialog.
			LoginSelectionDialog.showDialog(owner.getFragmentManagerSafe(), 54, 54);
		}
	}
}
