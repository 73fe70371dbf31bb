/*
 * Forwards a click to clearOnUiThread on the converter dialog and passes the converted-amount
 * TextView captured at construction, so that view is emptied as well.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** The clear key empties both amounts. */
final class ConverterClearListener implements View.OnClickListener {
	private final CurrencyConverterDialog owner;
	private final TextView convertedView;

	ConverterClearListener(final CurrencyConverterDialog owner, final TextView convertedView) {
		this.owner = owner;
		this.convertedView = convertedView;
	}

	@Override
	public void onClick(final View v) {
		owner.clearOnUiThread(convertedView);
	}
}
