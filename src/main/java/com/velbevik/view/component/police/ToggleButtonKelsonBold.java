/*
 * A toggle button drawn in the Kelson bold typeface. Each of its three constructors applies that
 * font once the superclass is built.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontUtils;

public class ToggleButtonKelsonBold extends ToggleButton {

	public ToggleButtonKelsonBold(Context context) {
		super(context);
		initTypeface();
	}

	public ToggleButtonKelsonBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public ToggleButtonKelsonBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	private void initTypeface() {
		// Font loading is skipped in layout preview, where the default typeface stays.
		if (!isInEditMode()) {
			setTypeface(FontUtils.getKelsonBold(getContext()));
		}
	}

}
