/*
 * Passes a click to the static PictureFullScreenFragment.close with the fragment given at
 * construction; the clicked view is not used.
 */
package com.velbevik.view.fragment.document.album;

import android.view.View;

/**
 * Back on the card pictures closes them.
 */
final class BackButtonListener implements View.OnClickListener
{
	private final PictureFullScreenFragment fragment;

	BackButtonListener(final PictureFullScreenFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view)
	{
		PictureFullScreenFragment.close(fragment);
	}
}
