/*
 * Hosts a tabbed pager of trip lists and keeps it in step with the server. Loader 193 reads the
 * tab names and voyage flags from the local database to build the pager and decide whether a
 * server fetch is needed. loadTrips fetches the user's voyages in an AsyncTask and saves them. It
 * then restarts the pager through loader 1934, passing the tab position to show. A failed fetch is
 * retried twice before a snackbar reports the error. selectedTab, loading and retryCount are
 * shared by the page listener, the fetch task and the loader callbacks.
 */
package com.velbevik.view.fragment.travel;

import android.common.view.SlidingTabLayout;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.cursor.GuideActions.ApprovalRequestTask;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.setting.SettingsGeneralFragment;

import java.util.LinkedList;

public class LoadTravelFragment extends BaseMtripFragment
		implements LoaderManager.LoaderCallbacks<LoadTravelFragment.TripLoadResult>, SettingsGeneralFragment.OnSettingsChangedListener, TripListFragment.TripListListener, TripListFragment.LoadingStateListener {

	/**
	 * The last page the page listener accepted; the pager jumps back to it when the
	 * approval-requests tab is chosen.
	 */
	int                         selectedTab = 0;
	ViewPager                   viewPager;
	private SlidingTabLayout tabLayout;
	private View coordinatorLayout;
	/**
	 * True while a fetch is running; shouldKeepRefreshing reports it to the trip lists.
	 */
	private boolean loading;
	/**
	 * Counts consecutive failed fetches; reset after a success or after giving up.
	 */
	private int retryCount = 0;
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
		viewPager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);
		tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_load_root_fragment, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load uses id 193 with no arguments, so loadTripResult reads its settings from
		// the database and intent.
		getLoaderManager().initLoader(193, null, this);
	}

	@Override
	public final Loader<TripLoadResult> onCreateLoader(final int id, final Bundle args) {
		return new AsyncTaskLoader<TripLoadResult>(getActivity()){
			@Override
			public final TripLoadResult loadInBackground() {
				return loadTripResult();
			}

			private TripLoadResult loadTripResult() {
				final TripLoadResult result = new TripLoadResult();
				try {
					result.tabs = VoyageQueries.getTripTabs(SharePostDao.getInstance(LoadTravelFragment.this.getContext()));
					result.position = 0;
					result.forceDownload = false;
					result.needsRefresh = false;
					// Only the restart from loadTrips takes this branch (id 1934 with a position).
					// It reuses the given position and forces the tab to reload, without starting
					// another fetch.
					if (id == 1934 && args != null && args.containsKey("position")) {
						result.position = args.getInt("position");
						result.forceDownload = true;
						result.needsRefresh = false;
					} else {
						try {
							final Intent intent = getActivity().getIntent();
							final boolean forceDl = intent != null && intent.getBooleanExtra("FORCE_DL", false);
							final boolean[] flags = VoyageQueries.getVoyageFlags(SharePostDao.getInstance(LoadTravelFragment.this.getContext()));
							if (flags != null) {
								// Flags are read by index. A FORCE_DL extra, a set flags[2] or a
								// clear flags[0] forces a reload and a server fetch. For example,
								// {true, true, false} with no extra gives neither.
								result.forceDownload = forceDl || flags[2] || !flags[0];
								result.needsRefresh  = result.forceDownload;
								// A saved tab choice wins. Without one, the default is tab 0 when
								// flags[1] is set and tab 1 otherwise.
								result.position = ((BaseMtripActivity) getActivity()).getSessionData().readInt("LAST_TRAVEL_TAB_SELECTION", flags[1] ? 0 : 1);
							} else {
								// With no flags stored, a fetch is requested and the position
								// stays 0.
								result.needsRefresh = true;
							}
						} catch (final Exception e) {
							AppUtils.logError(e, false);
							result.needsRefresh = true;
						}
					}
				} catch (final Exception e) {
					AppUtils.logError(e, false);
				}
				return result;
			}

			@Override
			public final void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
	}

	@Override
	public final void onLoadFinished(final Loader<TripLoadResult> loader, final TripLoadResult result) {
		if (isActivityGone() || result == null) { return; }
		final LinkedList<String> tabs = result.tabs;
		final TravelPagerAdapter adapter = new TravelPagerAdapter(tabs);
		viewPager.setAdapter(adapter);
		// Removing the listener before adding it keeps repeated load results from registering it
		// twice.
		viewPager.removeOnPageChangeListener(pageChangeListener);
		viewPager.addOnPageChangeListener(pageChangeListener);
		tabLayout.tabViewLayoutId = R.layout.tab_title_layout;
		tabLayout.tabViewTextViewId = R.id.titleTV;
		final TabClickListener tabClickListener = new TabClickListener(this);
		tabLayout.setViewPager(viewPager, tabClickListener);
		// The tab is selected before any fetch, so local data shows at once.
		selectTab(result.position, result.forceDownload);
		if (result.needsRefresh) {
			loadTrips(false);
		}
	}

	@Override
	public final void onSettingsChanged() {
		if (!isActivityGone() && tabLayout != null) {
			// Drops the tab click listener before refetching; onLoadFinished binds a new one when
			// the loader restarts.
			tabLayout.setViewPager(viewPager, null);
			loadTrips(true);
		}
	}

	@Override
	public final void onLoaderReset(final Loader<TripLoadResult> loader) {
		//do nothing
	}

	/**
	 * With keepSameTab true, the current page is kept after the reload. With false, the second
	 * element of the fetch result becomes the position.
	 */
	public final void loadTrips(final boolean keepSameTab) {
		if (!checkConnection()) {
			// When offline, the current tab reloads from local data instead of fetching.
			if (viewPager != null) {selectTab(viewPager.getCurrentItem(), true);}
			return;
		}
		new AsyncTask<Void, Void, Integer[]>() {
			
			@Override
			protected final void onPreExecute() {
				loading = true;
			}
			
			@Override
			protected final Integer[] doInBackground(final Void... params) {
				return fetchTripStatus();
			}

			// Returns a pair {status, firstStart}. Status is 505 when the server answers 505, and
			// 204 for a 204, an unsuccessful response or an empty body. Otherwise it is the value
			// saveVoyages returns, or -500 when there is no response or an exception occurs.
			// firstStart is 1 when flags exist and flags[1] is clear, else 0. It is -1 on the 505
			// and -500 paths.
			private Integer[] fetchTripStatus() {
				if (isActivityGone()) {
					return new Integer[]{-1, -1};
				}
				try {
					final ApiResponse response = GuideApi.getUserVoyages(getContext());
					if (response != null && !isActivityGone()) {
						if(response.statusCode == 505){
							return new Integer[] {505 , -1};

						}
						final boolean[] voyageFlags = VoyageQueries.getVoyageFlags(SharePostDao.getInstance(getContext()));
						if (response.isSuccessful() && response.statusCode == 204) {
							boolean firstStart = voyageFlags != null && !voyageFlags[1];
							return new Integer[]{204, firstStart? 1: 0};
						} else if (!response.isSuccessful() || StringUtils.isEmpty((String)response.body) || "[]".equalsIgnoreCase((String)response.body)) {
							boolean firstStart = voyageFlags != null && !voyageFlags[1];
							return new Integer[]{204, firstStart ? 1: 0};
						} else {
							final org.json.JSONObject jsonObj = new org.json.JSONObject((String)response.body);
							final int res = VoyageSync.saveVoyages(jsonObj, (BaseMtripActivity) getActivity());
							boolean firstStart = voyageFlags != null && !voyageFlags[1];
							return new Integer[]{res, firstStart ? 1 : 0};
						}
					}
				} catch (final Exception e) {
					AppUtils.logError(e, false);
				}
				return new Integer[]{-500, -1};
			}

			@Override
			protected final void onPostExecute(final Integer[] res) {
				super.onPostExecute(res);
				if (isActivityGone()) {return;}
				final int statusCode = res[0];
				// -500, -501 and 505 count as failures. For example, with three failures in a row,
				// the first two retry (retryCount becomes 1, then 2) and the third shows a
				// snackbar and resets the count.
				if (statusCode == -500 || statusCode == -501 || statusCode == 505) {
					if (retryCount < 2) {
						retryCount++;
						loadTrips(keepSameTab);
					} else {
						retryCount = 0;
						loading = false;
						if (statusCode == -501) {
							Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
						} else if(statusCode == 505) {
							Snackbar.make(coordinatorLayout, getString(R.string.You_are_not_connected_to_the_Internet), Snackbar.LENGTH_SHORT).show();
						} else {
							Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@travelguide.example"), Snackbar.LENGTH_SHORT).show();
						}
						// After giving up, the current tab reloads from local data.
						selectTab(viewPager.getCurrentItem(), true);
					}
					return;
				}
				retryCount = 0;
				// -10 opens the voyage screen instead of rebuilding the pager.
				if (statusCode == -10) {
					loading = false;
					AppNavigator.openVoyage(getActivity(), false);
				} else {
					loading = false;
					final Bundle params = new Bundle();
					// For example, with keepSameTab false and res {204, 1}, the pager restarts on
					// position 1.
					final int initialPosition = keepSameTab ? viewPager.getCurrentItem() : res[1];
					params.putInt("position", initialPosition);
					// Id 1934 with a "position" argument sends loadTripResult into the branch that
					// reuses this position.
					getLoaderManager().restartLoader(1934, params, LoadTravelFragment.this);
				}
			}
		}.execute();
	}

	@Override
	public final void onRefreshRequested() {
		loadTrips(true);
	}

	@Override
	public final boolean shouldKeepRefreshing() {
		return loading;
	}

	@Override
	public final void onTripsLoaded() {
		// Forwards to the parent fragment if it listens, otherwise to the activity; if neither
		// listens, the event is dropped.
		if (getParentFragment() instanceof TripListFragment.TripListListener) {
			((TripListFragment.TripListListener) getParentFragment()).onTripsLoaded();
		} else if (getActivity() instanceof TripListFragment.TripListListener) {
			((TripListFragment.TripListListener) getActivity()).onTripsLoaded();
		}
	}

	@Override
	public final void onRefreshComplete() {
		if (getParentFragment() instanceof TripListFragment.TripListListener) {
			((TripListFragment.TripListListener) getParentFragment()).onRefreshComplete();
		} else if (getActivity() instanceof TripListFragment.TripListListener) {
			((TripListFragment.TripListListener) getActivity()).onRefreshComplete();
		}
	}

	@Override
	public final void onReturnFromSettings() {
		loadTrips(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys both loader ids so that no load result reaches the views nulled below.
		getLoaderManager().destroyLoader(1934);
		getLoaderManager().destroyLoader(193);
		viewPager = null;
		coordinatorLayout = null;
		tabLayout = null;
		pageChangeListener = null;
	}

	// ------------------------------------------------- Tabs / pager listener ------------------------------------------------- //
	private void selectTab(final int position, final boolean reload) {
		// Does nothing until the first load result has set an adapter.
		final PagerAdapter viewPagerAdapter = viewPager.getAdapter();
		if (viewPagerAdapter == null) { return; }
		if (reload) {
			// Only pages that have already been created can be reloaded; getFragmentAt returns
			// null for pages not yet instantiated or already destroyed.
			final Fragment fragment = ((TravelPagerAdapter) viewPagerAdapter).getFragmentAt(position);
			if (fragment instanceof TripTab) {
				((TripTab) fragment).reload();
			}
		}
		viewPager.setCurrentItem(position);
	}

	// a tap on the approval requests tab keeps the previously selected page
	final void onTabClicked(final View view) {
		if (!isActivityGone() && viewPager != null) {
			final Object tag = view.getTag();
			if (tag != null) {
				// The tab view's tag holds its page index as text.
				final int position = Integer.valueOf(tag.toString());
				final TravelPagerAdapter adapter = (TravelPagerAdapter) viewPager.getAdapter();
				if (adapter != null && adapter.getFragmentAt(position) instanceof TripTab
						&& "APPROUVAL_REQUEST".equalsIgnoreCase(((TripTab) adapter.getFragmentAt(position)).getTabType())) {
					viewPager.setCurrentItem(selectedTab);
				}
			}
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public final void onPageSelected(final int position) {
			final PagerAdapter viewPagerAdapter = viewPager.getAdapter();
			if (viewPagerAdapter == null) { return; }
			final Fragment fragment = ((TravelPagerAdapter) viewPagerAdapter).getFragmentAt(position);
			if(fragment instanceof TripTab){
				TripTab tab = (TripTab) fragment;
				// Choosing the approval-requests tab starts ApprovalRequestTask and moves the
				// pager back to selectedTab, which stays unchanged.
				if("APPROUVAL_REQUEST".equalsIgnoreCase(tab.getTabType())){
					BaseMtripActivity activity = (BaseMtripActivity) getActivity();
					new ApprovalRequestTask(activity).execute();
					if(selectedTab >= 0)
						viewPager.setCurrentItem(selectedTab);
					return;
				} else{
					((BaseMtripActivity) getActivity()).getSessionData().writeInt("LAST_TRAVEL_TAB_SELECTION", position);
					tab.reload();
				}

			}
			// Also reached when the page's fragment is not created yet; its position is then not
			// written to the session.
			selectedTab = position;
		}

		@Override
		public final void onPageScrolled(final int i, final float v, final int i2) {
			// nothing
		}

		@Override
		public final void onPageScrollStateChanged(final int i) {
			// nothing
		}
	};

	//---------------//
	// Static classes //
	//---------------//

	//associated data
	public static final class TripLoadResult {
		LinkedList<String> tabs;
		int position;
		boolean forceDownload;
		boolean needsRefresh;
	}

	/**
	 * Keeps its own map from position to fragment so pages can be looked up later. getItem adds
	 * entries and destroyItem removes them.
	 */
	final class TravelPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		private final boolean preselectFirst;
		private final LinkedList<String> tabTitles;
		SparseArray<Fragment> fragments = new SparseArray<>();

		public TravelPagerAdapter(final LinkedList<String> tabTitles) {
			super(getChildFragmentManager());
			// Always false, so each newInstance call receives false for its preselect argument.
			preselectFirst = false;
			this.tabTitles = tabTitles;
		}

		@Override
		public final CharSequence getPageTitle(final int position) {
			final String tabTitle = tabTitles.get(position);
			if ("COMING_TRIP".equalsIgnoreCase(tabTitle)) {
				return getString(R.string.Coming_trips);
			} else if ("PAST_TRIP".equalsIgnoreCase(tabTitle)) {
				return getString(R.string.Past_trips);
			} else if ("APPROUVER".equalsIgnoreCase(tabTitle)) {
				return getString(R.string.My_Travelers);
			} else if ("APPROUVAL_REQUEST".equalsIgnoreCase(tabTitle)){
				return getString(R.string.Approval_requests);
			}
			// Unknown tab names get the "Others" title, while getItem returns null for them.
			return getString(R.string.Others);
		}

		@Override
		public final Fragment getItem(final int position) {
			final String tabTitle = tabTitles.get(position);
			final Fragment fragment;
			if ("COMING_TRIP".equalsIgnoreCase(tabTitle)) {
				fragment = TripListFragment.newInstance(true, position == 0 && preselectFirst);
			} else if ("PAST_TRIP".equalsIgnoreCase(tabTitle)) {
				fragment = TripListFragment.newInstance(false, position == 0 && preselectFirst);
			} else if ("APPROUVER".equalsIgnoreCase(tabTitle)) {
				fragment = TravelApprovalFragment.newInstance(position == 0 && preselectFirst);
			} else if ("APPROUVAL_REQUEST".equalsIgnoreCase(tabTitle)) {
				fragment = new ApprovalRequestFragment();
			} else {
				fragment = null;
			}
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public final int getCount() {
			return tabTitles.size();
		}

		@Override
		public final int getItemPosition(final Object object) {
			// POSITION_NONE makes the pager recreate every page whenever the data set changes.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			fragments.remove(position);
		}

		public final Fragment getFragmentAt(final int position) {
			return fragments.get(position);
		}
	}

	/**
	 * Page shown for the approval-requests tab; its reload does nothing.
	 */
	public static final class ApprovalRequestFragment extends Fragment implements TripTab {

		public ApprovalRequestFragment() {
		}

		@Override
		public final String getTabType() {
			return "APPROUVAL_REQUEST";
		}

		@Override
		public final void reload() {
			
		}
	}

}
