/*
 * Returns true from every touch callback, so the view it is set on consumes all touch events that
 * reach it.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {
	
	public static final ConsumeTouchListener instance = new ConsumeTouchListener();
	
	
	public ConsumeTouchListener() {
		
	}

	@Override
	public final boolean onTouch(View arg0, MotionEvent arg1) {
		 return true;
	}
}
