/*
 * Forwards a click on its view to the onSaveClicked method of the JournalEditor it was built with.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class JournalEditorClickListener implements View.OnClickListener
{
	private final JournalEditor editor;
	
	public JournalEditorClickListener(final JournalEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public void onClick(final View v) {
		editor.onSaveClicked();
	}
}
