/*
 * Adds a time of day to each of the two dates, shown in two text views that open a time picker
 * seeded with the current hour and minute. Once the activity is created, a background task asks a
 * TimeRangeHost (the parent fragment, else the activity) for dates and limits, or falls back to
 * the main voyage's date pair. Back on the main thread it applies them through setDates and
 * setLimits, then tells the host the range is ready. A picked time replaces only the hour and
 * minute of the matching date, and the click listeners receive isTimeEnabled as true.
 */
package com.velbevik.view.component.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.TimePickerDialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TowDateTravelWithTimeFragment extends TowDateFragment implements TimePickerDialogFragment.TimeSetCallback{

	/**
	 * getTimeRange is called from the background task, not the main thread; onTimeRangeReady is
	 * called on the main thread after the range is applied.
	 */
	public interface TimeRangeHost {
		TimeRange getTimeRange();
		void onTimeRangeReady();
	}
	
	private TextView firstTimeView, secondTimeView;
    /**
     * Created in onCreate; setDates needs it, along with the text views bound in onViewCreated.
     */
    private DateFormat timeFormat;
    
    @Override
    protected final boolean isTimeEnabled()
    {
    	return true;
    }

	@Override
	protected final int getLayoutRes() {
		return R.layout.tow_date_with_time_fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		/* init First and Second time options UI widgets */
        firstTimeView =(TextView) view.findViewById(R.id.firstTimeTV);
        firstTimeView.setOnClickListener(v -> showFirstTimePicker());
        secondTimeView =(TextView) view.findViewById(R.id.secondTimeTV);    
        secondTimeView.setOnClickListener(v -> showSecondTimePicker());
        
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		firstTimeView = secondTimeView = null;
		timeFormat = null;
	}


	@Override
	public final void setDates(long arrivalMillis, long departureMillis, boolean clickable, Context context) {
		firstTimeView.setText(timeFormat.format(arrivalMillis));
        secondTimeView.setText(timeFormat.format(departureMillis));
		super.setDates(arrivalMillis, departureMillis, clickable, context);
	}


	@Override
	public final void setDateViewsEnabled(boolean enable) {
		super.setDateViewsEnabled(enable);
    	if (firstTimeView!=null && secondTimeView!=null)
    	{
    		firstTimeView.setEnabled(enable);
    		secondTimeView.setEnabled(enable);
    	}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before any view exists, so it is ready by the time setDates first runs.
		timeFormat = AppUtils.getTimeFormat(this.getContext());
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		new AsyncTask<Void, Void, TimeRange>(){

			@Override
			protected final TimeRange doInBackground(Void... params) {
				return fetchTimeRange();
			}

			@Override
			protected final void onPostExecute(TimeRange result) {
				super.onPostExecute(result);
				if (isActivityGone())
					return;
				// The limits are reset so a failed fetch leaves them at -1. The host is notified
				// even then, but setDates is skipped and the views keep whatever they showed
				// before.
				minMillis =-1;
				maxMillis =-1;
				if (result!=null){
					minMillis =result.minMillis;
					maxMillis =result.maxMillis;
					// Passing clickable as true re-enables the date layouts.
					setDates(result.arrivalMillis, result.departureMillis, true, getContext());
					setLimits(minMillis, maxMillis);
				}
				if (getParentFragment() instanceof TimeRangeHost)
					((TimeRangeHost)getParentFragment()).onTimeRangeReady();
				else if (getActivity() instanceof TimeRangeHost)
					((TimeRangeHost)getActivity()).onTimeRangeReady();
			}
		}.execute();

	}

	private TimeRange fetchTimeRange() 
	{
		TimeRange ret=null;
		try
		{
			// Runs on the background thread. Any exception, including a null voyage result, makes
			// the result null.
			if (getParentFragment() instanceof TimeRangeHost)
				ret=((TimeRangeHost)getParentFragment()).getTimeRange();
			else if (getActivity() instanceof TimeRangeHost)
				ret=((TimeRangeHost)getActivity()).getTimeRange();
			else
			{
				ret=new TimeRange(VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext())).dates);
				// In the fallback, the limits are the voyage's own two dates.
				ret.minMillis=ret.arrivalMillis;
				ret.maxMillis=ret.departureMillis;
			}
		}
		catch (Exception ex){}

		return ret;
	}

	// target 1 is the first time, 2 the second one
	@Override
	public final boolean onTimeChosen(int hourOfDay, int minute, int target) {
		// Returns true on every path.
		if (isActivityGone())
			return true;
		Calendar cal = Calendar.getInstance();
        // Any target other than 1 edits the departure. Only hour and minute change, while the
        // date, seconds and milliseconds stay: picking 14:30 for an arrival at 09:05:20 gives
        // 14:30:20 on the same day.
        cal.setTimeInMillis(target == 1 ? getArrivalMillis() : getDepartureMillis());
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        if (target == 1)
            arrivalMillis = cal.getTimeInMillis();
        else
            departureMillis = cal.getTimeInMillis();
        // Sending both values through setDates refreshes every text; a side still below 1 makes
        // setDates reset both to defaults.
        setDates(arrivalMillis, departureMillis, true, getContext());
		return true;
	}

	private void showFirstTimePicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getArrivalMillis());
		// The picker starts at the arrival's local hour and minute, and target 1 routes the answer
		// back to the arrival in onTimeChosen.
		TimePickerDialogFragment.showTimePicker(getChildFragmentManager(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 1);
	}

	private void showSecondTimePicker() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getDepartureMillis());
		TimePickerDialogFragment.showTimePicker(getChildFragmentManager(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 2);
	}

	/**
	 * Holds dates and limits in epoch milliseconds. The Date[] constructor needs two non-null
	 * entries when the array is non-null, and it leaves both limits at 0; a null array gives -1
	 * dates. The no-argument form leaves all four fields at 0, which setDates treats as unset,
	 * just like -1.
	 */
	public static final class TimeRange
	{
		public long arrivalMillis, departureMillis, minMillis, maxMillis;
		public TimeRange(Date[] timePair) {
			arrivalMillis= timePair!=null? timePair[0].getTime() : -1;
			departureMillis= timePair!=null? timePair[1].getTime() : -1;
		}
		public TimeRange() {}
	}
	
}
