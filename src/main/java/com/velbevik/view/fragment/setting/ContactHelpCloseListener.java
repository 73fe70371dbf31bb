/*
 * Dismisses the ContactHelpDialog held since construction on any click, whichever view received
 * it.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Closes the emergency call dialog. */
final class ContactHelpCloseListener implements View.OnClickListener {
	private final ContactHelpDialog owner;

	ContactHelpCloseListener(final ContactHelpDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.dismiss();
	}
}
