/*
 * A radio button drawn in the Kelson bold typeface, which each constructor applies once the
 * superclass is built.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class RadioButtonKelsonBold extends AppCompatRadioButton {

	public RadioButtonKelsonBold(Context context) {
		super(context);
		initTypeface();
	}

	public RadioButtonKelsonBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public RadioButtonKelsonBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	/**
	 * Public and final, so callers may reapply the font while subclasses cannot replace how it is
	 * chosen; nothing is loaded in edit mode.
	 */
	public final void initTypeface() {
		if (!isInEditMode())
			setTypeface(FontUtils.getKelsonBold(getContext()));
	}
}
