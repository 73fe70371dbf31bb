/*
 * Stores the EditHolder's current entry as the fragment's pendingEntry before calling showMessage
 * with 310, so the entry is in place first.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalItemEditClickListener implements View.OnClickListener
{
	private final JournalEntriesFragment.EntryAdapter.EditHolder holder;
	
	@Override
	public void onClick(final View v) {
		holder.adapter.fragment.pendingEntry = holder.entry;
		holder.adapter.fragment.showMessage(310);
	}
	
	public JournalItemEditClickListener(final JournalEntriesFragment.EntryAdapter.EditHolder holder) {
		this.holder = holder;
	}
}
