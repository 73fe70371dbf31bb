/*
 * Dismisses the CurrencyConverterDialog held since construction on any click. The clicked view is
 * not consulted.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Back closes the converter. */
final class ConverterBackListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;

	ConverterBackListener(final CurrencyConverterDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		owner.dismiss();
	}
}
