/*
 * Handles a click from an InternetHolder row. If the activity's connection check passes, a user
 * with an account gets PublishJournalDialogFragment in the fragment's child manager. A user
 * without one gets LoginSelectionDialog instead, with 53 passed for both numeric arguments.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;

final class JournalInternetCheckClickListener implements View.OnClickListener
{
	private final JournalEntriesFragment.EntryAdapter.InternetHolder holder;
	
	@Override
	public void onClick(final View v) {
		if (((BaseMtripActivity)holder.adapter.fragment.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
			if (AppPreferences.hasAccount(holder.adapter.fragment.getContext())) {
				PublishJournalDialogFragment.showDialog(holder.adapter.fragment.getChildFragmentManager());
			}
			else {LoginSelectionDialog.showDialog(holder.adapter.fragment.getFragmentManagerSafe(), 53, 53);}
		}
	}
	
	public JournalInternetCheckClickListener(final JournalEntriesFragment.EntryAdapter.InternetHolder holder) {
		this.holder = holder;
	}
}
