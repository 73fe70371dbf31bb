/*
 * Runs the trip screen: it embeds a TripDaysFragment as a child, swaps the normal and edit
 * banners, and shows the map icon when the loaded trip has hasVisitInCd set. It also turns dialog
 * picks and login results into download, offline and share flows. As the days fragment's TripHost,
 * it receives refresh after each saved day change and setEditMode when edit mode changes, and its
 * done button turns edit mode off on both sides. Trip reads run in AsyncTasks whose results are
 * applied only while the view and map icon still exist.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.model.BrowseSubject;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.dialog3.ItinerarySaveDialog;
import com.velbevik.view.fragment.journal.JournalDayDialogFragment;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.dialog.ItineraryOptionsDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class TripFragment extends BaseMtripFragment
    implements View.OnClickListener, BaseMtripFragment.SearchCallbacks, AdapterDialog.ItemPickedListener,
    LoginFragment.LoginSelectionListener, ItinerarySaveDialog.ItinerarySaveListener, TripDaysFragment.TripHost
{
    /**
     * Set in onViewCreated and cleared in onDestroy; setEditMode shows exactly one of bannerView
     * and editBannerView.
     */
    private View bannerView;
    private View editBannerView;
    View mapIconView;

    public TripFragment()
    {
    }

	@Override
	public final boolean isSearchEnabled()
	{
		return false;
	}
	
    @Override
    public final boolean isResultEmpty()
    {
        return false;
    }

    /**
     * Request code 30 refreshes the child days fragment found by its class-name tag; 645 and 923
     * start a route from the returned intent toward the stored end POI; any other code is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK results are acted on, so cancelled results leave routes and the day
        // list untouched.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode != 30){
                if(requestCode == 645 || requestCode == 923)
                    MapDao.startRouteFromIntent(intent, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
            }
            else{
                Fragment fragment = getChildFragmentManager().findFragmentByTag(TripDaysFragment.class.toString());
                if(fragment != null && (fragment instanceof TripDaysFragment))
                    ((TripDaysFragment)fragment).refresh();
            }
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
        mapIconView = null;
        editBannerView = null;
        bannerView = null;
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        return layoutInflater.inflate(R.layout.trip_fragment, viewGroup, false);
    }

    public void onViewCreated(final View view, final Bundle bundle)
    {
        FragmentTransaction ft;
        View bannerInAppLL;
        super.onViewCreated(view, bundle);
        // Adds the days fragment only when no fragment carries its tag, so a restored fragment
        // keeps its existing child instead of stacking a second one; onActivityResult and the done
        // button use the same tag to find it.
        if(getChildFragmentManager().findFragmentByTag(TripDaysFragment.class.toString()) == null){
            ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.container_fragment_trip, new TripDaysFragment(), TripDaysFragment.class.toString());
            ft.commit();
        }
        bannerView = view.findViewById(R.id.topBannerLL);
        editBannerView = view.findViewById(R.id.topBannerEditLL);
        view.findViewById(R.id.journalIconTV).setVisibility(View.GONE);
        mapIconView = view.findViewById(R.id.mapIcon1);
        mapIconView.setOnClickListener(this);
        view.findViewById(R.id.onlineBtn).setOnClickListener(this);
        bannerInAppLL = view.findViewById(R.id.bannerInAppLL);
        if(bannerInAppLL != null){
            bannerInAppLL.setVisibility(View.VISIBLE);
            // A tap on the in-app banner reaches dismissOrFinish through TripBannerClickListener.
            bannerInAppLL.setOnClickListener(new TripBannerClickListener(this));
        }
        View otherGuideTV = view.findViewById(R.id.otherGuideTV);
        if(otherGuideTV != null)
            otherGuideTV.setVisibility(View.GONE);
        view.findViewById(R.id.doneBtn).setOnClickListener(this);
    }

	/**
	 * Uses the cached main trip for the first map-icon decision; refresh later does an uncached
	 * read.
	 */
	public void onActivityCreated(final Bundle bundle)
	{
		super.onActivityCreated(bundle);
		getClass().getName();
		new Diagnostics();

		new AsyncTask<Void, Void, Trip>()
		{
			@Override
			protected Trip doInBackground(Void... voids)
            {
				return loadTrip();
			}

			@Override
			protected void onPostExecute(Trip trip)
            {
				super.onPostExecute(trip);
				// The task can finish after onDestroy has nulled mapIconView or after the view is
				// gone, so all of these are checked before the icon is shown or hidden.
				if(trip != null && !isActivityGone() && getView() != null && mapIconView != null){
					mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE: View.GONE);
				}
			}

			private Trip loadTrip()
            {
				try{
					return Trip.getMainTripCached(SharePostDao.getInstance(getContext()));
				}
				catch (Exception e){
					AppUtils.logError(e, false);
				}
				return null;
            }

		}.execute();

		AnalyticsTracker.trackPage("Itinerary/List", true, false, getContext());
	}

	/**
	 * Dispatches on the dialog tag. For tag 1043, selections 900000 and 12111111 both reach the
	 * accommodation check below, 12111112 and 12111113 act and return, and any other value
	 * returns. Tag 90 maps the three action values to the download, offline and share handlers,
	 * and tag 1045 with 12111112 opens trip genius for a result.
	 */
	@Override
	public final void onItemPicked(int tag, final int selection)
	{
		if(tag == 1043){
			if(selection != 900000){
				switch (selection){
				case 12111111:
					break;
				case 12111112:
					AlertFragment.show(getFragmentManagerSafe(), 900000);
					return;
				case 12111113:
					GuideLauncher.openWithType(900001, getActivity(), false, BrowseSubject.ACCOMODATION);
					return;
				default:
					return;
				}
			}
			// Checks for accommodation POIs in the background; with none a POI fragment is shown
			// instead, otherwise the accommodation guide opens.
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected void onPostExecute(Boolean isAvailable){
					super.onPostExecute(isAvailable);
					if(!isActivityGone()){
						if(!isAvailable){
							AppNavigator.showPoiFragment(-1, 102, 900000, R.string.Private_Place, getFragmentManagerSafe(), true);
							return;
						}
						GuideLauncher.openWithType(900000, getActivity(), true, BrowseSubject.ACCOMODATION);
					}
				}

				@Override
				protected Boolean doInBackground(Void... voids){
					return Poi.hasAccommodationPois(SharePostDao.getInstance(getContext()));
				}
			}.execute();
			return;
		}
		if(tag == 90){
			switch (selection){
            case 12111111:
                handleDownloadRequest(selection);
                return;
            case 12111112:
                handleOfflineRequest(selection);
                return;
            case 12111113:
                handleShareRequest(selection);
                return;
            default:
				return;
			}
		}
		if(tag == 1045 && selection == 12111112){
			AppNavigator.openTripGeniusForResult(this);
		}
	}

	/**
	 * Stops when showNoInternet returns false or a trip is active. Otherwise, with an account it
	 * opens the trip loader; without one it shows the login dialog carrying this action, so
	 * onLoginResult, which switches on the same values, can run the handler again.
	 */
	private void handleDownloadRequest(int action){
        if (!showNoInternet()) return;

        if (hasActiveTrip()) return;

		if(AppPreferences.hasAccount(getContext())){
			AppNavigator.openLoadTrip(getActivity(), getActivity().getIntent());
		}
		else{
			LoginSelectionDialog.showDialog(getChildFragmentManager(), 54, action);
		}
	}

    /**
     * Uses the same connectivity and account gate as handleDownloadRequest and ends in the save
     * dialog; a completed save calls onSaved, which opens the share dialog.
     */
    private void handleOfflineRequest(int action){
        if (!showNoInternet()) return;

        if(AppPreferences.hasAccount(getContext())){
            ItinerarySaveDialog.show(getFragmentManagerSafe());
        }
        else{
            LoginSelectionDialog.showDialog(getChildFragmentManager(), 54, action);
        }
    }

    /**
     * A trip with shareId above 0 opens the share dialog at once, without the connectivity check,
     * while an unshared trip goes through the save dialog first. Without an account, login is
     * offered only when showNoInternet passes.
     */
    private void handleShareRequest(int action){
        boolean hasShared = false;
        if(AppPreferences.hasAccount(getContext())){
            Trip trip = Trip.getMainTripCached(SharePostDao.getInstance(getContext()));
            if(trip.shareId > 0){
                hasShared = true;
                ShareDialog.showDialog(getChildFragmentManager(), false);
            }
            if(!hasShared && showNoInternet())
                ItinerarySaveDialog.show(getFragmentManagerSafe());
        }
        else if(showNoInternet()){
            LoginSelectionDialog.showDialog(getChildFragmentManager(), 54, action);
        }
    }

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.mapBtn:
			case R.id.mapIcon1:
				AppNavigator.startActivity(getActivity(),TripMapActivity.class, true);
				break;
			case R.id.journalIconTV:
				new AsyncTask<Void, Void, Long>() {
					@Override
					protected Long doInBackground(Void... voids) {
						return loadJournalDate();
					}
					@Override
					protected void onPostExecute(Long selectedDay) {
						super.onPostExecute(selectedDay);
						if (!isActivityGone() && selectedDay != null) {
							JournalDayDialogFragment.showDialog(getChildFragmentManager(), selectedDay.longValue());
						}
					}

					// Computes the selected day's date in GMT as the start millis plus currentDay
					// - 1 days: currentDay 3 on a trip starting on the 10th gives the 12th, and
					// day 1 or below keeps the start date.
					private Long loadJournalDate() {
						try {
							final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							final Trip trip = Trip.getMainTrip(SharePostDao.getInstance(getContext()), false);

							calendar.setTimeInMillis(trip.getStartMillis());
							if (trip.currentDay > 1) {
								calendar.add(Calendar.DATE, trip.currentDay - 1);
							}

							return calendar.getTimeInMillis();

						} catch (Exception e) {
							AppUtils.logError(e, false);
						}

						return -1L;
					}
				}.execute();
				break;
			// Turns off edit mode on this fragment's banners and then on the days fragment, which
			// also calls back here and reloads its pages without the edit flag.
			case R.id.doneBtn:
				setEditMode(false);
				final TripDaysFragment daysFragment = (TripDaysFragment) getChildFragmentManager().findFragmentByTag(TripDaysFragment.class.toString());
				if (daysFragment != null) {
					daysFragment.setEditMode(false);
				}
				break;
			case R.id.onlineBtn:
					ItineraryOptionsDialogFragment.showOptions(getChildFragmentManager());
			default:
				break;
		}
	}

	/**
	 * Called when the itinerary save dialog completes, so a newly saved trip goes straight to
	 * sharing.
	 */
	@Override
	public final void onSaved(){
		ShareDialog.showDialog(getChildFragmentManager(), false);
	}

	/**
	 * Resumes the flow that needed login, using the action value that was passed into
	 * LoginSelectionDialog.
	 */
	@Override
	public final void onLoginResult(int buttonStyle, int action){
		switch (action){
            case 12111111:
                handleDownloadRequest(action);
                break;
            case 12111112:
                handleOfflineRequest(action);
                break;
            case 12111113:
                handleShareRequest(action);
                break;
		}
	}

    /**
     * Requires onViewCreated to have run, since both banners are used without a null check.
     */
    @Override
    public final void setEditMode(boolean isEditMode){
        if(isEditMode){
            bannerView.setVisibility(View.GONE);
            editBannerView.setVisibility(View.VISIBLE);
        }
        else{
            bannerView.setVisibility(View.VISIBLE);
            editBannerView.setVisibility(View.GONE);
        }
    }
	/**
	 * Called by TripDaysFragment after each saved day change; reads the trip uncached so the map
	 * icon reflects the latest data, with the same liveness checks as onActivityCreated.
	 */
	@Override
	public final void refresh()
	{
		new AsyncTask<Void, Void, Trip>(){
			@Override
			protected Trip doInBackground(Void... voids)
            {
				return loadTrip();
			}
			@Override
			protected void onPostExecute(Trip trip){
				super.onPostExecute(trip);
				if(trip != null && !isActivityGone() && getView() != null && mapIconView != null){
                    mapIconView.setVisibility(trip.hasVisitInCd ? View.VISIBLE : View.GONE);
                }
			}
			private Trip loadTrip()
            {
				try
				{
					return Trip.getMainTrip(SharePostDao.getInstance(getContext()), false);
				}
				catch (Exception e){
					AppUtils.logError(e, false);
				}
				return null;
            }
		}.execute();
	}

}
