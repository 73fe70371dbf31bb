/*
 * Stores the RemoveHolder's current entry as the fragment's pendingEntry, then calls showMessage
 * with 310, the same steps as the edit listener.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalItemRemoveClickListener implements View.OnClickListener
{
	private final JournalEntriesFragment.EntryAdapter.RemoveHolder holder;
	
	@Override
	public void onClick(final View v) {
		holder.adapter.fragment.pendingEntry = holder.entry;
		holder.adapter.fragment.showMessage(310);
	}
	
	public JournalItemRemoveClickListener(final JournalEntriesFragment.EntryAdapter.RemoveHolder holder) {
		this.holder = holder;
	}
}
