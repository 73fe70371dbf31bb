/*
 * Handles a click from a LoadHolder of the main journal adapter. In edit mode the click only
 * leaves edit mode. Otherwise it starts a JournalMainEntryTask with the adapter and the holder's
 * checked flag and entry id, read at click time.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalMainLoadClickListener implements View.OnClickListener
{
	private final JournalMainFragment.JournalAdapter.LoadHolder holder;
	
	@Override
	public void onClick(final View view) {
		if (holder.adapter.fragment.editMode) {
			holder.adapter.fragment.setEditMode(false);
		}
		else {
			final JournalMainFragment.JournalAdapter adapter = holder.adapter;
			final String entryId = holder.entryId;
			final boolean checked = holder.checked;
			new JournalMainEntryTask(adapter, checked, entryId).execute();
		}
	}
	
	public JournalMainLoadClickListener(final JournalMainFragment.JournalAdapter.LoadHolder holder) {
		this.holder = holder;
	}
	
}
