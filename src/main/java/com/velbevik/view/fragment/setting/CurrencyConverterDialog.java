/*
 * Full-screen currency calculator: a keypad builds an amount in one text view, and each key press
 * converts it between the selected currency and a cached one using their stored rates.
 * onViewCreated loads both rates and closes the dialog if no currency is selected. It then gives
 * this fragment to one listener per digit key, plus the decimal, clear and switch keys. Those
 * listeners call the package-private append and clear methods, or read and toggle the shared
 * fields resultView, isInverted, rateFrom and rateTo. The switch listener flips isInverted, which
 * chooses the ratio that appendDigit applies.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.math.BigDecimal;

public class CurrencyConverterDialog extends BaseDialogFragment {

	public static void showDialog(androidx.fragment.app.FragmentManager fragmentManager) {
		//dismiss fragment if showing
		dismissDialog(fragmentManager, CurrencyConverterDialog.class.toString());

		//prepare fragment
		CurrencyConverterDialog fragment = new CurrencyConverterDialog();
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		fragment.setArguments(args);

		//show fragment using fragmentManager
		fragment.show(fragmentManager, CurrencyConverterDialog.class.toString());
	}

	/**
	 * Holds the typed amount; listeners read it, and onDestroy nulls it.
	 */
	TextView resultView;
	/**
	 * False converts amount × rateFrom / rateTo; true converts amount × rateTo / rateFrom.
	 */
	boolean isInverted = false;
	/**
	 * rateTo stays 0 when no cached currency exists, so the non-inverted conversion is skipped to
	 * avoid dividing by zero.
	 */
	double rateFrom,rateTo;

	/**
	 *{@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the reference lets the view be collected; clearAmount checks for null because
		// of this.
		resultView = null;
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.currency_converter_activity, container, false);
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		CurrencyRate currencyFrom = CurrencyRate.loadSelected(SharePostDao.getInstance(getContext()));
		// Without a selected currency there is nothing to convert from, so the dialog closes
		// before any listener is attached.
		if (currencyFrom==null){
			dismiss();
			return;
		}

		View iconBack = view.findViewById(R.id.backBtn);
		iconBack.setOnClickListener(new ConverterBackListener(this));

		CurrencyRate currencyTo = CurrencyRate.loadCached(SharePostDao.getInstance(getContext()));
		rateFrom = currencyFrom.rate;
		if(currencyTo != null)
			rateTo = currencyTo.rate;


		TextView textSymbolField = (TextView) view.findViewById(R.id.symbolFieldTV);
		TextView textSymbolResultConv = (TextView) view.findViewById(R.id.symbolResultConvTV);

		// The field symbol shows the cached currency and the result symbol shows the selected one,
		// matching the non-inverted direction.
		textSymbolResultConv.setText(currencyFrom.symbol);
		if(currencyTo != null)
			textSymbolField.setText(currencyTo.symbol);


		resultView = (TextView) view.findViewById(R.id.searchFieldTV);
		TextView resultConvertedView = (TextView) view.findViewById(R.id.convertorResultTV);

		View switchConverter = view.findViewById(R.id.switchConverterIV);
		// The switch listener receives both symbol views and both currencies so it can swap the
		// symbols and recompute the result.
		switchConverter.setOnClickListener(new ConverterSwitchListener(
				this, textSymbolField, currencyFrom, currencyTo, textSymbolResultConv, resultConvertedView
		));

		View numberDelete = view.findViewById(R.id.cancel1IV);
		numberDelete.setOnClickListener(new ConverterClearListener(this,resultConvertedView));

		View number0 = view.findViewById(R.id.number0IV);
		number0.setOnClickListener(new DigitZeroListener(this,resultConvertedView));

		View number1 = view.findViewById(R.id.number1IV);
		number1.setOnClickListener(new DigitOneListener(this,resultConvertedView));

		View number2 = view.findViewById(R.id.number2IV);
		number2.setOnClickListener(new DigitTwoListener(this,resultConvertedView));

		View number3 = view.findViewById(R.id.number3IV);
		number3.setOnClickListener(new DigitThreeListener(this,resultConvertedView));

		View number4 = view.findViewById(R.id.number4IV);
		number4.setOnClickListener(new DigitFourListener(this,resultConvertedView));

		View number5 = view.findViewById(R.id.number5IV);
		number5.setOnClickListener(new DigitFiveListener(this,resultConvertedView));

		View number6 = view.findViewById(R.id.number6IV);
		number6.setOnClickListener(new DigitSixListener(this,resultConvertedView));

		View number7 = view.findViewById(R.id.number7IV);
		number7.setOnClickListener(new DigitSevenListener(this,resultConvertedView));

		View number8 = view.findViewById(R.id.number8IV);
		number8.setOnClickListener(new DigitEightListener(this,resultConvertedView));

		View number9 = view.findViewById(R.id.number9IV);
		number9.setOnClickListener(new DigitNineListener(this,resultConvertedView));

		View virgule = view.findViewById(R.id.virguleIV);
		virgule.setOnClickListener(new DecimalPointListener(this));
	}

	static String formatAmount(Double amount){
		// Two decimals in the default locale, for example 5 becomes "5.00".
		return String.format("%.2f",amount);
	}

	private void appendDigit(TextView resultConvertedView, int stringResId) {
		try {
			String amount = resultView.getText().toString();
			// Caps the typed amount at 7 characters: a digit is added only while the text has 6 or
			// fewer.
			if (amount.length() > 6)
				return;
			amount += getString(stringResId);

			// Keeps at most two decimals. For example, "12.34" plus "5" gives "12.345"; the dot is
			// at index 2, and 2 + 3 = 5 < 6, so the text is cut back to "12.34".
			if (amount != null && amount.length() >= 2 && amount.lastIndexOf(".") != -1 && amount.lastIndexOf(".") + 3 < amount.length()){
				amount = amount.substring(0, amount.lastIndexOf(".") + 3);
			}

			resultView.setText(amount);
			// With rateFrom 2 and rateTo 4, an amount of 10 converts to 20.00 when inverted and to
			// 5.00 otherwise.
			if (isInverted)
				resultConvertedView.setText(String.format("%.2f",new BigDecimal(Double.valueOf(amount) * rateTo / rateFrom)));
			else if (rateTo != 0)
				resultConvertedView.setText(formatAmount(Double.valueOf(resultView.getText() + "") * rateFrom / rateTo));
		} catch (Exception ex){
			// Parsing or view errors are logged without being reported as fatal, and the key press
			// has no further effect.
			AppUtils.logError(ex,false);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(isActivityUnavailable()) return;

		Analytics.trackScreen("Currency converter");
		AnalyticsTracker.trackPage("Others/Currency_Converter", true, false, getContext());
	}

	/** Clears the amounts on the UI thread. */
	void clearOnUiThread(TextView resultConvertedView) {
		// Posts the clear to the UI thread so it can be requested from any thread; getActivity
		// must be non-null at that point.
		getActivity().runOnUiThread(new ClearAmountRunnable(this, resultConvertedView));
	}

	void appendZero(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_0);
	}

	void appendOne(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_1);
	}

	void appendTwo(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_2);
	}

	void appendThree(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_3);
	}

	void appendFour(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_4);
	}

	void appendFive(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_5);
	}

	void appendSix(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_6);
	}

	void appendSeven(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_7);
	}

	void appendEight(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_8);
	}

	void appendNine(TextView resultConvertedView) {
		appendDigit(resultConvertedView, R.string.number_9);
	}

	/** Adds a decimal point when the amount has none yet. */
	void appendDecimalPoint() {
		String amount = resultView.getText().toString();
		// Adds at most one dot, and only while the text is 7 characters or fewer; the converted
		// value is refreshed by the next digit.
		if (amount.length() <= 7 && !amount.contains(".")) {
			resultView.setText(String.format("%s.", amount));
		}
	}

	/** Empties the entered and the converted amounts. */
	void clearAmount(TextView resultConvertedView) {
		if (!isActivityUnavailable() && resultConvertedView != null && resultView != null) {
			resultConvertedView.setText("");
			resultView.setText("");
			// Invalidating and forcing layout makes both views redraw at once with the empty text.
			resultConvertedView.invalidate();
			resultConvertedView.forceLayout();
			resultView.invalidate();
			resultView.forceLayout();
		}
	}
}
