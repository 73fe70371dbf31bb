/*
 * Forwards a click to appendSeven on the converter dialog, passing the converted-amount TextView
 * captured at construction so the dialog can update that view too.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** The seven key of the converter. */
final class DigitSevenListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;
	private final TextView convertedView;

	DigitSevenListener(final CurrencyConverterDialog owner, final TextView convertedView) {
		this.owner = owner;
		this.convertedView = convertedView;
	}

	@Override
	public void onClick(final View v) {
		owner.appendSeven(convertedView);
	}
}
