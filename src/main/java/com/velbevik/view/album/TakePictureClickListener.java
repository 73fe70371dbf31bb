package com.velbevik.view.album;

import android.view.View;

import com.velbevik.AppNavigator;

/**
 * Hands photo capture to the album activity; the picture comes back under request 84.
 */
final class TakePictureClickListener implements View.OnClickListener
{
	private final BaseAlbumPictureFullScreenActivity activity;

	public TakePictureClickListener(BaseAlbumPictureFullScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		AppNavigator.takePhoto(activity);
	}
}
