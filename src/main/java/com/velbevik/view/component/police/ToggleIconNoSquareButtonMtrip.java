/*
 * Both constructors end by calling initTypeface, so every button inflated from layout XML, with or
 * without a default style, gets the icon typeface.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontUtils;

/**
 * Toggle button shown in the icon font, measured as its content asks.
 */
public class ToggleIconNoSquareButtonMtrip extends ToggleButton {

	public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	public void initTypeface() {
		// In the layout editor preview the font lookup is skipped and the default typeface stays.
		if (!isInEditMode()) {
			setTypeface(FontUtils.getIconTypeface(getContext()));
		}
	}

}
