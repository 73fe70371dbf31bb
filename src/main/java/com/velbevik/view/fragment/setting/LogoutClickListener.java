package com.velbevik.view.fragment.setting;

import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.MessageDialog;

/** Listener asking for logout confirmation. */
final class LogoutClickListener implements View.OnClickListener {
	/** Fragment showing the confirmation dialog. */
	private final UserProfileFragment owner;

	/** Simple constructor setting final member values.
	 * @param fragment parent fragment, not <code>null</code>.
	 */
	public LogoutClickListener(UserProfileFragment fragment) {
		super();
		owner = fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		String title = owner.getString(R.string.Logout);
		String text = owner.getString(R.string.Cancel);
		String subtitle = owner.getString(R.string.Log_out_from_account);
		// The string id R.string.Log_out_from_account is also the request code.
		// UserProfileFragment.onDialogConfirmed acts only on that exact value.
		MessageDialog.showWithFlag(owner.getChildFragmentManager(),
				title, text, subtitle, R.string.Log_out_from_account, false, null);
	}
}
