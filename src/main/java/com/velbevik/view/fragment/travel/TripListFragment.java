/*
 * A list of either coming or past trips, chosen by a boolean argument, read from a local database
 * cursor through loader id 0. onActivityCreated starts the loader. onLoadFinished either creates
 * the adapter or swaps its cursor, restores a saved scroll position, and then, depending on the
 * parent's LoadingStateListener, stops the spinner or keeps it running. Pull-to-refresh and a
 * dismissed delete dialog both turn the spinner on and ask the parent for a refresh through
 * onRefreshRequested, and reloadTrips restarts the loader. The comingTrips flag decides the query,
 * the empty-state text, the scroll key, the row layout and the view holder type.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.GuideActions;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.CursorAsyncLoader;

import java.text.DateFormat;
import java.util.Date;

public final class TripListFragment extends BaseMtripFragment
        implements LoaderManager.LoaderCallbacks, DeleteTripDialog.DeleteResultListener, TripFragmentContract {
    StickyListHeadersRecyclerGridView tripRecyclerView;
    SwipeRefreshLayout refreshLayout;
    private DateFormat dateFormat;
    private boolean comingTrips;
    private int userId;
    private TripAdapter adapter;

    /**
     * showComingTrips is stored under the "facebook-session" key, which is the key onCreate reads
     * to set comingTrips.
     */
    public static TripListFragment newInstance(boolean showComingTrips, boolean executeFetch) {
        TripListFragment f = new TripListFragment();
        Bundle args = new Bundle();
        args.putBoolean("facebook-session", showComingTrips);
        args.putBoolean("EXECUTE_FETCH_OPERATION", executeFetch);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A long date format in the default locale, used by both row types to format trip dates.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        Bundle args = getArguments();
        // If the arguments are missing, the fragment falls back to the past-trips list.
        comingTrips = args != null && args.getBoolean("facebook-session");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Id 0 matches the id used by initLoader and restartLoader.
        getLoaderManager().destroyLoader(0);
        tripRecyclerView = null;
        dateFormat = null;
        refreshLayout = null;
        adapter = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_travel_past_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        // The spinner starts on so it shows while the first load runs. onLoadFinished decides
        // whether to turn it off.
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setDistanceToTriggerSync(appData.dp150Px);
        // A pull hides the empty view, turns the spinner on and notifies the parent listener.
        refreshLayout.setOnRefreshListener(new TripRefreshListener(this));

        tripRecyclerView = view.findViewById(R.id.recyclerViewList);
        TextView tvStatus = view.findViewById(R.id.tripTextStatusTV);
        // The empty-state text depends on which list this fragment shows, and is shown in upper
        // case.
        tvStatus.setText(getString(comingTrips ? R.string.You_have_no_coming_trips : R.string.No_past_trips)
                .toUpperCase());
        tripRecyclerView.setEmptyView(view.findViewById(R.id.emptyView));
        UtilsRecyclerView.setup(tripRecyclerView, getContext(), false, 33);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // userId is read before loading starts, because binding coming trips compares it with each
        // trip's owner.
        userId = AppPreferences.getUserId(getContext());
        refreshLayout.setRefreshing(true);
        // LoaderManager.initLoader reuses an existing loader with id 0 if there is one, instead of
        // querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tripRecyclerView != null) {
            // The first visible row is saved under a key for each list type, and onLoadFinished
            // restores it once.
            appData.writeInt(getScrollStateKey(), tripRecyclerView.getFirstVisiblePosition());
        }
    }

    private String getScrollStateKey() {
        // For example, the key is "KY_KEY_SCROLL_STATE_LTPFtrue" for coming trips and "…false" for
        // past trips, so the two lists keep separate positions.
        return "KY_KEY_SCROLL_STATE_LTPF" + comingTrips;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // comingTrips selects which trips the query returns, and the cursor is passed
                // through AppUtils.rewindCursor before it reaches the adapter.
                return AppUtils.rewindCursor(VoyageQueries.queryVoyageList(
                        SharePostDao.getInstance(TripListFragment.this.getContext()), comingTrips));
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Results that arrive after the views or the activity are gone are dropped without
        // touching the adapter.
        if (isActivityGone() || refreshLayout == null || tripRecyclerView == null) {
            return;
        }

        // The first load creates the adapter. Later loads, such as those from reloadTrips, swap in
        // the new cursor.
        if (adapter == null) {
            adapter = new TripAdapter(cursor);
            tripRecyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
        }

        int lastPos = appData.readInt(getScrollStateKey(), 0);
        // The position is restored only if it was greater than 0 and the cursor has rows, and the
        // key is removed afterward. For example, a saved 12 scrolls to row 12 once. If the cursor
        // is empty, the key stays for a later load.
        if (lastPos > 0 && cursor != null && cursor.getCount() > 0) {
            tripRecyclerView.setSelection(lastPos);
            appData.removeKey(getScrollStateKey());
        }

        // The parent fragment takes precedence over the activity. If the listener wants to keep
        // refreshing, the spinner stays on and the empty view is hidden, so "no trips" is not
        // shown while more data is expected.
        if (getParentFragment() instanceof LoadingStateListener) {
            if (((LoadingStateListener) getParentFragment()).shouldKeepRefreshing()) {
                tripRecyclerView.hideEmptyView();
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else if (getActivity() instanceof LoadingStateListener) {
            if (((LoadingStateListener) getActivity()).shouldKeepRefreshing()) {
                tripRecyclerView.hideEmptyView();
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else {
            refreshLayout.setRefreshing(false);
        }

        // The same precedence applies here: a parent fragment listener is told first, and the
        // activity only if the parent is not a TripListListener.
        if (getParentFragment() instanceof TripListListener) {
            ((TripListListener) getParentFragment()).onTripsLoaded();
        } else if (getActivity() instanceof TripListListener) {
            ((TripListListener) getActivity()).onTripsLoaded();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isActivityGone() || refreshLayout == null || tripRecyclerView == null) {
            return;
        }
        // The adapter drops its cursor because the loader is giving up the data it returned.
        adapter.swapCursor(null);

        if (getParentFragment() instanceof TripListListener) {
            ((TripListListener) getParentFragment()).onRefreshComplete();
        } else if (getActivity() instanceof TripListListener) {
            ((TripListListener) getActivity()).onRefreshComplete();
        }
    }

    @Override
    public String getTripCategory() {
        // The category string follows the same flag that selects the query.
        return comingTrips ? "COMING_TRIP" : "PAST_TRIP";
    }

    void notifyParentListener() {
        // Only one listener is notified, with the parent fragment checked before the activity. If
        // neither implements LoadingStateListener, nothing is called.
        if (getParentFragment() instanceof LoadingStateListener) {
            ((LoadingStateListener) getParentFragment()).onRefreshRequested();
        } else if (getActivity() instanceof LoadingStateListener) {
            ((LoadingStateListener) getActivity()).onRefreshRequested();
        }
    }

    @Override
    public void onDismissed() {
        // The delete dialog callback starts the spinner before asking the parent for a refresh,
        // matching the pull-to-refresh path.
        refreshLayout.setRefreshing(true);
        notifyParentListener();
    }

    @Override
    public void reloadTrips() {
        // Restarting discards the current load and runs the query again, and the result arrives
        // through onLoadFinished as a cursor swap.
        getLoaderManager().restartLoader(0, null, this);
    }

    public interface TripListListener {
        /**
         * notify parent when the list of trips has been updated
         */
        void onTripsLoaded();

        /**
         * notify parent when the loaded trips have been reset
         */
        void onRefreshComplete();
    }

    public interface LoadingStateListener {
        void onRefreshRequested();

        boolean shouldKeepRefreshing();
    }

    final class TripAdapter extends BaseListAdapter {
        /**
         * Column positions in the cursor returned by queryVoyageList. Position 0 is not read, and
         * the bind code also reads positions 1–3 as literal numbers.
         */
        private final int colTitle = 1;
        private final int colStartDate = 2;
        private final int colEndDate = 3;
        private final int colTripId = 4;
        private final int colImageName = 5;
        private final int colHeaderImage = 6;
        private final int colOwnerId = 7;

        private TripAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The flag picks both the layout and the holder class, and onBindViewHolder casts on
            // the same flag, so the two places must stay in step.
            if (comingTrips) {
                return new CominingTripViewHolder(LayoutInflater.from(TripListFragment.this.getContext())
                        .inflate(R.layout.guide_load_trip_items_coming_trip, parent, false));
            }
            return new PastTripViewHolder(LayoutInflater.from(TripListFragment.this.getContext())
                    .inflate(R.layout.guide_load_trip_items_travel, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            if (comingTrips) {
                CominingTripViewHolder h = (CominingTripViewHolder) holder;
                Context context = TripListFragment.this.getContext();
                String guideImageName = cursor.getString(colImageName);
                String guideHeaderImageUrl = cursor.getString(colHeaderImage);
                // A header image URL takes priority and is cached under a key derived from that
                // URL. Otherwise a file name is built from the guide image name, for example
                // "paris" becomes "paris_header_img.jpg", and fetched from the "graphics"
                // location. An empty name passes "" to both.
                if (!StringUtils.isEmpty(guideHeaderImageUrl)) {
                    PictureLoader.load(StringUtils.cacheKey(guideHeaderImageUrl),
                            guideHeaderImageUrl,
                            h.photoView, StoragePaths.getInstance(context).getCacheDir());
                } else {
                    String imageHeaderName;
                    if (!StringUtils.isEmpty(guideImageName)) {
                        imageHeaderName = guideImageName + "_header_img.jpg";
                    } else {
                        imageHeaderName = "";
                    }
                    PictureLoader.load(imageHeaderName, GuideCatalog.buildUrl(imageHeaderName,
                            "graphics", context), h.photoView, StoragePaths.getInstance(context).getCacheDir());
                }
                h.titleView.setText(StringUtils.normalize(cursor.getString(1)));
                long startDate = cursor.getLong(2);
                long endDate = cursor.getLong(3);

                // Visibility is reset before the date checks because holders are recycled and a
                // previous bind may have hidden the view.
                h.dateView.setVisibility(View.VISIBLE);
                // Only dates greater than 0 count. Both valid gives "start - end", a single valid
                // date is shown alone, and neither hides the view.
                if (startDate > 0 && endDate > 0) {
                    h.dateView.setText(String.format("%s - %s", dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))),
                            dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true)))));
                } else if (startDate > 0) {
                    h.dateView.setText(dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))));
                } else if (endDate > 0) {
                    h.dateView.setText(dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true))));
                } else {
                    h.dateView.setVisibility(View.GONE);
                }
                // tripId is stored on the holder so its click handler opens or deletes the right
                // trip.
                h.tripId = cursor.getInt(colTripId);
                // The more button shows only for a signed-in user (id greater than 0) who owns the
                // trip. With userId 0 it stays hidden even when the owner column is 0.
                h.moreButton.setVisibility(userId > 0 && cursor.getInt(colOwnerId) == userId ? View.VISIBLE : View.GONE);
            } else {
                PastTripViewHolder h = (PastTripViewHolder) holder;
                Context context = TripListFragment.this.getContext();
                String guideImageName = cursor.getString(colImageName);
                String guideHeaderImageUrl = cursor.getString(colHeaderImage);
                if (!StringUtils.isEmpty(guideHeaderImageUrl)) {
                    PictureLoader.load(StringUtils.cacheKey(guideHeaderImageUrl),
                            guideHeaderImageUrl,
                            h.photoView, StoragePaths.getInstance(context).getCacheDir());
                } else {
                    String imageHeaderName;
                    if (!StringUtils.isEmpty(guideImageName)) {
                        imageHeaderName = guideImageName + "_header_img@2x.jpg";
                    } else {
                        imageHeaderName = "";
                    }
                    PictureLoader.load(imageHeaderName,
                            GuideCatalog.buildUrl(imageHeaderName, "graphics", context),
                            h.photoView,
                            StoragePaths.getInstance(context).getCacheDir());
                }
                h.titleView.setText(StringUtils.normalize(cursor.getString(1)));
                long startDate = cursor.getLong(2);
                long endDate = cursor.getLong(3);

                h.dateView.setVisibility(View.VISIBLE);
                if (startDate > 0 && endDate > 0) {
                    h.dateView.setText(String.format("%s - %s", dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))),
                            dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true)))));
                } else if (startDate > 0) {
                    h.dateView.setText(dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))));
                } else if (endDate > 0) {
                    h.dateView.setText(dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true))));
                } else {
                    h.dateView.setVisibility(View.GONE);
                }
                h.tripId = cursor.getInt(colTripId);
            }
        }

        public final class PastTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView dateView;
            public final TextView titleView;
            final CircleImageView photoView;
            public int tripId;

            public PastTripViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.titleNameTV);
                dateView = (TextView) view.findViewById(R.id.dateTV);
                photoView = (CircleImageView) view.findViewById(R.id.travelImg);
                photoView.setNoImageIcon("~");
                photoView.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public boolean onError() {
                        // After the activity is gone, the view is left untouched. Otherwise a
                        // default destination bitmap replaces the failed image.
                        if (isActivityGone()) {
                            return false;
                        }
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(AppUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));
                        return false;
                    }
                });
                view.findViewById(R.id.moreSettingBtn).setOnClickListener(this);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The more button opens DeleteTripDialog in the child fragment manager. This
                // fragment implements its DeleteResultListener, whose onDismissed starts a
                // refresh.
                if (v.getId() == R.id.moreSettingBtn) {
                    DeleteTripDialog.showDialog(TripListFragment.this.getChildFragmentManager(), tripId);
                } else {
                    // Taps on a row are ignored while the spinner runs or after the fragment has
                    // cleared refreshLayout.
                    if (TripListFragment.this.refreshLayout == null || TripListFragment.this.refreshLayout.isRefreshing()) {
                        return;
                    }
                    // The host activity must be a BaseMtripActivity, or this cast throws.
                    GuideActions.saveTourAndOpen(tripId, (BaseMtripActivity) TripListFragment.this.getActivity());
                }
            }
        }

        public final class CominingTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView dateView;
            public final TextView titleView;
            public final ImageViewWithCallBack photoView;
            final View moreButton;
            public int tripId;

            public CominingTripViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.titleNameTV);
                dateView = (TextView) view.findViewById(R.id.dateTV);
                final int height;
                if (comingTrips) {
                    // Row height is a fraction of the screen height, and it is used both as the
                    // content's minimum height and as the photo's height.
                    height = AppPreferences.getInstance(view.getContext()).screenHeight / AppPreferences.getCodeB();
                } else {
                    height = AppPreferences.getInstance(view.getContext()).screenHeight / 5;
                }
                final View contentView = view.findViewById(R.id.contentItemLL);
                contentView.setMinimumHeight(height);
                photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
                // The photo height is set through its layout params before any image loads, so
                // every row starts at the same size.
                photoView.getLayoutParams().height = height;

                final int minHeight = height;
                photoView.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        // Once the image has loaded, the content's minimum height is applied again
                        // to the same computed value.
                        contentView.setMinimumHeight(minHeight);
                    }

                    @Override
                    public boolean onError() {
                        // On failure the bitmap is cleared and the default destination drawable is
                        // shown as the background.
                        photoView.setImageBitmap(null);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                        return false;
                    }
                });

                moreButton = view.findViewById(R.id.moreSettingBtn);
                // The button is checked for null because the layout may not contain it. It stays
                // hidden until binding decides whether the user owns the trip.
                if (moreButton != null) {
                    moreButton.setVisibility(View.GONE);
                    moreButton.setOnClickListener(this);
                }
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.moreSettingBtn) {
                    DeleteTripDialog.showDialog(TripListFragment.this.getChildFragmentManager(), tripId);
                } else {
                    if (TripListFragment.this.refreshLayout == null || TripListFragment.this.refreshLayout.isRefreshing()) {
                        return;
                    }
                    GuideActions.saveTourAndOpen(tripId, (BaseMtripActivity) TripListFragment.this.getActivity());
                }
            }
        }
    }
}
