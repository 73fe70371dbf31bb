package com.velbevik.view.fragment.setting;

import android.view.View;
import android.widget.TextView;

import com.velbevik.poi.CurrencyRate;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/** Switches the conversion direction of the parent dialog. */
final class ConverterSwitchListener implements View.OnClickListener {

	/** Dialog holding the amount and the rates. */
	private final CurrencyConverterDialog dialog;
	/** Other references available to this event listener. */
	private final TextView symbolFromView;
	private final CurrencyRate fromCurrency;
	private final CurrencyRate toCurrency;
	private final TextView convertedView;
	private final TextView resultView;

	/** Constructor ensuring that event handler is not <code>null</code>.
	 * @param parent dialog handling click event, not <code>null</code>.
	 * @param fromView symbol field view, not <code>null</code>
	 * @param currencyFrom source currency, not <code>null</code>
	 * @param currencyTo target currency, may be <code>null</code>
	 * @param symbolResultView result symbol view, not <code>null</code>
	 * @param resultConvertedView converted amount view, not <code>null</code>
	 */
	public ConverterSwitchListener(CurrencyConverterDialog parent, TextView fromView,
									CurrencyRate currencyFrom, CurrencyRate currencyTo, TextView symbolResultView,
									TextView resultConvertedView) {
		super();
		dialog = parent;
		symbolFromView = fromView;
		fromCurrency = currencyFrom;
		toCurrency = currencyTo;
		// convertedView receives the result symbol view, and resultView receives the converted
		// amount view.
		convertedView = symbolResultView;
		resultView = resultConvertedView;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		try {
			// Switch From/To
			String measure = dialog.resultView.getText().toString();
			// Going to inverted uses amount * rateTo / rateFrom, the same as appendDigit's
			// inverted case. For example, rateFrom 2, rateTo 0.5 and "10" give "2.50".
			if(!dialog.isInverted) {
				symbolFromView.setText(fromCurrency.symbol);
				if(toCurrency != null)
					convertedView.setText(toCurrency.symbol);


				// Empty input clears the result instead of being parsed.
				if(StringUtils.isEmpty(measure)) {
					resultView.setText("");
				} else
					resultView.setText(CurrencyConverterDialog.formatAmount(Double.valueOf(measure) * dialog.rateTo / dialog.rateFrom));

				// The flag flips only after the views are updated, so the next digit uses the new
				// direction. If parsing throws, the flag stays unchanged.
				dialog.isInverted = true;
			} else {
				convertedView.setText(fromCurrency.symbol);
				if(toCurrency != null)
					symbolFromView.setText(toCurrency.symbol);

				if(StringUtils.isEmpty(measure)) {
					resultView.setText("");
				} else if (dialog.rateTo != 0)
					resultView.setText(CurrencyConverterDialog.formatAmount(Double.valueOf(measure) * dialog.rateFrom / dialog.rateTo));

				// Going back uses amount * rateFrom / rateTo. With the same rates, "10" gives
				// "40.00".
				dialog.isInverted = false;
			}
		}catch (Exception ex){
			AppUtils.logError(ex,false);
		}
	}
}
