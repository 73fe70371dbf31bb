/*
 * Forwards each touch on the picture view to the activity's GestureDetector and returns its
 * result, which decides whether the view consumes the event.
 */
package com.velbevik.view.album;

import android.view.MotionEvent;
import android.view.View;

final class PictureTouchListener implements View.OnTouchListener
{
	private final BaseAlbumPictureFullScreenActivity activity;
	
	public PictureTouchListener(BaseAlbumPictureFullScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		return activity.gestureDetector.onTouchEvent(event);
	}
}
