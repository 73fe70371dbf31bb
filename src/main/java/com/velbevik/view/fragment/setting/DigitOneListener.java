/*
 * Forwards a click to appendOne on the converter dialog, passing the converted-amount TextView
 * captured at construction so the dialog can update that view too.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** The one key of the converter. */
final class DigitOneListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;
	private final TextView convertedView;

	DigitOneListener(final CurrencyConverterDialog owner, final TextView convertedView) {
		this.owner = owner;
		this.convertedView = convertedView;
	}

	@Override
	public void onClick(final View v) {
		owner.appendOne(convertedView);
	}
}
