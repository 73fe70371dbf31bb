/*
 * Forwards a click to appendTwo on the converter dialog, passing the converted-amount TextView
 * captured at construction so the dialog can update that view too.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** The two key of the converter. */
final class DigitTwoListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;
	private final TextView convertedView;

	DigitTwoListener(final CurrencyConverterDialog owner, final TextView convertedView) {
		this.owner = owner;
		this.convertedView = convertedView;
	}

	@Override
	public void onClick(final View v) {
		owner.appendTwo(convertedView);
	}
}
