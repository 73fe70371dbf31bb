/*
 * Forwards a swipe-to-refresh gesture to the onRefresh method of the JournalMainFragment it was
 * built with.
 */
package com.velbevik.view.fragment.journal;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class JournalMainRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
	private final JournalMainFragment fragment;
	
	public JournalMainRefreshListener(final JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onRefresh() {fragment.onRefresh();}
}
