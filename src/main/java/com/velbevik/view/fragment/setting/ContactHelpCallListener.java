/*
 * Forwards any click to callEmergencyNumber on the ContactHelpDialog held since construction. The
 * clicked view plays no part.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Calls the emergency number. */
final class ContactHelpCallListener implements View.OnClickListener {
	private final ContactHelpDialog owner;

	ContactHelpCallListener(final ContactHelpDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.callEmergencyNumber();
	}
}
