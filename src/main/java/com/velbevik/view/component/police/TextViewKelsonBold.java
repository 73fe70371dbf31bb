/*
 * A text view in Kelson bold that reuses all of TextViewKelsonRegular's construction. It only
 * swaps the typeface step and keeps the same edit-mode placeholder rule for empty text.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;

/**
 * A Kelson Bold text field. Use <code>android:textSize</code> to specify the size.
 */
public class TextViewKelsonBold extends TextViewKelsonRegular {

	public TextViewKelsonBold(Context context) {
		super(context);
	}

	public TextViewKelsonBold(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewKelsonBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The parent constructors call initTypeface, and that call dispatches here, so the regular
	 * font is never set and these constructors need no call of their own.
	 */
	@Override
	public final void initTypeface() {
		if (!isInEditMode())
			setTypeface(FontUtils.getKelsonBold(getContext()));
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Only in layout preview does empty text show "-"; at runtime the text passes through
		// unchanged.
		if (isInEditMode() && StringUtils.isEmpty(text))
			super.setText("-", type);
		else
			super.setText(text, type);
	}
}
