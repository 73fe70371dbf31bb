/*
 * Shows a list of the user's main trip and the suggested template trips, read from the local
 * database by a loader, and lets the user start a sync, pick trip dates or open a trip.
 * initBilling builds the views, reads the main trip's dates in a background task, then restarts
 * loader 0. ItineraryLoader turns the database rows into a flat ItemData list whose viewType tells
 * ItineraryAdapter which holder to create and bind. A local broadcast receiver, registered between
 * onResume and onPause, reloads the list and switches the refresh spinner as sync results arrive.
 * The startDate and endDate fields are shared by the trip read, the no-itinerary row binder and
 * the date callback, and the first visible position is saved on pause and restored once after the
 * next load.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.guides.R;
import com.velbevik.image.ImageUrls;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.StartPlanningDialog;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.velbevik.view.guide.GuideActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the loader, dialog, date, planning and login callbacks itself, so the loader and the
 * dialogs report straight back to this activity; the two scroll callbacks are left empty.
 */
public class SuggestedItineraryActivity extends BaseMtripActivity implements AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<ArrayList<SuggestedItineraryActivity.ItemData>>,
		AdapterDialog.ItemPickedListener, DateRangeFragment.DateRangeListener, StartPlanningDialog.StartPlanningCallback, LoginFragment.LoginSelectionListener {

	/**
	 * Day-month formatter built in initBilling and read by ItineraryItemHolder to show the trip
	 * range; it is set to null in onDestroy.
	 */
	private DateFormat dateFormat;
	SwipeRefreshLayout swipeRefresh;

	/**
	 * Epoch millis of the range shown on the no-itinerary row; a value below 1 counts as unset,
	 * and the binder then fills in a default range.
	 */
	private long startDate, endDate;

	/**
	 * Set by onBackNavigate so that the following onPause does not write back the scroll position
	 * that was just removed.
	 */
	private boolean returningFromGuide;

	@Override
	protected void initBilling(Bundle savedInstanceState) {
		// The whole screen is built here, after super.initBilling, because the background task
		// below touches swipeRefresh in onPreExecute and the views must already exist.
		super.initBilling(savedInstanceState);

		setContentView(R.layout.guide_suggested_itinerary_activity);
		Analytics.trackScreen("Suggested");

		Context context = getApplicationContext();

		dateFormat = AppUtils.getDayMonthFormat(context);

		findViewById(R.id.refreshBtn).setOnClickListener(new SuggestedItineraryFirstClickListener(this));
		findViewById(R.id.onlineBtn).setOnClickListener(new SuggestedItineraryRefreshClickListener(this));

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SuggestedItinerarySwipeListener(this));
		// The pull distance needed to start a sync comes from the session's precomputed 150dp
		// pixel value.
		swipeRefresh.setDistanceToTriggerSync(session.dp150Px);

		itineraryList = (StickyListHeadersRecyclerGridView)findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.setup(itineraryList, context, false, 2);

		// The main trip is read off the main thread because it hits the database; the loader
		// restart then happens back on the main thread in onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return checkTrips();
			}

            private Boolean checkTrips() {
				boolean newMainTrip = false;
				SharePostDao dao = SharePostDao.getInstance(getApplicationContext());
				try {
					// Template state is cleared before the main trip is read.
					Trip.clearTemplate(context);
					final Trip mainTrip = Trip.getMain(dao);
					if (mainTrip != null) {
						// Copies the main trip's range into startDate and endDate so the
						// no-itinerary row starts from the trip's own dates.
						triggerMainTrip(mainTrip);
					}

				} catch (Exception e) {
					// Errors are logged and swallowed, so onPostExecute still runs and the list is
					// still loaded.
					AppUtils.logError(e, false);
				}
				// onPostExecute uses this flag to choose between starting a sync and stopping the
				// spinner.
				return newMainTrip;
            }

			@Override
			protected void onPreExecute() {
				// Sets the spinner's resting offset to 24dp converted for this screen's density,
				// for example 72px at a density of 3.
				swipeRefresh.setProgressViewEndTarget(false, AppUtils.convertDpToPx(24, getResources().getDisplayMetrics()));
				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(true);
				}

			}

			@Override
			protected void onPostExecute(Boolean newMainTrip) {
				// The reload is skipped while the activity is closing, since its callbacks would
				// touch views that onDestroy releases.
				if (!isFinishing()) {
					// Restarting loader id 0 drops any earlier result and loads again; every
					// reload in this class uses the same id, so there is only one loader.
					getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);

					if (newMainTrip) {
						// When a sync is started the spinner stays on until the receiver handles a
						// result.
						startAutoSync();
					} else if(swipeRefresh != null) {
						swipeRefresh.setRefreshing(false);
					}
				}
			}
		}.execute();
	}

	/**
	 * Turns the spinner on and queues action 15 on the sync service with the current guideId;
	 * refreshReceiver handles broadcasts that carry rq_code 15.
	 */
	public void startAutoSync() {
		if (swipeRefresh!=null) {
			swipeRefresh.setRefreshing(true);
		}

		Context context = getApplicationContext();
		// AppConfig is reloaded so guideId is read from the current configuration.
		AppConfig.load(getApplicationContext());
		final String fbKey = AppConfig.guideId;

		try {
			Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
			intent.putExtra("action", 15);
			intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", fbKey);
			AutoSyncManadgerIntentService.enqueueWork(context, intent);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	// Syncs unless a refresh is already running or the activity is closing.
	static void refreshIfIdle(SuggestedItineraryActivity activity) {
		SwipeRefreshLayout swipeRefresh = activity.swipeRefresh;
		// Starts nothing if a refresh is running or the activity is closing; otherwise the
		// connection check shows the error message and returns false when offline.
		if (!(swipeRefresh != null && swipeRefresh.isRefreshing() || activity.isFinishing())
				&& activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
			activity.startAutoSync();
		}
	}

	/**
	 * Unlike refreshIfIdle there is no running-refresh guard here, so a second sync can be queued
	 * while one is in progress.
	 */
	static void refreshIfOnline(SuggestedItineraryActivity activity) {
		if (activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
			activity.startAutoSync();
		}
	}

	private void triggerMainTrip(Trip mainTrip) {
		startDate = mainTrip.getStartMillis();
		endDate = mainTrip.getEndMillis();
	}

	/**
	 * Only rq_code 15 is handled: fbMode 124 keeps the spinner on and reloads, 121 stops the
	 * spinner without reloading, 122 reloads and stops the spinner; any other value, including a
	 * missing extra read as -1, does nothing.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the activity is closing are ignored.
			if (isFinishing()) {
				return;
			}
			int type = intent.getIntExtra("rq_code", -1);
			switch (type) {

			case 15: {
				int result = intent.getIntExtra("fbMode", -1);
				if (result == 124) {
					if (swipeRefresh!=null) {
						swipeRefresh.setRefreshing(true);
					}
					getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);
				} else if (result == 121) {
					if (swipeRefresh!=null) {
						swipeRefresh.setRefreshing(false);
					}
				} else if (result == 122) {
					getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);
					if (swipeRefresh!=null) {
						swipeRefresh.setRefreshing(false);
					}
				}
			}
				break;
			}
		}
	};
	/**
	 * Only local broadcasts with this action string reach refreshReceiver.
	 */
	private final IntentFilter refreshFilter = new IntentFilter("ba8.com.mtrip.guides");

	@Override
	public void onResume() {
		super.onResume();
		// The receiver only listens while the activity is resumed, so broadcasts sent while it is
		// paused are missed, and resuming does not reload the list by itself.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((refreshReceiver), refreshFilter);
	}

	@Override
	public void onPause() {
		// A position of 0 is not written, and nothing is saved when returning to the guide;
		// onLoadFinished reads and removes the saved value.
		if (!returningFromGuide && itineraryList!=null && itineraryList.getFirstVisiblePosition() > 0) {
			session.writeInt(selectionKey(), itineraryList.getFirstVisiblePosition());
		}
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
	}
	
	/**
	 * The key combines the class name and the app's language code, for example
	 * "current_selection_com.velbevik.view.SuggestedItineraryActivity_fr". Each language keeps its
	 * own position.
	 */
	private String selectionKey() {
		String name = getClass().getName();
		AppConfig.load(getApplicationContext());
		return "current_selection_" + name + "_" + AppConfig.guideId;
	}

	/**
	 * One list row: viewType picks the holder, and only the fields that holder reads are filled,
	 * such as title alone for headers or duration, theme, description, slug and shareFlag for
	 * suggestions.
	 */
	public static final class ItemData {

		public int viewType;
		public String title;
		public String theme;
		public String description;

		public int itemId;
		public String slug;

		public long duration;
		public String imageUrl;
		public int photoIndex;
		public int shareFlag;
	}

	@Override
	public void onDestroy() {
		// The list is released and the references cleared, so later loader or task callbacks find
		// null and stop at their null checks.
		super.onDestroy();
		dateFormat = null;
		if (itineraryList != null) {
			itineraryList.release();
		}
		itineraryList = null;
		swipeRefresh = null;
	}

	/**
	 * The inflated header layout's root is itself the TextView, so the view is cast directly.
	 */
	public static final class HeaderHolder extends RecyclerView.ViewHolder {

		public final TextView titleView;

		HeaderHolder(View view) {
			super(view);
			titleView = (TextView)view;
		}
	}

	/**
	 * Wraps one loaded list; each load builds a new adapter instead of updating this one, and the
	 * section callbacks treat each position as its own section with no header id.
	 */
	final class ItineraryAdapter extends RecyclerView.Adapter implements SectionAdapter {

		/**
		 * May be null, which getItem and getItemCount both allow for, giving a count of 0.
		 */
		private final ArrayList<ItemData> items;
		final SuggestedItineraryActivity activity = SuggestedItineraryActivity.this;

		private ItineraryAdapter(ArrayList<ItemData> items) {
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// An unknown type, including the -1 that getItemViewType
			// returns for an out-of-range position, falls through to the suggestion layout.
			if (viewType == IT_ID_NO_ITINRARY) {
				return new NoItineraryHolder(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_suggested_no_user_iti, parent, false));

			} else if (viewType == IT_TYPE_HEADER) {
				return new HeaderHolder(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_suggested_iti_list_hearder, parent, false));

			} else if (viewType == IT_TYPE_ITINERARY) {
				return new ItineraryItemHolder(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_suggested_itit_itinerary_items, parent, false));

			} else if (viewType == IT_TYPE_BUY_ITINERARY) {

				// The buy row gets an anonymous holder with no fields, because onBindViewHolder
				// leaves it unchanged.
				final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_suggested_itit_itinerary_items_buy_sugg, parent, false);
				final View actionButton = view.findViewById(R.id.upgradeBtn);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setOnClickListener(new SuggestedItineraryLoadListener(this));
				return new RecyclerView.ViewHolder(view) {};

			} else {
				return new SuggestedItemHolder(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_suggested_itit_suggested_items, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// The type is read again from the item, so each cast below matches the holder that
			// onCreateViewHolder built for that type.
			int itemViewType = getItemViewType(position);
			if (itemViewType == IT_TYPE_BUY_ITINERARY) {
				return;
			}
			if (itemViewType == IT_ID_NO_ITINRARY) {

				final NoItineraryHolder noItineraryHolder = (NoItineraryHolder) holder;

				long startDate = SuggestedItineraryActivity.this.startDate;
				long endDate = SuggestedItineraryActivity.this.endDate;

				Context context = SuggestedItineraryActivity.this.getApplicationContext();
				Calendar calendar = Calendar.getInstance();

				// If either end is unset, the row shows a default range from now until two days
				// later, for example day D to day D+2.
				if (startDate<1 || endDate<1) {
					noItineraryHolder.arrivalTime = (calendar.getTimeInMillis());
					calendar.add(Calendar.DATE, 2);
					noItineraryHolder.departureTime = (calendar.getTimeInMillis());

				} else {

					noItineraryHolder.arrivalTime = startDate;
					noItineraryHolder.departureTime = endDate;
				}


				// The shown range is written back, so later binds and onDateChosen keep working
				// from the same pair of values.
				SuggestedItineraryActivity.this.startDate = noItineraryHolder.arrivalTime;
				SuggestedItineraryActivity.this.endDate = noItineraryHolder.departureTime;

				calendar.setTimeInMillis(noItineraryHolder.arrivalTime);
				Date date = calendar.getTime();
				Locale locale = Locale.getDefault();
				// Day, month and weekday are formatted separately; the month and weekday patterns
				// come from string resources and are upper-cased in the default locale.
				noItineraryHolder.arrivalDay.setText(AppUtils.formatDate("dd", Long.valueOf(date.getTime()), null, context).toUpperCase(locale));
				noItineraryHolder.arrivalMonth.setText(AppUtils.formatDate(SuggestedItineraryActivity.this.getString(R.string.MMM_y), Long.valueOf(date.getTime()), null, context).toUpperCase(locale));
				noItineraryHolder.arrivalWeekday.setText(AppUtils.formatDate(SuggestedItineraryActivity.this.getString(R.string.EEEE), Long.valueOf(date.getTime()), null, context).toUpperCase(locale));


				calendar.setTimeInMillis(noItineraryHolder.departureTime);
				date = calendar.getTime();
				noItineraryHolder.departureDay.setText(AppUtils.formatDate("dd", Long.valueOf(
						date.getTime()), null, context).toUpperCase(locale));
				noItineraryHolder.departureMonth.setText(AppUtils.formatDate(SuggestedItineraryActivity.this.getString(R.string.MMM_y), Long.valueOf(date.getTime()), null, context).toUpperCase(locale));
				noItineraryHolder.departureWeekday.setText(AppUtils.formatDate(SuggestedItineraryActivity.this.getString(R.string.EEEE), Long.valueOf(date.getTime()), null, context).toUpperCase(locale));

				noItineraryHolder.departureDay.invalidate();
				noItineraryHolder.departureMonth.invalidate();
				noItineraryHolder.departureWeekday.invalidate();
				noItineraryHolder.arrivalDay.invalidate();
				noItineraryHolder.arrivalMonth.invalidate();
				noItineraryHolder.arrivalWeekday.invalidate();

			} else if (itemViewType == IT_TYPE_HEADER) {

				String text = getItem(position).title;
				HeaderHolder headerHolder = (HeaderHolder) holder;
				// A null or empty title sets an empty string, so a recycled holder does not keep
				// the previous header's text.
				if (!StringUtils.isEmpty(text)) {
					headerHolder.titleView.setText(text.toUpperCase());
				} else {
					headerHolder.titleView.setText("");
				}

			} else if (itemViewType == IT_TYPE_ITINERARY) {

				ItineraryItemHolder itineraryItemHolder = (ItineraryItemHolder)holder;
				ItemData item = getItem(position);
				PictureLoader.load(item.imageUrl, itineraryItemHolder.photoView, false);
				itineraryItemHolder.titleView.setText(StringUtils.normalize(item.title));
				itineraryItemHolder.itineraryId = item.itemId;
			} else if (itemViewType == IT_TYPE_SUGGESTION) {

				SuggestedItemHolder suggestedItemHolder = (SuggestedItemHolder)holder;
				ItemData  item = getItem(position);
				// A second URL built from photoIndex is passed only when photoIndex is above 0;
				// otherwise that argument is null.
				PictureLoader.load(item.imageUrl, item.photoIndex >0?ImageUrls.buildImageUrl(item.photoIndex, item.imageUrl):null, suggestedItemHolder.photoView, StoragePaths.getInstance(SuggestedItineraryActivity.this.getApplicationContext()).getImageConfig());
				suggestedItemHolder.titleView.setText(StringUtils.normalize(item.title));
				long duration = item.duration;
				// A duration of 0 or less clears the text, so a recycled holder does not show an
				// earlier row's duration.
				if (duration > 0) {
					suggestedItemHolder.durationView.setText(SuggestedItineraryActivity.this.getString(R.string.Duration_tow_points__STRING, AppUtils.formatDaysHoursMinutes(SuggestedItineraryActivity.this.getApplicationContext(), duration)));
				} else {
					suggestedItemHolder.durationView.setText("");
				}
				String theme = item.theme;
				if (theme != null && theme.length() >0) {
					suggestedItemHolder.themeView.setText(SuggestedItineraryActivity.this.getString(R.string.Topic_tow_points__STRING, theme));
				} else {
					suggestedItemHolder.themeView.setText("");
				}

				String description = item.description;
				// The description view is hidden when the text is null or empty and shown
				// otherwise.
				if (!StringUtils.isEmpty(description)) {
					suggestedItemHolder.descriptionView.setVisibility(View.VISIBLE);
					suggestedItemHolder.descriptionView.setText(description);
				} else {
					suggestedItemHolder.descriptionView.setVisibility(View.GONE);
					suggestedItemHolder.descriptionView.setText(description);
				}
				// The holder's itemId takes the row's shareFlag, not its itemId; the click handler
				// sends this value to analytics and to Trip.setTemplateTrip.
				suggestedItemHolder.itemId = item.shareFlag;
				suggestedItemHolder.slug = item.slug;

			}
		}

		@Override
		public int getItemViewType(int position) {
			ItemData item = getItem(position);
			if (item==null) {
				return -1;
			} else {
				return item.viewType;
			}
		}

		/**
		 * Header rows return 0, the no-itinerary row -1001, and out-of-range positions -1.
		 */
		@Override
		public long getItemId(int position) {
			ItemData item = getItem(position);
			if (item != null) {
				return item.itemId;
			} else {
				return -1;
			}
		}

		@Override
		public int getItemCount() {
			return items != null?items.size():0;
		}

		private ItemData getItem(int position) {
			if (position >=0 && items != null && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public boolean isHeader(int position) {
			return getItemViewType(position) == IT_TYPE_HEADER;
		}

		@Override
		public long getHeaderId(int position) {
			return -1;
		}

		@Override
		public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
			return null;
		}

		@Override
		public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public boolean isStickyEnabled() {
			return true;
		}

		@Override
		public int getSpanCount() {
			return 1;
		}

		@Override
		public int getHeaderIndex(int position) {
			return position;

		}
		@Override
		public int getPositionInSection(int position) {
			return position;
		}

		@Override
		public long getItemHeaderId(int position) {
			return -1;
		}
	}

	/**
	 * Holds the range picked on the no-itinerary row; both times stay -1 until the row is first
	 * bound.
	 */
	public final class NoItineraryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		long arrivalTime = -1;
		long departureTime = -1;
		final TextView arrivalDay;
		final TextView departureDay;
		final TextView departureMonth;
		final TextView arrivalMonth;
		final TextView departureWeekday;
		final TextView arrivalWeekday;

		public NoItineraryHolder(View view) {
			super(view);
			// The add-to-trip block is hidden because this row only offers dates and a create
			// button.
			view.findViewById(R.id.addToTripTL).setVisibility(View.GONE);
			view.findViewById(R.id.createYourItineraryBtn).setOnClickListener(this);
			arrivalDay = (TextView) view.findViewById(R.id.dayNumberArrivalTV);
			departureDay = (TextView) view.findViewById(R.id.dayNumberDepartureTV);
			departureMonth = (TextView) view.findViewById(R.id.mounthDepartureTV);
			arrivalMonth = (TextView) view.findViewById(R.id.mounthArrivalTV);
			departureWeekday = (TextView) view.findViewById(R.id.dayNameDepartureTV);
			arrivalWeekday = (TextView) view.findViewById(R.id.dayNameArrivalTV);
			view.findViewById(R.id.dateTripArrivalLL).setOnClickListener(this);
			view.findViewById(R.id.dateTripDepartureLL).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The constructor registers this listener on the create button and the two date
			// blocks.
			switch (v.getId()) {
			case R.id.geniusLL:
			case R.id.manualyAddPlaceLL:
			case R.id.createYourItineraryBtn:

				// The chosen range is saved into the main trip before any navigation, so the next
				// screen reads these dates.
				final SharePostDao dao = SharePostDao.getInstance(getApplicationContext());
				final Trip trip = Trip.getMain(dao);

				trip.setStartDate(StringUtils.toLocalTime(arrivalTime, false));
				trip.setEndDate(StringUtils.toLocalTime(departureTime, false));
				Trip.saveAndCache(trip, true, dao);

				switch (v.getId()) {
				case R.id.geniusLL:
					onItemPicked(DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE,TRIP_GENIUS);
					break;
				case R.id.manualyAddPlaceLL:
				case R.id.createYourItineraryBtn:
					// With the trip genius setting on, the planning dialog is shown and its
					// callbacks route back to onItemPicked; otherwise a blank itinerary opens
					// directly.
					if (AppSettings.getInstance(getApplicationContext()).tripGeniusEnabled)
						StartPlanningDialog.showStartPlanningDialog(getSupportFragmentManager());
					else
						onItemPicked(DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE,BLANK_ITINERARY);
					break;
				}
				break;

			case R.id.dateTripArrivalLL:
				// true selects the arrival side and passes the current arrivalTime; the departure
				// block passes false and departureTime.
				AppNavigator.showTimeDialog(getSupportFragmentManager(),  true, arrivalTime);
				break;

			case R.id.dateTripDepartureLL:
				AppNavigator.showTimeDialog(getSupportFragmentManager(),  false, departureTime);
				break;
			}
		}
	}

	/**
	 * Item ids handled by onItemPicked; BLANK_ITINERARY is also used as both ids of the login
	 * dialog and as the status that onLoginResult checks.
	 */
	public static final int BLANK_ITINERARY = 12111111;
	public static final int TRIP_GENIUS = 12111112;
	private static final int DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE = 1045;

	@Override
	public void onAddPlaceSelected() {
		onItemPicked(DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE,BLANK_ITINERARY);
	}

	@Override
	public void onTripGeniusSelected() {
		onItemPicked(DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE,TRIP_GENIUS);
	}

	@Override
	public void onItemPicked(int requestCode, int itemId) {
		// Picks with any other request code or item id are ignored.
		if(requestCode == DLG_NOTIFY_ON_EACH_MAIN_TRIP_CHANGE){
			switch (itemId) {
			case BLANK_ITINERARY:
				AppNavigator.openTripByMapMode(this, true);
				break;
			case TRIP_GENIUS:
				// The 30 passed here equals the request code that onActivityResult answers by
				// opening the trip in map mode and finishing.
				AppNavigator.openTripGenius(this, false, 30);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 30 opens the trip and finishes whatever the result code; code 34 does so only on
		// RESULT_OK with a "facebook-session" extra equal to 30.
		switch (requestCode) {

			case 30: {
				AppNavigator.openTripByMapMode(SuggestedItineraryActivity.this, true);
				finish();
				break;
			}
			case 34: {
				if (resultCode == RESULT_OK) {
					if (data != null) {
						int fbRq = data.getIntExtra("facebook-session", -1);
						if (fbRq == 30) {
							AppNavigator.openTripByMapMode(SuggestedItineraryActivity.this, true);
							finish();
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onDateChosen(long time, boolean startDate) {
		// Only one end of the range changes per call, and nothing checks that the end is after the
		// start; the reload rebuilds the adapter so the no-itinerary row shows the new date.
		if (startDate) {
			this.startDate = time;
		} else {
			this.endDate = time;
		}
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Reads the main trip on the main thread when the holder is created, so the range text is set
	 * once per holder, not on each bind.
	 */
	final class ItineraryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final ImageViewWithCallBack photoView;
		public final TextView titleView;
		public final TextView visitView;
		public int itineraryId;

		public ItineraryItemHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			titleView = (TextView) view.findViewById(R.id.titleNameTV);
			visitView = (TextView) view.findViewById(R.id.visitTV);
			final SharePostDao dao = SharePostDao.getInstance(getApplicationContext());
			Trip trip = Trip.getMain(dao);
			long startDate = trip.getStartMillis();
			long endDate = trip.getEndMillis();

			// The range is shown only when both ends are positive; otherwise the layout's own text
			// stays.
			if (startDate > 0 && endDate > 0) {
				visitView.setText(String.format("%s - %s", dateFormat.format(Long.valueOf(startDate)), dateFormat.format(Long.valueOf(endDate))));
			}

			photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
			// The photo height is the screen height divided by AppPreferences.getCodeA(), and the
			// photo container is given the same minimum height.
			final int maxHeight = AppPreferences.getInstance(view.getContext()).screenHeight/AppPreferences.getCodeA();
			photoView.getLayoutParams().height = maxHeight;
			photoView.setImageCallBack(new ImageCallback() {

				@Override
				public void onLoaded() {
				}

				@Override
				public boolean onError() {
					// On a load failure the bitmap is cleared and the default background shown in
					// its place.
					photoView.setImageBitmap(null);
					photoView.setVisibility(View.VISIBLE);
					photoView.setBackgroundResource(R.drawable.default_destination_bkg);
					return false;
				}
			});
			view.findViewById(R.id.photoLL).setMinimumHeight(maxHeight);

		}

		@Override
		public void onClick(View v) {
			Trip trip = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
			// A trip with dates opens in map mode; without dates the departure date dialog is
			// shown with -1 as the current value.
			if (trip.hasDates()) {
				AppNavigator.openTripByMapMode(SuggestedItineraryActivity.this, true);
			} else {
				AppNavigator.showTimeDialog(getSupportFragmentManager(),  false, -1);
			}
		}
	}

	final class SuggestedItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final ImageViewWithCallBack photoView;
		public final TextView titleView;
		public final TextView durationView;
		public final TextView descriptionView;
		public final TextView themeView;
		public int itemId;
		public String slug;

		public SuggestedItemHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			titleView = (TextView) view.findViewById(R.id.titleNameTV);
			durationView = (TextView) view.findViewById(R.id.durationTV);
			themeView = (TextView) view.findViewById(R.id.themeTV);
			descriptionView = (TextView) view.findViewById(R.id.descriptionTV);
			photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);

			final int maxHeight = AppPreferences.getInstance(view.getContext()).screenHeight/AppPreferences.getCodeA();
			photoView.getLayoutParams().height = maxHeight;

			photoView.setImageCallBack(new ImageCallback() {

				@Override
				public void onLoaded() {
				}

				@Override
				public boolean onError() {
					photoView.setImageBitmap(null);
					photoView.setVisibility(View.VISIBLE);
					photoView.setBackgroundResource(R.drawable.default_destination_bkg);
					return false;
				}
			});
			view.findViewById(R.id.photoLL).setMinimumHeight(maxHeight);

		}

		@Override
		public void onClick(View v) {
			// Taps are ignored while a refresh is running.
			if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
				return;
			}

			getApplicationContext();
			new EventBuilder().put("item_id", itemId).put("item_category", "itinerary");
			AnalyticsTracker.trackPage("Itinerary/Suggested/" + slug, false, false, getApplicationContext());

			// The template trip is set in the background and the trip opens in map mode
			// afterwards, unless the activity is closing by then.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					if (!isFinishing()) {
						AppNavigator.openTripByMapMode(SuggestedItineraryActivity.this, false);
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					Trip.setTemplateTrip(itemId, SharePostDao.getInstance(getApplicationContext()));
					return null;

				}
			}.execute();

		}
	}

	/**
	 * Builds rows in this order: the "Your Itinerary" header, then either the no-itinerary row or
	 * one trip row, then, if templates exist, a suggestions header and one row per template. For
	 * example, 1 trip and 3 templates give 6 rows, and no trips with 2 templates give 5.
	 */
	class ItineraryLoader extends AsyncTaskLoader<ArrayList<ItemData>> {

		public ItineraryLoader(Context context) {
			super(context);
		}

		@Override
		public ArrayList<ItemData> loadInBackground() {
			try {
				ArrayList<ItemData> list = new ArrayList<>();
				SharePostDao dao = SharePostDao.getInstance(getContext());
				Cursor iCr = null;
				Cursor cursor = null;
				try {
					iCr = Trip.queryTripList(dao);

					ItemData itemData;

					itemData = new ItemData();
					itemData.title = getString(R.string.Your_Itinerary);
					// The header is added in both branches; a null or empty trip cursor also adds
					// the no-itinerary row.
					if (iCr!=null && iCr.getCount()>0) {

						itemData.viewType = IT_TYPE_HEADER;
						itemData.itemId = 0;
						list.add(itemData);
					} else {

						itemData.viewType = IT_TYPE_HEADER;
						itemData.itemId = 0;
						list.add(itemData);
						itemData = new ItemData();

						itemData.itemId = IT_ID_NO_ITINRARY;
						itemData.viewType = IT_ID_NO_ITINRARY;
						list.add(itemData);

					}

					// Only the cursor's first row is read, by column position 0, 1, 3 and 4, so
					// those positions must match the query's column order.
					if (iCr!=null && iCr.moveToNext() && !isFinishing()) {
						itemData = new ItemData();
						itemData.viewType = IT_TYPE_ITINERARY;
						itemData.title = StringUtils.normalize(iCr.getString(1));
						itemData.itemId = iCr.getInt(0);
						itemData.imageUrl = iCr.getString(3);
						itemData.photoIndex = iCr.getInt(4);
						list.add(itemData);

					}

				} catch (Exception e) {
					AppUtils.logError(e, false);
				} finally {
					AppUtils.closeCursor(iCr);
				}

				// isFinishing refers to the enclosing activity; once it is closing, the rows built
				// so far are returned without querying templates.
				if (isFinishing()) {
					return list;
				}

				try {
					cursor = Trip.queryTemplateTrips(dao);

					// The suggestions header is added only when at least one template row exists.
					if (cursor!=null && cursor.getCount()>0 && !isFinishing()) {
						ItemData itemData = new ItemData();
						itemData.title = getString(R.string.Suggested_Itineraries);
						itemData.itemId = 0;
						itemData.viewType = IT_TYPE_HEADER;
						list.add(itemData);

						ItemData itemDataFull;
						while (cursor.moveToNext() && !isFinishing()) {

							itemDataFull = new ItemData();
							itemDataFull.viewType = IT_TYPE_SUGGESTION;
							itemDataFull.title = cursor.getString(1);
							itemDataFull.duration = cursor.getInt(2);
							itemDataFull.theme = cursor.getString(3);
							itemDataFull.description = cursor.getString(4);
							itemDataFull.itemId = cursor.getInt(0);
							itemDataFull.slug = cursor.getString(7);
							itemDataFull.imageUrl = cursor.getString(6);
							itemDataFull.photoIndex = cursor.getInt(8);
							// shareFlag is the only column read by name; if it is missing,
							// getColumnIndex gives -1, the read throws, and the catch keeps the
							// rows added so far.
							itemDataFull.shareFlag = cursor.getInt(cursor.getColumnIndex("ztrip_zidshare"));

							list.add(itemDataFull);

						}
					}
				} catch (Exception e) {
					AppUtils.logError(e, false);

				} finally {
					AppUtils.closeCursor(cursor);
				}

				return list;

			} catch (Exception e) {
				// Any other failure returns null, and onLoadFinished then clears the adapter.
				AppUtils.logError(e, false);
				return null;
			}

		}

		@Override
		public void onStartLoading() {
			super.onStartLoading();
			// forceLoad runs on every start, so a cached result is never reused.
			forceLoad();
		}
	}

	/**
	 * The types are distinct negative values, except the header, which is 0 and so equals
	 * ItemData's default viewType.
	 */
	public static final int IT_TYPE_ITINERARY = -442;
	public static final int IT_TYPE_SUGGESTION = -443;
	public static final int IT_TYPE_HEADER = 0;
	public static final int IT_TYPE_BUY_ITINERARY = -441;
	public static final int IT_ID_NO_ITINRARY = -1001;

	private StickyListHeadersRecyclerGridView itineraryList;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public Loader<ArrayList<ItemData>> onCreateLoader(int id, Bundle args) {
		return new ItineraryLoader(this) { }; // anonymous: LoaderManager refuses a non-static member class

	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ItemData>> loader, ArrayList<ItemData> items) {
		if (!isFinishing() && itineraryList != null) {
			// For a saved position p the list jumps to p only if 0 < p < size, and the key is then
			// removed; for example p 5 with 8 rows selects 5, while p 9 with 8 rows selects 0 and
			// the key stays.
			if (items != null && !items.isEmpty()) {
				itineraryList.setAdapter(new ItineraryAdapter(items));
				final String key = selectionKey();
				final int codeA = session.readInt(key, 0);
				int size = items.size();
				if (codeA > 0 && size > 0 && codeA < size) {
					itineraryList.setSelection(codeA);
					session.removeKey(key);
				} else {
					itineraryList.setSelection(0);
				}
			} else {
				// A null or empty result removes the adapter, leaving an empty list.
				itineraryList.setAdapter(null);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ItemData>> loader) {
		if (!isFinishing() &&  itineraryList != null) {
			itineraryList.setAdapter(null);
		}
	}

	@Override
	public void onLoginResult(int requestId, int status) {
		// Only a status equal to BLANK_ITINERARY continues; requestId is not checked.
		if (status == SuggestedItineraryActivity.BLANK_ITINERARY) {
			openItineraryIfOnline();
		}
	}

	/**
	 * Stops if offline (an error is shown) or if the upgrade dialog is shown; a user with an
	 * account loads the trip with this activity's intent, and a user without one gets the login
	 * dialog.
	 */
	void openItineraryIfOnline() {
		if (checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
			if (!showUpgradeDialog()) {
				if (AppPreferences.hasAccount(getApplicationContext())) {
					AppNavigator.openLoadTrip(this, getIntent());
				} else {
					LoginSelectionDialog.showDialog(getSupportFragmentManager(), SuggestedItineraryActivity.BLANK_ITINERARY,SuggestedItineraryActivity.BLANK_ITINERARY);
				}
			}
		}
	}

	@Override
	public void onBackNavigate() {
		// The saved position is removed and the flag set before leaving, so the onPause that
		// follows does not save it again.
		session.removeKey(selectionKey());
		returningFromGuide = true;
		AppNavigator.startActivity(this, GuideActivity.class, true);
	}
}
