/*
 * A toggle button that draws icon glyphs from an icon typeface and always measures itself as a
 * square. It builds on ToggleIconNoSquareButtonMtrip, replaces its typeface step and enlarges the
 * shorter measured side.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

public class ToggleIconButtonMtrip extends ToggleIconNoSquareButtonMtrip {

	public ToggleIconButtonMtrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface();
	}

	public ToggleIconButtonMtrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface();
	}

	/**
	 * The icon font is looked up with the application context rather than the view's own context.
	 */
	@Override
	public final void initTypeface() {
		if(!isInEditMode())
			setTypeface(FontUtils.getIconTypeface(getContext().getApplicationContext()));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The larger side wins: a measured 40×24 button is set to 40×40.
		int max = Math.max(getMeasuredHeight(), getMeasuredWidth());
		setMeasuredDimension(max, max);
	}

}
