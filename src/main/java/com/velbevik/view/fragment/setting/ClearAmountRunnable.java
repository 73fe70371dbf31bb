/*
 * Wraps a call to CurrencyConverterDialog.clearAmount with the TextView captured at construction,
 * so the call can be posted and run later as a Runnable.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

/** Empties both amounts on the UI thread. */
final class ClearAmountRunnable implements Runnable {
	private final CurrencyConverterDialog owner;
	private final TextView convertedView;

	ClearAmountRunnable(final CurrencyConverterDialog owner, final TextView convertedView) {
		this.owner = owner;
		this.convertedView = convertedView;
	}

	@Override
	public void run() {
		owner.clearAmount(convertedView);
	}
}
