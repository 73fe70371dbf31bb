/*
 * Shows an arrival and a departure date, each as day number, month-year and weekday text, inside
 * two layouts that open the duration dialog while clickable. The click listeners read
 * arrivalMillis, departureMillis and the min/max limits directly from this fragment. The dialog's
 * answer comes back through onDateChosen, which updates one side through setDates and forwards the
 * choice to the parent fragment or activity. setDates writes to the text views, so it can run only
 * between onViewCreated and onDestroy; the parent's ReadyCallback.onReady marks the earliest
 * point. Subclasses change the layout, enable time and post-process dates through the protected
 * hooks and setDates.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;

import java.util.Calendar;
import java.util.Date;

public class TowDateFragment extends BaseMtripFragment implements DateRangeFragment.DateRangeListener{

	public interface ReadyCallback {
		void onReady();
	}
	
	private TextView departureDayText, arrivalDayText, departureMonthText, arrivalMonthText, departureWeekdayText, arrivalWeekdayText;
	private View arrivalLayout, departureLayout;
	/**
	 * Both stay -1 until setDates runs; setDates treats any value below 1 as unset.
	 */
	protected long arrivalMillis=-1, departureMillis=-1;
    /**
     * Bounds passed to the duration dialog, -1 when unset; setLimits and subclasses write them.
     */
    protected long minMillis =-1, maxMillis =-1;
    /**
     * Last applied click state, so setDates can skip an unchanged state and freshly created views
     * get the same one.
     */
    private boolean clickable=true;
    
    /**
     * Passed as the last dialog argument by both click listeners; the time-enabled subclass
     * overrides it to true.
     */
    protected boolean isTimeEnabled(){
    	return false;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View ret=inflater.inflate(getLayoutRes(), container, false);
		return ret;
	}
    
    /**
     * An overriding layout must contain every view id looked up in onViewCreated.
     */
    protected int getLayoutRes(){
    	return R.layout.tow_date_fragment;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		/* init Departure and Arrival UI widgets */
        arrivalDayText =(TextView) view.findViewById(R.id.dayNumberArrivalTV);
        departureDayText =(TextView) view.findViewById(R.id.dayNumberDepartureTV);
        departureMonthText =(TextView) view.findViewById(R.id.mounthDepartureTV);
        arrivalMonthText =(TextView) view.findViewById(R.id.mounthArrivalTV);
        departureWeekdayText =(TextView) view.findViewById(R.id.dayNameDepartureTV);
        arrivalWeekdayText =(TextView) view.findViewById(R.id.dayNameArrivalTV);
        arrivalLayout =view.findViewById(R.id.dateTripArrivalLL);
        departureLayout =view.findViewById(R.id.dateTripDepartureLL);
        
        // Reapplies the remembered state to the newly inflated views.
        applyClickState(clickable);
        
        // Runs only after all views are bound, so the parent may call setDates from onReady.
        if (getParentFragment() instanceof ReadyCallback)
        	((ReadyCallback)getParentFragment()).onReady();
	}
	
	private void applyClickState(boolean clickable)
    {
        if(clickable)
        { 
            arrivalLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
            departureLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
            arrivalLayout.setOnClickListener(new ArrivalClickListener(this));
            departureLayout.setOnClickListener(new DepartureClickListener(this));
        }
        else
        {
            arrivalLayout.setOnClickListener(null);
            departureLayout.setOnClickListener(null);
            arrivalLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
            departureLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
        }
        this.clickable=clickable;
    }
	
	public final long getArrivalMillis() {
		return arrivalMillis;
	}
	
    @Override
	public void onDestroy(){
		super.onDestroy();
		// Only view references are released; dates, limits and the click state survive.
		arrivalDayText = departureDayText = departureMonthText = arrivalMonthText = departureWeekdayText = arrivalWeekdayText = null;
		arrivalLayout = departureLayout = null;
	}

    public final long getDepartureMillis() {
		return departureMillis;
	}

	@Override
	public final void onDateChosen(long timeMillis, boolean arrival) {
		// Only the chosen side changes, the other keeps its value, and clickable is forced true.
		// If the kept side is still below 1, setDates replaces both with its defaults instead.
		if (arrival)
			setDates(timeMillis, departureMillis, true, getContext());
		else
			setDates(arrivalMillis, timeMillis, true, getContext());
		// The parent fragment takes precedence over the activity; if neither implements the
		// listener, the choice is not forwarded.
		if (this.getParentFragment() instanceof DateRangeFragment.DateRangeListener)
			((DateRangeFragment.DateRangeListener)this.getParentFragment()).onDateChosen(timeMillis, arrival);
		else if (getActivity() instanceof DateRangeFragment.DateRangeListener)
				((DateRangeFragment.DateRangeListener)this.getActivity()).onDateChosen(timeMillis, arrival);
	}

	public void setDates(long arrivalMillis, long departureMillis, boolean clickable, Context context)
    {
		Calendar cal=Calendar.getInstance();
		Date tempDate;
		// Either value below 1 resets both, not only the missing one, so a valid departure passed
		// with arrival -1 is discarded.
		if (arrivalMillis<1 || departureMillis<1)
		{
			TimeUtils.startOfDay(cal);
			cal.add(Calendar.DAY_OF_MONTH, 1); // arrivalDate is today + 1
			this.arrivalMillis=cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 2); // departureDate is arrivalDate + 2 (today + 3)
			this.departureMillis=cal.getTimeInMillis();
		}
		else
		{
			this.arrivalMillis=arrivalMillis;
			this.departureMillis=departureMillis;
		}

		/* Arrival Date */
        cal.setTimeInMillis(this.arrivalMillis);
        tempDate= cal.getTime();
        // Each date becomes three texts: a two-digit day plus month/year and weekday patterns
        // taken from string resources, so those patterns can differ per locale.
        arrivalDayText.setText(AppUtils.formatDate("dd", tempDate.getTime(), null, context));
        arrivalMonthText.setText(AppUtils.formatDate(getString(R.string.MMM_y), tempDate.getTime(), null, context));
        arrivalWeekdayText.setText(AppUtils.formatDate(getString(R.string.EEEE), tempDate.getTime(), null, context));
        
        /* Departure Date */
        cal.setTimeInMillis(this.departureMillis); 
        tempDate= cal.getTime();
        departureDayText.setText(AppUtils.formatDate("dd", tempDate.getTime(), null, context));
        departureMonthText.setText(AppUtils.formatDate(getString(R.string.MMM_y), tempDate.getTime(), null, context));
        departureWeekdayText.setText(AppUtils.formatDate(getString(R.string.EEEE), tempDate.getTime(), null, context));
        
        departureDayText.invalidate();
        departureMonthText.invalidate();
        departureWeekdayText.invalidate();
        arrivalDayText.invalidate();
        arrivalMonthText.invalidate();
        arrivalWeekdayText.invalidate();
        
        // The state is reapplied only on change, so repeated setDates calls do not recreate
        // listeners.
        if(this.clickable!=clickable)
            applyClickState(clickable);
    }
	
    public void setDateViewsEnabled(boolean enable) {
		// Does nothing before onViewCreated or after onDestroy, when the layouts are null.
		if (arrivalLayout!=null && departureLayout!=null)
		{
	    	arrivalLayout.setEnabled(enable);
	    	departureLayout.setEnabled(enable);
		}
	}

    /**
     * Stored as given and read by the click listeners the next time the dialog opens.
     */
    public final void setLimits(long min, long max) {
		minMillis=min;
		maxMillis=max;
	}
    
}
