/*
 * Forwards a click on its view to the onRetryClick method of the JournalMainFragment it was built
 * with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalMainRetryClickListener implements View.OnClickListener
{
	private final JournalMainFragment fragment;
	
	public JournalMainRetryClickListener(final JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) {fragment.onRetryClick();}
}
