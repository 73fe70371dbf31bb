/*
 * Routes a click from a DeleteHolder to JournalEntriesFragment.onItemAction, the same call a row
 * click makes, using the holder's current entry.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalItemDeleteClickListener implements View.OnClickListener
{
	private final JournalEntriesFragment.EntryAdapter.DeleteHolder holder;
	
	@Override
	public void onClick(final View v) {JournalEntriesFragment.onItemAction(holder.adapter.fragment, holder.entry);}
	
	public JournalItemDeleteClickListener(final JournalEntriesFragment.EntryAdapter.DeleteHolder holder) {
		this.holder = holder;
	}
}
