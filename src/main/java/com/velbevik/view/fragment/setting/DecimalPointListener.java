/*
 * Forwards any click to appendDecimalPoint on the converter dialog. Unlike the digit keys, it
 * passes no converted-amount view.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** The decimal point key of the converter. */
final class DecimalPointListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;

	DecimalPointListener(final CurrencyConverterDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.appendDecimalPoint();
	}
}
