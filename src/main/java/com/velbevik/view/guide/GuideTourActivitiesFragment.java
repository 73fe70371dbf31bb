/*
 * Loads tour points of interest from the shared database on a background loader and shows them in
 * a RecyclerView as one card per cursor row, followed by a trailing "more" card. The loader with
 * id 0 is started in onActivityCreated, after onViewCreated has found the list. Each result
 * becomes a new ActivityAdapter in onLoadFinished, and onLoaderReset and onDestroy detach it.
 * Tapping a card updates the tag selection for its subject in the background and then opens a POI
 * dialog; tapping the "more" card goes to MoreClickListener.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TagQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.loader.CursorAsyncLoader;

public final class GuideTourActivitiesFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onViewCreated and nulled in onDestroy, which is why every loader callback checks it
     * for null before use.
     */
    private RecyclerView recyclerView;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Results that arrive after the host activity is gone are dropped, so no adapter is built
        // for a dead screen.
        if (isActivityGone()) {
            return;
        }
        if (recyclerView != null) {
            // A new adapter is built for each load instead of swapping the cursor, and its
            // constructor resolves the column indexes from this cursor.
            recyclerView.setAdapter(new ActivityAdapter(cursor));
        }

    }

    @Override
    public final void onDestroy() {

        super.onDestroy();

        // Stops the loader registered under the same id 0 used in onActivityCreated, then detaches
        // the adapter and drops the view reference.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.guide_tour_activities_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout inflated in onCreateView must contain R.id.moreListView. setHasFixedSize
        // tells RecyclerView that changes to its items do not change its own size.
        recyclerView = view.findViewById(R.id.moreListView);
        recyclerView.setHasFixedSize(true);
        // Gap to the right of each card: 6 dp converted to pixels with this screen's display
        // metrics.
        final int padding = AppUtils.convertDpToPx(6, getResources().getDisplayMetrics());

        // Index -1 appends this decoration after any decorations already added.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the right edge gets the padding, which separates neighbouring cards.
                outRect.bottom = 0;
                outRect.left = 0;
                outRect.right = padding;
                outRect.left = 0;
            }
        }, -1);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses a loader already registered under id 0, and otherwise calls
        // onCreateLoader. Its result is delivered to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // The query runs on the loader's background thread. Any exception is logged and yields a
        // null cursor, which bindColumns ignores.
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public final Cursor loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                Cursor cursor = null;
                try {
                    return AppUtils.rewindCursor(Poi.queryTourPois(SharePostDao.getInstance(GuideTourActivitiesFragment.this.getContext())));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return cursor;
                }
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter so the list stops reading the cursor being reset, unless the
        // activity is already gone.
        if (isActivityGone() == false) {

            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        }
    }

    /**
     * Wraps the tour cursor and adds one "more" row after the cursor rows. For example, with 4
     * cursor rows getItemCount is 5, and position 4 has view type 10.
     */
    final class ActivityAdapter extends BaseListAdapter {

        /**
         * Column indexes filled in by bindColumns. The initial values remain only while no
         * non-null cursor has been bound.
         */
        int idColumn;
        int nameColumn = 1;
        int pictureColumn = 2;
        int pictureIdColumn = 3;
        int subjectColumn;

        private ActivityAdapter(Cursor cursor) {
            super(cursor);
            bindColumns(cursor);
        }

        private void bindColumns(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            // getColumnIndex returns -1 for a column the query did not return.
            idColumn = cursor.getColumnIndex("_id");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            subjectColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
        }

        /**
         * Lets MoreClickListener reach the host activity through the adapter.
         */
        FragmentActivity getFragmentActivity() {
            return GuideTourActivitiesFragment.this.getActivity();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder vh;

            // the last row is the "more" item
            if (i == 10) {
                // View type 10 is returned by getItemViewType for the final position. The "more"
                // card is a fifth of the screen high and a third wide, e.g. 384 by 360 px on a
                // 1080 by 1920 screen.
                View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.guide_tour_and_activities_more_item_row, viewGroup, false);
                v.getLayoutParams().height = appData.screenHeight / 5;
                v.getLayoutParams().width = appData.screenWidth / 3;
                v.setOnClickListener(new MoreClickListener(this));
                return new RecyclerView.ViewHolder(v) {
                };
            }

            View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.guide_tour_and_activities_row, viewGroup, false);

            vh = new ActivityViewHolder(v);

            return vh;
        }

        @Override
        public final int getItemViewType(int position) {

            // Because getItemCount adds one, a cursor with no rows still yields position 0 as the
            // "more" card.
            if (position == (getItemCount() - 1)) {
                return 10;
            }

            return super.getItemViewType(position);
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            // Columns are re-resolved before the base class swaps cursors, so later binds use
            // indexes that match the new cursor.
            bindColumns(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public final int getItemCount() {
            // The extra 1 is the "more" row.
            return 1 + super.getItemCount();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {

            // The "more" row has no cursor data; its view and click handler were set up in
            // onCreateViewHolder.
            if (getItemViewType(position) == 10) {
                return;
            }

            ActivityViewHolder vh = (ActivityViewHolder) viewHolder;

            // Reads the row through the indexes from bindColumns. The subject and activity ids are
            // kept on the holder for its click handler.
            String pictureUrl = cursor.getString(pictureColumn);
            int pictureId = cursor.getInt(pictureIdColumn);

            PictureLoader.load(vh.photoView, pictureUrl, pictureId);

            vh.titleView.setText(cursor.getString(nameColumn));

            vh.subjectId = cursor.getInt(subjectColumn);

            vh.activityId = cursor.getInt(idColumn);

        }

        /**
         * Card for one tour row. It keeps the ids from its latest bind so a tap opens the matching
         * point of interest.
         */
        final class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageViewWithCallBack photoView;
            public final TextView titleView;


            public int subjectId;
            public int activityId;

            public ActivityViewHolder(View view) {
                super(view);

                titleView = view.findViewById(R.id.titleNameTV);

                photoView = view.findViewById(R.id.photoIV);

                // Card is a fifth of the screen high and just under half as wide. Integer division
                // gives 1080/2 - 1080/20 = 540 - 54 = 486 px on a 1080 px wide screen, and the
                // photo takes the same size.
                view.getLayoutParams().height = appData.screenHeight / 5;
                view.getLayoutParams().width = (appData.screenWidth / 2) - (appData.screenWidth / 20);

                photoView.getLayoutParams().height = view.getLayoutParams().height;
                photoView.getLayoutParams().width = view.getLayoutParams().width;

                // When the picture fails to load, the default destination background is shown in
                // its place.
                photoView.setImageCallBack(new ImageCallback() {

                    @Override
                    public final boolean onError() {
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(AppUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));
                        return false;
                    }

                    @Override
                    public final void onLoaded() {

                    }
                });

                view.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                // The selection update runs off the main thread. The dialog opens only after it
                // finishes, and only if the activity still exists.
                new AsyncTask() {

                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return updateSelection();
                    }


                    @Override
                    protected final void onPostExecute(Object result) {
                        super.onPostExecute((Void) result);

                        if (isActivityGone()) {
                            return;
                        }

                        // Opens the dialog in the child fragment manager for the ids from the
                        // latest bind and this card's current adapter position.
                        PoiDialogFragment.showPoi(getChildFragmentManager(), 1000, activityId,
                                subjectId, true, getAdapterPosition());

                    }

                    private Void updateSelection() {
                        try {
                            Context ctx = getContext();
                            // Updates the tag selection for this card's subject through the shared
                            // DAO. A failure is only logged, so the dialog still opens.
                            TagQueries.updateTagSelection(subjectId, false, -1, SharePostDao.getInstance(ctx), Boolean.TRUE);

                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }

                        return null;
                    }

                }.execute(new Void[0]);
            }
        }

    }

}
