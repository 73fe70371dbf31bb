/*
 * Handles taps on the trip banner by asking the owning TripFragment to dismiss itself or finish.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;

final class TripBannerClickListener implements View.OnClickListener
{
	private final TripFragment tripFragment;
	
	public TripBannerClickListener(final TripFragment tripFragment)
	{
		super();
		this.tripFragment = tripFragment;
	}
	
	@Override
	public final void onClick(final View v)
	{
		tripFragment.dismissOrFinish();
	}
}
