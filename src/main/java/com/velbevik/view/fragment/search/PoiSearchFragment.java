/*
 * Lists points of interest whose text matches what the user types. Each text change stores the
 * query and reschedules a delayed runnable. When the runnable runs, it restarts loader 0 with the
 * query in a bundle, and the loader's background task builds a cursor from LocationCursorSource
 * using the last known location. onLoadFinished swaps that cursor into PoiCursorAdapter, which
 * resolves column indexes once per cursor and fills each row's view holder, and then the footer
 * state is updated. Dialog and detail callbacks rerun the same search, and row taps reach the
 * search listener through ItemClickListener.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.cursor.LocationCursorSource;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.fragment.browse.DateRangePicker;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.poi.PoiDialog;
import com.velbevik.AppNavigator;

public final class PoiSearchFragment extends BaseMtripFragment
		implements androidx.loader.app.LoaderManager.LoaderCallbacks, AlertFragment.AlertListener, PoiDetailFragment.Listener, PoiDialog.PoiListener,
		SearchFragment.Refreshable
{
	/**
	 * Bundle key for the search text, used both in the fragment arguments and in the loader
	 * arguments; getArgumentKey exposes it.
	 */
	private static final String ARGUMENT_KEY = "facebook-session";

	/**
	 * Argument key for the flag that adds the POI footer; newInstance always sets it to true.
	 */
	private static final String MAP_MODE = "KY_MAP_MODE";

	private PoiCursorAdapter adapter;

	/**
	 * Package-private so that ClearClickListener can empty it.
	 */
	EditText searchEdit;

	private ListView listView;

	/**
	 * Latest search text, written by onCreate, the text watcher and scheduleSearch, and read when
	 * the delayed runnable fires and by ItemClickListener.
	 */
	String query;

	/**
	 * Set by the loader's background task for each search; bindView reads it, and while it is null
	 * every row shows an empty distance.
	 */
	private Location location;

	private LayoutInflater inflater;

	private View poiFooter;
	private View streetFooter;
	private View clearButton;
	/**
	 * Package-private so that ClearClickListener can hide it; it is shown while typing and hidden
	 * by updateFooterVisibility once a load finishes or resets.
	 */
	View loadingView;

	private boolean mapMode;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler;

	/**
	 * Read from preferences on each onViewCreated and used to format row distances.
	 */
	private boolean metricUnits;

	private Runnable searchRunnable;

	/**
	 * Primary key of the main trip, fetched once by the loader; -3 until then. A row counts as
	 * visited only when its visit trip equals this id.
	 */
	private int tripId = -3;
	private boolean initialized = false;

	@Override
	public void onLoadFinished(androidx.loader.content.Loader loader, Object data)
	{
		final Cursor c = (Cursor) data;
		// loadInBackground returns null for empty or hint text, so this empties the list;
		// swapCursor also rebinds the column indexes to the new cursor.
		adapter.swapCursor(c);
		listView.setAdapter(adapter);

		// Hides the spinner that the text watcher showed and updates the footer.
		updateFooterVisibility();
	}

	public PoiSearchFragment()
	{
		// The task does nothing once the activity is gone; otherwise it restarts loader 0, so a
		// new query replaces any load still running.
		searchRunnable = new Runnable()
		{
			@Override
			public void run()
			{
		        if (isActivityGone())
		        {
		            return;
		        }

				// The query is read when the task runs, not when it is posted, so after several
				// quick edits the loader searches only the last text.
				final Bundle args = new Bundle();
				args.putString(PoiSearchFragment.ARGUMENT_KEY, query);
				getLoaderManager().restartLoader(0, args, PoiSearchFragment.this);
			}

		};

		handler = new Handler();
	}

	/**
	 * Builds a fragment with the given initial query and map mode switched on, so onViewCreated
	 * adds the POI footer with its add-place button.
	 */
	public static PoiSearchFragment newInstance(String searchQuery)
	{
		final PoiSearchFragment fragment = new PoiSearchFragment();
		final Bundle args = new Bundle();
		args.putString(ARGUMENT_KEY, searchQuery);
		args.putBoolean(MAP_MODE, true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();

		// Without arguments, query stays null and mapMode false, so no initial search runs and the
		// POI footer is not added.
		if (arguments != null)
		{
			query = arguments.getString(ARGUMENT_KEY);
			mapMode = arguments.getBoolean(MAP_MODE);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Loader 0 is destroyed and references are dropped; with handler and searchRunnable now
		// null, later scheduleSearch calls post nothing.
		final androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(0);

		inflater = null;
		adapter = null;
		query = null;
		listView = null;
		location = null;
		handler = null;
		streetFooter = null;
		poiFooter = null;
		searchRunnable = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View result = inflater.inflate(R.layout.search_poi_fragment_new, container, false);

		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		metricUnits = AppPreferences.isMetricDistance(getContext());

		loadingView = view.findViewById(R.id.waitingPB);

		searchEdit = (EditText) view.findViewById(R.id.searchEditText);

		// The clear button starts hidden; onTextChanged shows it once the text is not blank.
		clearButton = view.findViewById(R.id.cleanITV);
		clearButton.setOnClickListener(new ClearClickListener(this));
		clearButton.setVisibility(View.GONE);

		// Each edit stores the text in query and reschedules the search. The spinner shows on
		// each change and hides when the load finishes.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after)
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count)
			{
                // Edits after the activity is gone change neither the clear button nor the query.
                if (isActivityGone())
                {
                    return;
                }

				boolean empty = AppUtils.isBlank(s);

				if (clearButton != null)
				{
					// INVISIBLE rather than GONE keeps the button's space, so the field does not
					// shift while typing.
					clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
				}

				query = s.toString();
				scheduleSearch(query);
			}
		});

		// setText fires this watcher, so restoring the initial query also schedules the first
		// search.
		if (!StringUtils.isEmpty(query))
		{
			searchEdit.setText(query);
		}

		listView = (ListView) view.findViewById(R.id.poinOfInterestLV);
		listView.setOnItemClickListener(new ItemClickListener(this));

		// Footers are inflated with the list as parent for layout parameters but are not attached;
		// addFooterView attaches them.
		poiFooter = getInflater().inflate(R.layout.more_search_poi_list_activity_footer_view,
				listView, false);
		streetFooter = getInflater().inflate(R.layout.more_search_street_list_activity_footer_view,
				listView, false);
		// The POI footer is added only in map mode; the street footer is always added. Both start
		// with their inner part hidden.
		if (mapMode)
		{
			listView.addFooterView(poiFooter);
		}
		listView.addFooterView(streetFooter);

		streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);

		poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
		View addAPlaceBtn = poiFooter.findViewById(R.id.addAPlaceBtn);
		addAPlaceBtn.setOnClickListener(new AddPlaceClickListener(this));

		// The adapter starts with no cursor; the first load finish swaps one in.
		adapter = new PoiCursorAdapter();
		listView.setAdapter(adapter);

		// show keyboard if fragment is visible
		if (getUserVisibleHint())
		{
			KeyboardUtils.showKeyboard(searchEdit);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Analytics.trackScreen("Search POI");
	}

	// restarts the search after a short delay
	public final void scheduleSearch(String query)
	{
        if (isActivityGone())
        {
            return;
        }

		this.query = query;

		if (handler != null && searchRunnable != null)
		{
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 700L);
		}
	}

	public final LayoutInflater getInflater()
	{
		// The inflater is taken lazily from the activity, so the first call needs an attached
		// activity; the cached value is cleared in onDestroy.
		if (inflater == null)
		{
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		return inflater;
	}

	@Override
	public void onDialogDismissed(int alertWhat)
	{
		// Shows an alert for the given code on this fragment's child fragment manager.
		AlertFragment.show(getChildFragmentManager(), alertWhat);
	}

	@Override
	public void onPoiSelected(int objectId, int typeId, boolean animate)
	{
		// Opens the selected POI on this fragment's child fragment manager.
		AppNavigator.showPoiFragment(-1,objectId, typeId, -1, getChildFragmentManager(), false);
	}

	@Override
	public void refresh()
	{
        // SearchFragment calls this on each page refresh; it only brings up the keyboard for the
        // search field.
        if (isActivityGone())
        {
            return;
        }

		KeyboardUtils.showKeyboard(searchEdit);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, final Bundle args)
	{
		// The loader id is ignored; the search text arrives through the args bundle built by
		// searchRunnable.
		return new CursorAsyncLoader(getActivity())
		{
			@Override
			public void onStartLoading()
			{
				super.onStartLoading();
			}

			// builds the result cursor for the current search text
			@Override
			public Cursor loadInBackground()
			{
				// The main trip id is fetched on the loader thread once per fragment; initialized
				// is never reset, so later searches reuse the same id.
				if(!initialized){
					tripId = Trip.getMain(SharePostDao.getInstance(PoiSearchFragment.this.getContext())).primaryKey;
					initialized = true;
				}

				final String searchText = args
						.getString(PoiSearchFragment.ARGUMENT_KEY);

				// The hint comparison ignores case; a null result reaches onLoadFinished and
				// empties the list.
				if (StringUtils.isEmpty(searchText)
						|| searchText
								.equalsIgnoreCase(PoiSearchFragment.this.getString(R.string.Search_Poi_or_street_by_name)))
				{
					// nothing to search for empty or hint text
					return null;
				}

				// The location is stored in the field here so bindView can compute distances for
				// this result set.
				location = LocationProvider.getInstance().getLastLocation();
				final LocationCursorSource source = new LocationCursorSource(location);

				// Only the location given to the source, the DAO and the search text vary between
				// searches; every other argument is fixed.
				Cursor c = source.query(null, -1, null, null, null, SharePostDao.getInstance(PoiSearchFragment.this.getContext()), 0, searchText, 1, null, -1, null, null, -1, false);
				return AppUtils.rewindCursor(c);
			}
		};
	}


	@Override
	public void onLoaderReset(androidx.loader.content.Loader loader)
	{
		// The list is emptied when the loader is reset, and the footer state follows the empty
		// adapter.
		adapter.swapCursor(null);
        updateFooterVisibility();
	}

	/**
	 * Hides the spinner. In map mode the POI footer's inner part is shown only when there are no
	 * rows: 0 results shows it, 3 results hide it. The street footer's inner part is kept hidden,
	 * and outside map mode the footers are left as they are.
	 */
	private void updateFooterVisibility()
	{
		if(loadingView != null){loadingView.setVisibility(View.INVISIBLE);}
		if (mapMode)
		{
			final View hackFooter = poiFooter.findViewById(R.id.hackFooterToHideLL);

			hackFooter
					.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE
							: View.VISIBLE);

			streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPoiDetailClosed(int objectId, boolean newPoi)
	{
		// Reruns the current query so edits made in the detail screen show up in the list.
		scheduleSearch(query);
	}

	@Override
	public void onPoiListChanged()
	{
		// Reruns the current query after the POI list changes.
		scheduleSearch(query);
	}

	/**
	 * Binds search result rows. Column indexes are looked up once per cursor in bindColumns, which
	 * swapCursor and changeCursor call, and are then reused for every row.
	 */
	final class PoiCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter
	{
		/**
		 * Taken from AppSettings and used only for the city area text; distances use metricUnits
		 * from preferences instead.
		 */
		private final boolean metric;

		private int idColumn;
		private int municipalityColumn;
		private int pictureColumn;
		private int nameColumn;
		private int ratingColumn;
		private int categoryColumn;
		private int distanceColumn;
		private int longitudeColumn;
		private int latitudeColumn;
		private int priceRangeColumn;
		private int cityAreaColumn;
		private int idMtripColumn;
		private int subjectIdColumn;
		private int visitedColumn;
		private int usedInTripColumn;
		private int visitTripColumn;
		private int favoriteColumn;
		private int symbolColumn;
		private int hasYelpColumn;
		private int pictureIdColumn;


		public PoiCursorAdapter()
		{
			// Built with a null cursor, so bindColumns returns early here and every index stays 0
			// until a cursor arrives.
			super(getActivity().getApplicationContext(), R.layout.more_search_poi_list_activity_row, null);

			bindColumns(null);

			metric = AppSettings.getInstance(PoiSearchFragment.this.getContext()).metricDistance;
		}

		private void bindColumns(Cursor cursor)
		{
			// With a null cursor or a gone activity, the indexes from the previous cursor are
			// kept.
			if (cursor == null || isActivityGone())
			{
				return;
			}

			// getColumnIndex gives -1 for a missing column; of these, only distanceColumn is
			// checked for -1 in bindView.
			idColumn = cursor.getColumnIndex("_id");
			municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
			nameColumn = cursor.getColumnIndex("ZA_ZNAME");
			ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
			categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
			distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
			latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
			priceRangeColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
			usedInTripColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
			cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
			subjectIdColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
			idMtripColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
			favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
			visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
			visitTripColumn = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
			symbolColumn = cursor.getColumnIndex("ZSYMBOL");
			hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
			pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
		{
			// Each row gets its own holder as its tag, which bindView fills and ItemClickListener
			// reads.
			final View view = getInflater().inflate(R.layout.more_search_poi_list_activity_row, null, false);

			view.setTag(new PoiViewHolder(view));
			return view;
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor)
		{
			PoiViewHolder holder = (PoiViewHolder) view.getTag();

			holder.poiId = cursor.getInt(idColumn);
			TextView distanceTextView = holder.distanceView;
			distanceTextView.setVisibility(View.VISIBLE);

			String localAreaName = cursor.getString(nameColumn);
			// Visited only when the visit flag is 1 and the visit belongs to the main trip: flag 1
			// with visit trip 5 while tripId is 7 shows as not visited.
			boolean visited = cursor.getInt(visitedColumn) == 1 && tripId == cursor.getInt(visitTripColumn) ;


			holder.subjectId = cursor.getInt(subjectIdColumn);
			holder.photoView.symbol = cursor.getString(symbolColumn);
			PictureLoader.load(holder.photoView, cursor.getString(pictureColumn),cursor.getInt(pictureIdColumn));

			if (visited)
			{
				holder.visitedView.setVisibility(View.VISIBLE);
			} else {
				holder.visitedView.setVisibility(View.INVISIBLE);
			}

			holder.titleView.setText(localAreaName);

			holder.ratingView.setVisibility(View.VISIBLE);
			holder.ratingView.setRating(cursor.getFloat(ratingColumn));


			// The favorite flag is read as a float and shown only when it equals exactly 1.
			final float isFavorite = cursor.getFloat(favoriteColumn);
			if(isFavorite == 1){
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteIcon.setVisibility(View.INVISIBLE);
			}

			holder.useInTripIcon.setVisibility(cursor.getInt(usedInTripColumn) == 1 ? View.VISIBLE : View.INVISIBLE);


			holder.addressView.setText(cursor.getString(categoryColumn));
			//This is to format city area
			DateRangePicker.setCityAreaText(holder.cityAreaView, metric, cursor, municipalityColumn, cityAreaColumn);
			TextView distance = distanceTextView;
			final Location location = PoiSearchFragment.this.location;

			// There are three cases. With no location, the text is empty. With a location but no
			// distance column, the distance is computed from the row's coordinates. Otherwise the
			// stored distance column is converted and formatted.
			if (location == null || distanceColumn == -1)
			{
				if (location == null)
				{
					distance.setText("");
				}
				else
				{
					double longitude = cursor.getDouble(longitudeColumn);
					double latitude = cursor.getDouble(latitudeColumn);

					distance.setText(LocationUtils
							.formatDistance(
									context,
									LocationUtils.distanceBetween(
											location.getLatitude(),
											location.getLongitude(),
											latitude,
											longitude), metricUnits));
				}
			}
			else
			{
				distance.setText(LocationUtils
						.formatDistance(
								context,
								LocationUtils.convertDistance(cursor
										.getDouble(distanceColumn)),metricUnits));
			}

			// A price range above 0 shows the icon for that range; 0 or less hides it but keeps
			// its space.
			final int priceRange = cursor.getInt(priceRangeColumn);

			if (priceRange > 0)
			{
				PriceIconTextView priceIV = holder.priceView;

				priceIV.setPriceRange(priceRange, false);
				priceIV.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.priceView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void changeCursor(final Cursor cursor)
		{
	        // Once the activity is gone, neither the indexes nor the cursor change, so the old
	        // cursor stays in place.
	        if (isActivityGone())
	        {
	            return;
	        }

			bindColumns(cursor);
			super.changeCursor(cursor);
		}

		@Override
		public Cursor swapCursor(final Cursor cursor)
		{
			// Indexes are rebound before the swap, so they match the new cursor before any row is
			// bound from it; the old cursor is returned, not closed.
			bindColumns(cursor);
			return super.swapCursor(cursor);
		}
	}

	/**
	 * Keeps a row's child views, found once in newView, together with the poiId and subjectId that
	 * bindView sets for click handling.
	 */
	static final class PoiViewHolder
	{

		public final TextView distanceView;
		public final TextView titleView;
		public RatingTextView ratingView;
		public final TextView addressView;
		public TextView cityAreaView;
		public PriceIconTextView priceView;
		public View favoriteIcon;
		public final PositionImageView photoView;
		public int subjectId;
		public int poiId;
		public final TextView visitedView;
		public final TextView chevronView;
		public View useInTripIcon;

		public PoiViewHolder(View view)
		{
			cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
			distanceView = (TextView) view.findViewById(R.id.poiDistanceTV);
			titleView = (TextView) view.findViewById(R.id.poiTitleTV);
			ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
			addressView = (TextView) view.findViewById(R.id.poiAdressTV);
			priceView = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
			favoriteIcon = view.findViewById(R.id.favoriteIV);
			useInTripIcon = view.findViewById(R.id.useInTripIV);
			photoView = (PositionImageView) view.findViewById(R.id.photoIV);
			visitedView = (TextView) view.findViewById(R.id.checkVisiteIV);
			chevronView = (TextView) view.findViewById(R.id.chevronTV);
		}
	}

	/**
	 * Gives other classes the key that newInstance and the loader use for the search text.
	 */
	public static String getArgumentKey()
	{
		return ARGUMENT_KEY;
	}
}
