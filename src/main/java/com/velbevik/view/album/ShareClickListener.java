/*
 * Share-button listener: when the subclass reports a picture for the current file name it opens
 * ShareOptionsDialog, and otherwise it shows the No_Pictures message.
 */
package com.velbevik.view.album;

import android.view.View;

import com.velbevik.guides.R;

final class ShareClickListener implements View.OnClickListener
{
	private final BaseAlbumPictureFullScreenActivity activity;
	
	public ShareClickListener(BaseAlbumPictureFullScreenActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if (activity.hasPicture(activity.pictureAdapter.getCurrentFileName()))
		{
			ShareOptionsDialog.showShareDialog(activity.getSupportFragmentManager());
		}
		else
		{
			activity.showInfo(R.string.No_Pictures);
		}
	}
}
