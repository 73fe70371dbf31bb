/*
 * Shows the user's trips fetched from the server and opens one when it is tapped. initBilling
 * builds the views and starts loader 0. That loader's AsyncTaskLoader fetches the feed, parses the
 * trips and imports points and pictures in the background. onLoadFinished then installs a
 * TripAdapter or shows the empty view. Swiping and the refresh button restart the same loader.
 * Tapping a row runs TripOpenTask, which imports that trip and, on success, opens the trip map.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.AppNavigator;
import com.velbevik.api.TripSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.ServiceCallback;
import com.velbevik.guides.R;
import com.velbevik.poi.TripSummary;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LoadTripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<ArrayList<TripSummary>> {


	private StickyListHeadersRecyclerGridView rvList;
	private DateFormat dateFormat;
	/**
	 * Read by the static reloadTrips helper and by onLoadFinished, which turns its spinner off
	 * after every load.
	 */
	SwipeRefreshLayout swipeRefresh;
	private View emptyView;

	private DotProgressView loadingView;

	@Override
	public void onLoadFinished(Loader<ArrayList<TripSummary>> loader, ArrayList<TripSummary> list) {
		// The finally block stops the swipe spinner even when building the adapter throws.
		try {
			if (!isFinishing()) {
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}

				// A null list (no feed, activity finishing, or server result 203) and an empty
				// list both land here and show the empty view.
				if (list != null && list.size() > 0) {

					final TripAdapter adapter = new TripAdapter(list);
					rvList.setAdapter(adapter);

				} else {
					if (rvList != null) {
						rvList.setAdapter(null);
					}
					emptyView.setVisibility(View.VISIBLE);
				}

			}

		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			swipeRefresh.setRefreshing(false);

		}
	}

	@Override
	public void onBackNavigate() {

		try {
			// Returns to a parent screen only when the caller passed one as a parcelable extra.
			// finish runs in the finally block whether or not that start succeeded.
			if (getIntent().hasExtra("KY_PARENT_INTENT")) {
				final Intent i = getIntent().getParcelableExtra("KY_PARENT_INTENT");
				startActivity(i);
			}

		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			finish();
		}

	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		// Loader id 0 matches the id used by initLoader and restartLoader throughout this class.
		getSupportLoaderManager().destroyLoader(0);

		if (rvList != null) {
			rvList.release();
		}

		rvList = null;
		swipeRefresh = null;
		dateFormat = null;
		emptyView = null;
		loadingView = null;
 
	}

	@Override
	public Loader<ArrayList<TripSummary>> onCreateLoader(int id, Bundle args) {

		final Loader<ArrayList<TripSummary>> loader = new AsyncTaskLoader<ArrayList<TripSummary>>(this) {
		
			@Override
			public ArrayList<TripSummary> loadInBackground() {


				final ArrayList<TripSummary> list = new ArrayList<>();
				try {

					// The same parser is handed to every TripSummary and to the import call, so
					// all server timestamps are read in this pattern, which has no zone part.
					final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					final SharePostDao database = SharePostDao.getInstance(getApplicationContext());
					final JSONObject feed = TripSync.fetchUserItineraries(getApplicationContext(), database);
					if (feed != null && !isFinishing()) {

						// Result code 203 makes the loader log the user out and return null, which
						// onLoadFinished treats like an empty result.
						if (feed.optInt("result") == 203) {
							AppPreferences.getInstance(getApplicationContext()).logout(getApplicationContext(),
									SharePostDao.getInstance(getApplicationContext()));
							return null;
						} else {
							final JSONArray tripsJsonArray = feed.optJSONArray("trips");
							if (tripsJsonArray != null) {
								final int count = tripsJsonArray.length();
								for (int i = 0; i < count; i++) {
									// Stops parsing once the activity is finishing; the trips
									// parsed so far are still returned.
									if (isFinishing()) {
										break;
									}
									final TripSummary trip = new TripSummary(tripsJsonArray.getJSONObject(i), parser);
									list.add(trip);
								}
							}

							// Runs for every non-null feed other than a 203, even when it has no
							// trips array. Of the callback's hooks, only isActive has a body,
							// which reports whether the activity is still alive.
							TripSync.importPoisAndPictures(parser,database, feed.optJSONArray("user_pois"),getApplicationContext(), new ServiceCallback() {

								@Override
								public void run() {

								}

								@Override
								public boolean isActive() {
									return !isFinishing();
								}

								@Override
								public void onResult(double[] position, String address, ApiResult res) {

								}
							});

						}
					} else {
						return null;
					}

				} catch (Exception ex) {
					// Any exception, such as a malformed trip entry, is logged, and the trips
					// parsed before it are returned.
					AppUtils.logError(ex, false);
				}
				
				return list;
			}

			@Override
			public void onStartLoading() {
				super.onStartLoading();
				// Hides the empty view and forces a fetch on every start, so a restart never
				// reuses the previous result.
				emptyView.setVisibility(View.GONE);
				forceLoad();
			}

		};
		return loader;
	}


	@Override
	public void onLoaderReset(Loader<ArrayList<TripSummary>> loader) {
		if (isFinishing()) {
			return;
		}
		if (rvList != null) {
			rvList.setAdapter(null);
		}
	}


	@Override
	public void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		setContentView(R.layout.guide_load_trip_activity);

		this.loadingView = findViewById(R.id.loadingViewProgress);
		loadingView.setVisibility(View.VISIBLE);

		this.emptyView = findViewById(R.id.no_itinerarie_found_ll);
		emptyView.setVisibility(View.GONE);

		this.dateFormat = AppUtils.getDateFormat(getApplicationContext());
		this.swipeRefresh = findViewById(R.id.swiperefresh);
		swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
		swipeRefresh.setDistanceToTriggerSync(
				AppUtils.convertDpToPx(128, getResources().getDisplayMetrics()));
		swipeRefresh.setOnRefreshListener(new TripRefreshListener(this));

		rvList = findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.setup(rvList,getApplicationContext(),false,2);

		findViewById(R.id.refreshBtn).setOnClickListener(new TripReloadClickListener(this));

		// initLoader reuses loader 0 if it already exists; otherwise it creates it through
		// onCreateLoader.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Swipe path: the layout has already shown its own spinner, so only the loader is restarted.
	 */
	static void refreshFromSwipe(LoadTripActivity activity) {
		activity.getSupportLoaderManager().restartLoader(0, null, activity);
	}

	/**
	 * Button path: turns the spinner on by hand, then restarts loader 0; onLoadFinished turns it
	 * off again.
	 */
	static void reloadTrips(LoadTripActivity activity) {
		activity.swipeRefresh.setRefreshing(true);
		activity.getSupportLoaderManager().restartLoader(0, null, activity);
	}


	private final class TripAdapter  extends RecyclerView.Adapter {
		private final ArrayList<TripSummary> trips;

		private TripAdapter(ArrayList<TripSummary> list) {
			this.trips = list;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.guide_load_trip_items, parent, false);
			return new TripViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// getTrip returns null for out-of-range positions, which leaves the row unbound.
			final TripSummary trip = this.getTrip(position);
			if (trip == null) {
				return;
			}

			final TripViewHolder viewHolder = (TripViewHolder) holder;
			viewHolder.position = position;

			viewHolder.titleView.setText(trip.name);

			if (dateFormat != null) {
				// Shows the start and end dates joined by a hyphen in the device date format; the
				// date line is not set while dateFormat is null.
				viewHolder.dateView.setText(String.format("%s-%s", dateFormat.format(trip.startDate),	dateFormat.format(trip.endDate)));
			}

		}

		@Override
		public long getItemId(int position) {
			final TripSummary trip = this.getTrip(position);
			if (trip != null) {
				// The trip's shareId is the item id; a missing trip yields -1.
				return trip.shareId;
			}
			return -1;
		}

		@Override
		public int getItemCount() {
			return this.trips != null ? trips.size() : 0;
		}

		final TripSummary getTrip(int position) {
			if (position >= 0 && this.trips != null && position < trips.size()) {
				return trips.get(position);
			} else {
				return null;
			}
		}

		final class TripViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {


			/**
			 * The row index is recorded at bind time and used on click to pick the trip to import.
			 */
			int position;
			public final TextView titleView;
			public final TextView dateView;

			public TripViewHolder(View v) {
				super(v);
				titleView = v.findViewById(R.id.titleNameTV);
				dateView = v.findViewById(R.id.dateTV);
				v.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				(new TripOpenTask()).execute(getTrip(position));

			}

		}

	}



	/**
	 * Imports one tapped trip in the background. The list is disabled and message 145 is posted
	 * beforehand. Afterwards it posts 145 again through postArg, re-enables the list and, if the
	 * import returned true, tracks the load and opens the trip map.
	 */
	final class TripOpenTask extends AsyncTask {

		@Override
		protected void onPreExecute() {

			rvList.setEnabled(false);

			LoadTripActivity.this.postEmptyMessage(145);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params[0] is the TripSummary passed to execute by the row click. The returned value
			// is cast to Boolean and unboxed in onPostExecute.
			return TripSync.importTrip((TripSummary) params[0], SharePostDao.getInstance(getApplicationContext()));
		}

		@Override
		protected void onPostExecute(Object result) {

			final Boolean ok = (Boolean) result;

			// When the activity is finishing, nothing more happens: the list stays disabled and no
			// trip is opened.
			if (!LoadTripActivity.this.isFinishing()) {

				LoadTripActivity.this.postArg(145);
				rvList.setEnabled(true);

				if (ok) {

					LoadTripActivity.this.getApplicationContext();
					new EventBuilder().put("item_category", "itinerary").put("action", "load");
					AnalyticsTracker.trackEvent("Itinerary",
							"Load",
							"",
							true,
							false, LoadTripActivity.this.getApplicationContext());

					AppNavigator.openTripByMapMode(LoadTripActivity.this, true);

				}

			}

		}

	}

}
