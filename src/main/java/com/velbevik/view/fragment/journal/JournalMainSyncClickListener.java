/*
 * Forwards a click on its view to the onSyncClick method of the JournalMainFragment it was built
 * with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalMainSyncClickListener implements View.OnClickListener
{
	private final JournalMainFragment fragment;
	
	public JournalMainSyncClickListener(final JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) {fragment.onSyncClick();}
}
