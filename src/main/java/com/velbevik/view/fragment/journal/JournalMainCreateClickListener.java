/*
 * Forwards a click on its view to the onCreateClick method of the JournalMainFragment it was built
 * with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalMainCreateClickListener implements View.OnClickListener
{
	private final JournalMainFragment fragment;
	
	public JournalMainCreateClickListener(final JournalMainFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) {fragment.onCreateClick();}
}
