/*
 * Turns a click on any view into a call to PlaceDetailFragment's static onActionClick with the
 * fragment stored at construction, ignoring the clicked view.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.View;

/**
 * 
 * ActionClickListener : forwards clicks to the owning fragment
 */
final class ActionClickListener implements android.view.View.OnClickListener {

	private final PlaceDetailFragment owner;

	public ActionClickListener(PlaceDetailFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onClick(final View v) {
		PlaceDetailFragment.onActionClick(owner);
	}
};
