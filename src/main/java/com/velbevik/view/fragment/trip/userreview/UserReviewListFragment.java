/*
 * Lists the points of interest returned by ReviewQueries.getUnreviewedPoiCursor and opens the
 * rating dialog for the one tapped. On view creation it starts loader 0, shows the refresh spinner
 * and, when online, requests sync action 455. A local broadcast carrying fbMode 455 then stops the
 * spinner and restarts the loader, which rereads the database and installs a fresh adapter. The
 * receiver is registered only between onResume and onPause, so a broadcast arriving while the
 * fragment is paused is not seen, but the loader reloads on each start. Pull-to-refresh sends the
 * same sync action through ReviewRefreshListener.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.UserReview;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.ReviewQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class UserReviewListFragment extends BaseMtripFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<UserReview>> {

    private SwipeRefreshLayout swipeRefreshLayout;
    private StickyListHeadersRecyclerGridView recyclerView;


    private final IntentFilter reviewFilter = new IntentFilter("ba5.com.mtrip.guides");

    private final BroadcastReceiver reviewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityGone()) {
                return;
            }
            // Only mode 455, the value this fragment sends to SyncScheduler, is acted on; other
            // modes and a missing extra (-1) are ignored.
            int mode = intent.getIntExtra("fbMode", -1);
            switch (mode) {
                case 455:
                    // Null once onDestroy has cleared the view fields.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // restartLoader discards the current load and reads the list again, so the
                    // result of a finished sync shows without leaving the screen.
                    UserReviewListFragment.this.getLoaderManager().restartLoader(0, null, UserReviewListFragment.this);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_review_activity_fragment, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // The pull distance is 128 dp converted to pixels for the current screen density.
        swipeRefreshLayout.setDistanceToTriggerSync(AppUtils.convertDpToPx(128, getResources().getDisplayMetrics()));
        swipeRefreshLayout.setOnRefreshListener(new ReviewRefreshListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, getContext(), true, 1);


        try {
            Context appContext = getContext();

            // The loader starts before the sync request, so local rows show first. The spinner
            // turned on next is turned off by onLoadFinished or by the 455 broadcast.
            getLoaderManager().initLoader(0, null, this);
            swipeRefreshLayout.setRefreshing(true);
            // Offline, no sync is sent, and the spinner is cleared only when the local load
            // finishes.
            if (AppUtils.isNetworkConnected(appContext)) {
                SyncScheduler.sendSyncAction(appContext, 455);
            }

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("User review fm");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keep the pair balanced, so the receiver
        // does not fire while the fragment is paused.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reviewReceiver, reviewFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reviewReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onLoadFinished also checks for the null views set below, covering a load that completes
        // afterward.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.release();
        }
        recyclerView = null;
        swipeRefreshLayout = null;
    }


    @Override
    public androidx.loader.content.Loader<ArrayList<UserReview>> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader(getContext()) {
            @Override
            public ArrayList<UserReview> loadInBackground() {
                // One item is added per cursor row. After an exception, the rows read so far are
                // still returned, or an empty list if the query itself failed.
                ArrayList<UserReview> poiList = new ArrayList<>();
                Cursor cursor = null;
                try {
                    cursor = ReviewQueries.getUnreviewedPoiCursor(SharePostDao.getInstance(UserReviewListFragment.this.getContext()));
                    while (cursor != null && cursor.moveToNext()) {
                        UserReview item = new UserReview();
                        // Only _id and the name are read; _id becomes the POI id passed to
                        // RateReviewDialogFragment on tap.
                        item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        item.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                        poiList.add(item);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    AppUtils.closeCursor(cursor);
                }
                return poiList;
            }


            @Override
            public void onStartLoading() {
                super.onStartLoading();
                // Unlike the rating dialog's loader, this one reloads on every start, so returning
                // to the screen rereads the list.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ArrayList<UserReview>> loader, ArrayList<UserReview> data) {
        // Results arriving after the views were cleared or the activity was gone are dropped.
        if (isActivityGone() || recyclerView == null || swipeRefreshLayout == null) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        // A new adapter is built for each load rather than updating the old one.
        recyclerView.setAdapter(new ReviewListAdapter(data));
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<UserReview>> loader) {
        if (isActivityGone()) {
            return;
        }
        if (recyclerView != null) {
            // On reset the adapter is removed, so the list no longer holds the old result.
            recyclerView.setAdapter(null);
        }
    }

    // Dismisses the hosting dialog, or lets the activity navigate back.
    static void navigateBack(UserReviewListFragment fragment) {
        if (fragment.getParentFragment() instanceof androidx.fragment.app.DialogFragment) {
            ((androidx.fragment.app.DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).onBackNavigate();
    }

    static void syncReviews(UserReviewListFragment fragment) {
        // Unlike onViewCreated, this sends the request even when offline. The spinner shown by the
        // gesture is cleared only by the fbMode 455 broadcast, because no local reload is started
        // here.
        SyncScheduler.sendSyncAction(fragment.getContext(), 455);
    }

    /**
     * Adapter over one loaded list; a position outside the list binds a null review and an empty
     * title.
     */
    final class ReviewListAdapter extends RecyclerView.Adapter {
        private final ArrayList<UserReview> reviews;

        ReviewListAdapter(ArrayList<UserReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same single view type.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);

            return new UserReviewListFragment.ReviewViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReviewViewHolder viewHolder = (ReviewViewHolder) holder;
            UserReview review = getReview(position);
            viewHolder.review = review;
            viewHolder.titleView.setText(review != null ? review.name : "");
        }

        private UserReview getReview(int position) {
            // Guards against a null list or a stale position, returning null instead of throwing.
            if (position >= 0 && reviews != null && position < reviews.size()) {
                return reviews.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return reviews != null ? reviews.size() : 0;
        }


        @Override
        public long getItemId(int position) {
            UserReview review = getReview(position);
            // Rows without a review report id -1.
            return review != null ? review.id : -1;
        }

    }

    /**
     * Inner class, so onClick can use the fragment's child fragment manager; review is reassigned
     * on each bind.
     */
    final class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public UserReview review;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
        }

        @Override
        public void onClick(View v) {
            // A holder bound to an out-of-range position has no review and ignores taps.
            if (review == null) {
                return;
            }
            // The dialog opens in this fragment's child manager with the tapped POI id, which its
            // loader reads as ID_POI_KEY. After a save, the dialog requests sync 455 when online,
            // the same mode this list listens for.
            RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), review.id);
        }

    }


}
