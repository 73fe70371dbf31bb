package com.velbevik.view.fragment.poi.detail;

import android.view.View;

/**
 * Used to dismiss or close the current fragment
 *
 */
final class BackClickListener implements View.OnClickListener {
	

	/**
	 * Holds the fragment strongly; a click closes it through dismissOrFinish.
	 */
	private final PoiPagerFragment poiFragment;
	public BackClickListener(PoiPagerFragment fragment) {
		super();	
		this.poiFragment = fragment;
	}


	@Override
	public final void onClick(View arg0) {
		
		poiFragment.dismissOrFinish();
	}

}
