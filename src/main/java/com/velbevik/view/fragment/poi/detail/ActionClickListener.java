package com.velbevik.view.fragment.poi.detail;

import android.view.View;

/**
 * 
 * ActionClickListener : forwards clicks to the owning fragment
 */
final class ActionClickListener implements android.view.View.OnClickListener {

	private final PoiDetailFragment4 owner;

	public ActionClickListener(PoiDetailFragment4 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Every click goes to onActionClick on the owner, whichever view it came from. The clicked
	 * view is not passed on.
	 */
	@Override
	public void onClick(final View v) {
		PoiDetailFragment4.onActionClick(owner);
	}
};
