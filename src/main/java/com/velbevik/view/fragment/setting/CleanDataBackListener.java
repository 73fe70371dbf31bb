/*
 * Dismisses the CleanDataFragment given at construction whenever its view is clicked, ignoring
 * which view it was.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Back closes the guide data screen. */
final class CleanDataBackListener implements View.OnClickListener {
	private final CleanDataFragment owner;

	CleanDataBackListener(final CleanDataFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.dismiss();
	}
}
