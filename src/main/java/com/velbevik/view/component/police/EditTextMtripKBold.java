/*
 * An editable text field drawn in the Kelson bold typeface, applied right after the superclass
 * constructor. Only the two XML-inflation constructors exist, so a Context alone cannot build it.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class EditTextMtripKBold extends AppCompatEditText {

	public EditTextMtripKBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public EditTextMtripKBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	private void initTypeface() {
		// Layout preview tools report edit mode, and the font is left at its default there.
		if (!isInEditMode())
			setTypeface(FontUtils.getKelsonBold(getContext()));
	}

}
