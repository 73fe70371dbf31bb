/*
 * Opens the duration dialog with its second argument true, seeded from the hosting
 * TowDateFragment's arrival time, min/max limits and time-enabled flag.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.AppNavigator;

final class ArrivalClickListener implements View.OnClickListener{

	private final TowDateFragment fragment;
	
	public ArrivalClickListener(TowDateFragment fragment){
		this.fragment=fragment;
	}
	
	@Override
	public final void onClick(View v) {
		AppNavigator.showDurationDialog(fragment.getChildFragmentManager(), true,fragment.arrivalMillis,false,fragment.minMillis, fragment.maxMillis, fragment.isTimeEnabled());
	}

}
