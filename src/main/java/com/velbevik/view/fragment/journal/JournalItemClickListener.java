/*
 * Routes a click on an entry row to JournalEntriesFragment.onItemAction with the adapter's
 * fragment and the holder's entry, read at click time.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalItemClickListener implements View.OnClickListener
{
	private final JournalEntriesFragment.EntryAdapter.ItemHolder holder;
	
	@Override
	public void onClick(final View v) {JournalEntriesFragment.onItemAction(holder.adapter.fragment, holder.entry);}
	
	public JournalItemClickListener(final JournalEntriesFragment.EntryAdapter.ItemHolder holder) {
		this.holder = holder;
	}
}
