/*
 * Opens the duration dialog with its second argument false, seeded from the hosting
 * TowDateFragment's departure time, min/max limits and time-enabled flag.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.AppNavigator;

final class DepartureClickListener implements View.OnClickListener{

	private final TowDateFragment fragment;
	
	public DepartureClickListener(TowDateFragment fragment) {
		this.fragment=fragment;
	}
	
	@Override
	public final void onClick(View v) {
		AppNavigator.showDurationDialog(fragment.getChildFragmentManager(), false, fragment.departureMillis,false,fragment.minMillis, fragment.maxMillis, fragment.isTimeEnabled());
	}

}
