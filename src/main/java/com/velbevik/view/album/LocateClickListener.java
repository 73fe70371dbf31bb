/*
 * Click listener for the locate button; a click only reads the current file name from the
 * activity's picture adapter.
 */
package com.velbevik.view.album;

import android.view.View;

final class LocateClickListener implements View.OnClickListener
{
	private final BaseAlbumPictureFullScreenActivity activity;
	
	public LocateClickListener(BaseAlbumPictureFullScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		activity.pictureAdapter.getCurrentFileName();
	}
}
