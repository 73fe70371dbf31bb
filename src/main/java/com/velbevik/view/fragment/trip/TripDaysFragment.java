/*
 * Drives a pager of per-day pages next to a date strip for the main trip. onActivityCreated
 * attaches the TripDateFragment and starts loadTripData. loadTripData reads the trip off the main
 * thread, then in a main-thread progress callback builds the DayPagerAdapter, starts
 * CalendarInitTask at the saved day and installs the page listener. Every day change, whether from
 * the date strip callbacks or from the pager coming to rest, goes through saveDaySelection. That
 * method writes the 1-based day in the background and then asks the TripHost (parent fragment
 * first, else activity) to refresh. The trip, pager and adapter are shared state that onDestroy
 * clears.
 */
package com.velbevik.view.fragment.trip;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.component.calendar.CalendarInitTask;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.navigation.DateSelector;

import java.util.Calendar;

/**
 * Shows one ViewPager page per trip day next to a TripDateFragment, and writes the selected day
 * back to the trip whenever the user changes it.
 */
public class TripDaysFragment extends BaseMtripFragment
    implements DateSelector.DateSelectionListener, TripController
{
	/**
	 * Written to appData as IS_MAP_MODE; when true and the trip is a template, the page count
	 * comes from the trip duration instead of getDays().
	 */
	private boolean isMapMode;
    private ViewPager viewPager;
    /**
     * Kept so a later loadTripData run can remove the previous listener before adding its own;
     * without that, each reload would stack another listener and every idle scroll would save the
     * day more than once.
     */
    private ViewPager.OnPageChangeListener dayPageListener;

    private DayPagerAdapter adapter;
    private Trip trip;


    private TripDateFragment calendarFragment;
    /**
     * Filled lazily by isAdmin; null means not yet computed, and onDestroy resets it.
     */
    private Boolean roleCache;
    private ViewGroup bannerContainer;

    public TripDaysFragment()
    {
    }

    /**
     * The pending day save; starting a new save cancels it, and because AsyncTask skips
     * onPostExecute for a cancelled task, only the latest save refreshes the host.
     */
    private AsyncTask<Void, Void, String> loadTask = null;
    
    /**
     * Like onPrevious and onSelectionChanged, moves the pager to the date strip's tab and then
     * persists it, so the pager and the stored day stay in step.
     */
    @Override
    public final void onNext(final int tabId)
    {
    	if(isActivityGone()) return;
        if(viewPager != null)
            viewPager.setCurrentItem(tabId);
        saveDaySelection();
    }

    @Override
    public final void onPrevious(final int tabId){
    	if(isActivityGone()) return;
        if(viewPager != null)
            viewPager.setCurrentItem(tabId);
        saveDaySelection();
    }

    @Override
    public final void onLoaded()
    {
    }

    @Override
    public final void onSelectionChanged(final int tabId)
    {
    	if(isActivityGone()) return;
        if(viewPager != null)
            viewPager.setCurrentItem(tabId);
        saveDaySelection();
    }
    
    private void saveDaySelection()
    {
    	if(isActivityGone()) return;
		if(loadTask != null){
    		loadTask.cancel(true);
    	}
        // Pager positions are 0-based and trip days 1-based: page 0 stores day 1 and page 2 stores
        // day 3; loadTripData subtracts 1 again when it starts the calendar.
        trip.currentDay = viewPager.getCurrentItem() + 1;
        loadTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... voids) {
				return saveSelection();
			}
			@Override
			protected void onPostExecute(String error){
				super.onPostExecute(error);
                // The host is looked up when the save completes, parent fragment before activity,
                // so a TripFragment parent wins over an activity that also implements TripHost.
                if(getParentFragment() instanceof TripHost){
                    ((TripHost)getParentFragment()).refresh();
                }
                else if(getActivity() instanceof TripHost){
                    ((TripHost)getActivity()).refresh();
                }
			}
			// Errors are logged and swallowed and null is returned either way, so the host refresh
			// in onPostExecute does not depend on whether the write succeeded.
			private String saveSelection(){
				try {
					if(trip != null){
                        Trip.setCurrentDay(SharePostDao.getInstance(getContext()), trip.currentDay, trip.primaryKey, trip.shareId);
					}
				}
				catch (Exception e){
					AppUtils.logError(e, false);
				}

				return null;
			}
		};
		loadTask.execute();
    }
    
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.trip_activity_fragment, container, false);
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        isMapMode = false;
        appData.writeBoolean("IS_MAP_MODE", isMapMode);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
        bannerContainer = (ViewGroup) view.findViewById(R.id.topBannerLL);

    }

    /**
     * Reuses a TripDateFragment found under its class-name tag, so a recreated fragment does not
     * add a second calendar. executePendingTransactions attaches it synchronously before
     * loadTripData starts, and that load later hands the fragment to CalendarInitTask.
     */
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Trip");
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        calendarFragment = (TripDateFragment)fm.findFragmentByTag(TripDateFragment.class.toString());
        if(calendarFragment == null)
            calendarFragment = new TripDateFragment();
        if(!calendarFragment.isAdded()){
            ft.add(R.id.trip_date_fragment_container, calendarFragment, TripDateFragment.class.toString());
        }
        else{
            ft.show(calendarFragment);
        }
        ft.commit();
        fm.executePendingTransactions();
        loadTripData(false, true);
    }

    /**
     * isMap is handed to DayPagerAdapter as its edit flag and updateBookingStatus to
     * Trip.getMainTrip; the first load passes (false, true) and setEditMode passes its flag for
     * both.
     */
    private void loadTripData(final boolean isMap, final boolean updateBookingStatus){
        new AsyncTask<Void, Object, Integer>(){

            @Override
            protected Integer doInBackground(Void... voids){
                return loadTrip();
            }

            private Integer loadTrip(){
                try{
                    getClass().getName();
                    new Diagnostics();
                    // Assigned on the background thread; the day count travels through
                    // publishProgress so the adapter and pager are only touched on the main
                    // thread.
                    trip = Trip.getMainTrip(SharePostDao.getInstance(getContext()), updateBookingStatus);
                    // Progress is sent as (action, days), and action 0 is the only case
                    // onProgressUpdate handles.
                    publishProgress(0, isMapMode && trip.isTemplate ? StringUtils.toDayCount(trip.duration) : (int) trip.getDays());
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    return 0;
                }
                catch (Exception e)
                {
                    // Any exception, including one from a missing trip when its fields are read,
                    // makes the task return -1, and onPostExecute then sends the user to
                    // GuideActivity.
                    AppUtils.logError(e, false);
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                super.onPostExecute(result);
                if(result == -1){
                    if(!isActivityGone())
                        AppNavigator.startActivity(getActivity(), GuideActivity.class, true);
                }
            }
            @Override
            protected void onProgressUpdate(Object... params)
            {
                super.onProgressUpdate(params);
                // Needs a live activity and both values; a null or short array is ignored instead
                // of failing inside the progress callback.
                if((isActivityGone() || params == null || params.length < 2) || params[0] == null) return;
                try{
                    final int _action = Integer.valueOf(params[0].toString());
                    getClass().getName();
                    new Diagnostics((byte) 0);
                    switch (_action)
                    {
                        case 0:
                            if(params[1] == null || isActivityGone()) break;
                            final int days = Integer.valueOf(params[1].toString());
                            // A new adapter on each load, so a change of edit flag or day count
                            // replaces every page instead of updating them in place.
                            adapter = new DayPagerAdapter(getChildFragmentManager(), days, isMap);
                            viewPager.setAdapter(adapter);
                            // calendarFragment may be unset or nulled by onDestroy, so it is
                            // looked up again under the same tag used in onActivityCreated.
                            if(calendarFragment == null){
                                calendarFragment = (TripDateFragment)getChildFragmentManager().findFragmentByTag(TripDateFragment.class.toString());
                            }
                            // Starts the date strip on the trip's saved day converted back to a
                            // 0-based page: currentDay 3 opens page 2.
                            final CalendarInitTask task = new CalendarInitTask(calendarFragment, viewPager, trip.currentDay - 1);
                            task.execute();

                            if(isActivityGone())
                                return;
                            ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
                            {
                                private int settledPage;
                                private int lastPage;

                                @Override
                                public void onPageScrolled(final int pageNo, final float pixelOffset, final int pixels)
                                {
                                    if(isActivityGone()) return;

                                    if(pageNo == lastPage){
                                        if(pixelOffset > 0.05){
                                            if((pageNo + 1) != settledPage){
                                                settledPage = pageNo + 1;

                                            }
                                        }
                                        else if(pageNo != settledPage){
                                            settledPage = pageNo;

                                        }
                                    }
                                    else{
                                        if(pixelOffset > 0.05){
                                            if((pageNo + 1) != settledPage){
                                                settledPage = pageNo + 1;
                                            }
                                        }
                                        else if(pageNo != settledPage){
                                            settledPage = pageNo;
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(final int state)
                                {
                                    if(isActivityGone()) return;
                                    // save once the pager has come to rest
                                    if(state == ViewPager.SCROLL_STATE_IDLE){
                                        saveDaySelection();
                                    }
                                }

                                @Override
                                public void onPageSelected(int pageNo)
                                {
                                }
                            };
                            if(dayPageListener != null)
                                viewPager.removeOnPageChangeListener(dayPageListener);
                            dayPageListener = pageChangeListener;
                            viewPager.addOnPageChangeListener(pageChangeListener);
                            break;
                    }
                }catch (Exception e)
                {
                    AppUtils.logError(e, false);
                }

            }
        }.execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        if(bannerContainer != null){
            bannerContainer.removeAllViews();
            bannerContainer = null;
        }
        calendarFragment = null;
        trip = null;
        adapter = null;
        // Cancelling keeps a pending save from refreshing a host after this fragment is destroyed.
        if(loadTask != null){
        	loadTask.cancel(true);
        }
        loadTask = null;
        if(viewPager != null){
            viewPager.setAdapter(null);
            viewPager = null;
        }
        roleCache = null;
    }
    
	/**
	 * Reloads the trip off the main thread and then calls notifyDataSetChanged; because
	 * DayPagerAdapter reports every page as changed, each DayFragment is rebuilt, and the current
	 * page is restored afterwards. The page count stays the one fixed when the adapter was built.
	 */
	@Override
	public final void refresh(){
		if(isActivityGone() || viewPager == null){
        	return;
        }
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... voids){
				return reloadTripData();
			}
			@Override
			protected void onPostExecute(Void result){
				super.onPostExecute(result);
                if(viewPager == null) return;
                int currentItem = viewPager.getCurrentItem();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentItem);
                }
            }
			private Void reloadTripData(){
				try{
                    trip = Trip.getMainTrip(SharePostDao.getInstance(getContext()), false);
				}
				catch (Exception e){
					AppUtils.logError(e, false);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Stores the current 0-based page under SELECTED_TAB_INDEX, unlike saveDaySelection, which
	 * stores the 1-based day on the trip.
	 */
	@Override
	public final void onSaved(){
    	if(isActivityGone()) return;
    	if(viewPager != null)
    		appData.writeInt("SELECTED_TAB_INDEX", viewPager.getCurrentItem());
	}

	@Override
	public final Trip getTrip(){
		return trip;
	}

	/**
	 * Tells the host first so its banners switch, then reloads with the flag. The reload builds a
	 * new adapter, so every day page gets the new isEditMode argument, and the same flag is also
	 * used as getMainTrip's updateBookingStatus.
	 */
	@Override
	public final void setEditMode(boolean isEditMode)
	{
        if(getParentFragment() instanceof TripHost){
            ((TripHost)getParentFragment()).setEditMode(isEditMode);
        }
        else if(getActivity() instanceof TripHost){
            ((TripHost)getActivity()).setEditMode(isEditMode);
        }
        loadTripData(isEditMode, isEditMode);
	}

	/**
	 * Reads the database on the calling thread, unlike refresh, and leaves the pager and adapter
	 * untouched.
	 */
	@Override
	public final void reloadTrip(){
		trip = Trip.getMainTrip(SharePostDao.getInstance(getContext()), false);
	}

	/**
	 * Computed once and cached in roleCache until onDestroy, and a missing profile counts as not a
	 * tour leader. The first call reads the database on the calling thread.
	 */
	@Override
	public final boolean isAdmin(){
		if(roleCache == null){
			org.json.JSONObject profile = UserProfile.getProfileJson(SharePostDao.getInstance(getContext()));
			roleCache = profile != null && UserProfile.isTourLeader(profile.optString("role"));
		}
		return roleCache;
	}

	public final void onDayClicked(int position){
	}
	
	/**
	 * Implemented by a parent fragment or by the activity; saveDaySelection and setEditMode check
	 * the parent first.
	 */
	public interface TripHost
	{
		public void refresh();
		void setEditMode(boolean isEditMode);
	}

	/**
	 * Pages are built on demand from their position alone, so the count fixed in the constructor
	 * and the edit flag are its only state.
	 */
	public final static class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
	{
        private int count = 0;
        private final boolean editMode;

		public DayPagerAdapter(FragmentManager fm, final int days, boolean editMode)
		{
			super(fm);
			count = days;
            this.editMode = editMode;
		}
		
		@Override
		public final int getCount(){
			return count;
		}

		@Override
		public final Fragment getItem(final int position)
		{
			// Each DayFragment receives its 0-based position as num together with the adapter's
			// edit flag.
			final Fragment fragment = new DayFragment();
			final Bundle args = new Bundle();
			args.putInt("num", position);
            args.putBoolean("isEditMode", editMode);
			fragment.setArguments(args);
			return fragment;
		}

        /**
         * -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged removes and recreates every
         * page instead of keeping stale ones.
         */
        @Override
        public final int getItemPosition(final Object object)
        {
            return -2;
        }
	}
	
	/**
	 * Holds plain state for one day row; subclasses supply the view binding and the click handling
	 * that View.OnClickListener requires.
	 */
	public static abstract class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public DayViewHolder(View itemView){
			super(itemView);
		}
		public int id;
		public boolean highlighted;
		public int position;
		public int dayPeriod;
		public int dayNumber;
		public int dayIndex;
		public boolean selected;
		protected int rowType;
		
		@Override
		public String toString(){
			// Prints only position, id, dayPeriod and dayNumber; the other fields do not appear in
			// logs.
			return "position: " + position + " id " + id + " dayPeriod : " + dayPeriod + " dayNumber: " + dayNumber;
		}
	}

}
