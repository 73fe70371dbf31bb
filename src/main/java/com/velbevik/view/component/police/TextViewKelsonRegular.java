/*
 * A text view in the Kelson regular typeface, applied after the superclass constructor by every
 * constructor. Empty text is swapped for a "-" placeholder only in layout preview. It is the base
 * class for TextViewKelsonBold, which changes the font by overriding initTypeface.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;

/**
 * A Kelson Regular text field. Use <code>android:textSize</code> to specify the size.
 */
public class TextViewKelsonRegular extends AppCompatTextView {

	public TextViewKelsonRegular(Context context) {
		super(context);
		initTypeface();
	}

	/**
	 * Public and overridable, so a subclass's version runs from these constructors in place of
	 * this one; skipped in edit mode.
	 */
	public void initTypeface() {
		if (!isInEditMode()) {
			setTypeface(FontUtils.getKelsonRegular(getContext()));
		}
	}

	public TextViewKelsonRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public TextViewKelsonRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// In layout preview, empty text shows "-" so the view is still visible; outside edit mode
		// every text, empty or not, is set as given.
		if (isInEditMode() && StringUtils.isEmpty(text))
			super.setText("-", type);
		else
			super.setText(text, type);
	}
}
