/*
 * A text view in the Open Sans light typeface, applied by each constructor once the superclass is
 * built. In layout preview, empty text is shown as "-" so the view does not collapse to nothing.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;

/**
 * An Open Sans Light text field. Use <code>android:textSize</code> to specify the size.
 */
public class TextViewOpenSansLight extends AppCompatTextView {

	public TextViewOpenSansLight(Context context) {
		super(context);
		initTypeface();
	}

	private void initTypeface() {
		if (!isInEditMode()) {
			setTypeface(FontUtils.getOpenSansLight(getContext()));
		}
	}

	public TextViewOpenSansLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public TextViewOpenSansLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Only in edit mode does empty text become "-"; on a device every text, including empty,
		// reaches the superclass unchanged.
		if (isInEditMode() && StringUtils.isEmpty(text))
			super.setText("-", type);
		else
			super.setText(text, type);
	}
}
