package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;

import java.util.Date;

/**
 * Adds one toggle per side, saved per package code, and pulls the dates into the main trip's
 * period.
 */
public class TowDateWithPeriodFragment extends TowDateFragment implements CompoundButton.OnCheckedChangeListener{

	private ToggleButton arrivalToggle;
    private ToggleButton departureToggle;
    private String departureMorningKey, arrivalMorningKey;

	@Override
	protected final int getLayoutRes() {
		return R.layout.tow_date_with_period_fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		AppConfig.load(getContext());
		String package_code= AppConfig.guideId;
		
		arrivalToggle= (ToggleButton) view.findViewById(R.id.arrivalTB);
        // The package code keeps each package's choices apart. By default the arrival toggle is
        // checked and the departure toggle is not.
        arrivalMorningKey = "is_arrival_in_morning_"+package_code;
        departureMorningKey = "is_departure_in_morning_"+package_code;
        AppPreferences prefs=AppPreferences.getInstance(getContext());
        arrivalToggle.setChecked(prefs.getBoolean(arrivalMorningKey, true));
        departureToggle= (ToggleButton) view.findViewById(R.id.departureTB);
        departureToggle.setChecked(prefs.getBoolean(departureMorningKey, false));
        arrivalToggle.setOnCheckedChangeListener(this);
        departureToggle.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		arrivalToggle = departureToggle = null;
		departureMorningKey = arrivalMorningKey = null;
	}

	/**
	 * Needs the toggles from onViewCreated. It also reads the main trip from the database on the
	 * calling thread.
	 */
	@Override
	public final void setDates(long arrivalMillis, long departureMillis, boolean clickable, Context context) 
	{
		Trip main=Trip.getMain(SharePostDao.getInstance(this.getContext()));
		long maxEpoch=main.getEndMillis(), minEpoch=main.getStartMillis();
		
		long a=TimeUtils.startOfDay(new Date(arrivalMillis)).getTime(), d=TimeUtils.startOfDay(new Date(departureMillis)).getTime(),
				maxDay=TimeUtils.startOfDay(maxEpoch),
				minDay=TimeUtils.startOfDay(minEpoch);
		
		// when the trip has a period, move the dates that fall outside of it to its bounds
		if ((minEpoch>=1 || maxEpoch>=1 ) && 
		(a>maxDay || a<minDay ||
		 d<minDay || d>maxDay) ) {
			// Dates are compared as whole days, but a moved date takes the exact trip start or
			// end, unless the arrival would then fall after the departure, in which case it takes
			// the departure's day. For example, with a trip from 3 to 10 May, arrival 5 May and departure 12 May,
			// departure becomes the trip end.
			if (a<=maxDay && a>=minDay){
				d=maxEpoch;
			} else if (d>=minDay && d<=maxDay) {
				a=Math.min(minEpoch, d);
			} else {
				a=minEpoch;
				d=maxEpoch;
			}
		}
		
		// On a single-day stay with the arrival toggle off, the departure toggle is cleared.
		// setChecked also fires onCheckedChanged, so the key is written twice.
		if (a==d) {
			if (!arrivalToggle.isChecked() && departureToggle.isChecked()) {
				departureToggle.setChecked(false);
				AppPreferences.getInstance(this.getContext()).writeBoolean(departureMorningKey, false);
			}
		}
		super.setDates(a,d, clickable, context);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle writes its own key as soon as it changes.
		switch (buttonView.getId())
		{
		case (R.id.arrivalTB):
			AppPreferences.getInstance(this.getContext()).writeBoolean(arrivalMorningKey, isChecked);
			break;
		case (R.id.departureTB):
			AppPreferences.getInstance(this.getContext()).writeBoolean(departureMorningKey, isChecked);
			break;
		}
	}
}
