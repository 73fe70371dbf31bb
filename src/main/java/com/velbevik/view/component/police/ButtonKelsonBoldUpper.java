/*
 * A button that draws its text in the Kelson bold typeface and always shows that text in upper
 * case. Each constructor sets the typeface once the superclass is built. The setText override
 * rewrites every incoming text, including any text the TextView constructor applies from XML.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.velbevik.tools.FontUtils;

import java.util.Locale;

public class ButtonKelsonBoldUpper extends AppCompatButton {

	public ButtonKelsonBoldUpper(Context context) {
		super(context);
		initTypeface();
	}

	public ButtonKelsonBoldUpper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public ButtonKelsonBoldUpper(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initTypeface();
	}

	private void initTypeface() {
		if (!isInEditMode())
			setTypeface(FontUtils.getKelsonBold(getContext()));
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType bufferType) {
		// Empty text becomes "" so toString is never called on it. Other text is upper-cased with
		// the default locale, so "go" shows as "GO", and under a Turkish locale "i" becomes "İ".
		if (StringUtils.isEmpty(text))
			super.setText("", bufferType);
		else
			super.setText(text.toString().toUpperCase(Locale.getDefault()), bufferType);
	}

}
