/*
 * A toggle button drawn in the Kelson regular typeface. Only the two XML-inflation constructors
 * exist, and each applies the font after the superclass is built.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontUtils;

public class ToggleButtonKelsonRegular extends ToggleButton {

	public ToggleButtonKelsonRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public ToggleButtonKelsonRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	private void initTypeface() {
		if (!isInEditMode()) {
			setTypeface(FontUtils.getKelsonRegular(getContext()));
		}
	}

}
