/*
 * Forwards a swipe-to-refresh gesture to the refreshJournal method of the JournalPagerFragment it
 * was built with.
 */
package com.velbevik.view.fragment.journal;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class JournalHostRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
	private final JournalPagerFragment host;
	
	public JournalHostRefreshListener(final JournalPagerFragment host) {
		this.host = host;
	}
	
	@Override
	public void onRefresh() {host.refreshJournal();}
}
