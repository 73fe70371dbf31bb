/*
 * An editable text field drawn in the Open Sans regular typeface. Each of the three constructors
 * applies the font right after the superclass constructor, so views built in code and views
 * inflated from XML look the same.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class EditTextMtripOpenSansRegular extends AppCompatEditText {

	public EditTextMtripOpenSansRegular(Context context) {
		super(context);
		initTypeface();
	}

	public EditTextMtripOpenSansRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public EditTextMtripOpenSansRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	private void initTypeface() {
		// In layout preview (edit mode) the font lookup is skipped and the default typeface stays.
		if (!isInEditMode())
			setTypeface(FontUtils.getOpenSansRegular(getContext()));
	}

}
