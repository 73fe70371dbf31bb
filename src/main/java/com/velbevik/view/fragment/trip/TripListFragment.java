/*
 * Abstract base fragment for one page of a trip itinerary. It loads the page's cursors off the
 * main thread with LoadCursorsTask and binds them into a sticky-header RecyclerView through a
 * subclass-supplied TripCursorAdapter. It shows a footer and a floating BoomMenuButton whose
 * buttons depend on the selected guide and the trip. Menu buttons, dialog callbacks and place
 * callbacks run AsyncTasks that touch the database and then refresh through the TripController
 * host, which is the parent fragment or else the activity. The required order is: onCreate reads
 * the arguments, onViewCreated finds the views, and onActivityCreated starts the first load.
 * tripInfo is written by each load and read by the menu dispatcher.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.model.BrowseSubject;
import com.velbevik.model.DayPeriod;
import com.velbevik.mode.SearchMode;
import com.velbevik.guides.R;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.TripVisits;
import com.velbevik.deeplink.Attachment;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.MainScreen;
import com.velbevik.view.TextProvider;
import com.velbevik.view.adapter.decorator.OffsetStickyHeaderDecoration;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.poi.detail.PoiDetailListener;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.TripSettingActivity;
import com.velbevik.view.trip.dialog.CityAreaDialogFragment;
import com.velbevik.view.trip.dialog.DeleteItineraryDialogFragment;
import com.velbevik.view.trip.dialog.PeriodTypeSelectorDialog;
import com.velbevik.view.trip.dialog.PoiDialogFragment;
import com.nightonke.boommenu.BoomMenuButton;

/**
 * Implements the listener interfaces of the dialogs and the boom menu it opens, so each child
 * dialog reports back to this fragment. Subclasses supply the queries, the adapter, the footer
 * binding and the item refresh.
 */
public abstract class TripListFragment extends BaseMtripFragment implements View.OnClickListener,
        DateSelectionDialog.DatesSelectedListener, AdapterDialog.ItemPickedListener,
        AlertFragment.AlertListener, PoiDetailFragment.PoiDetailCallback, BaseDialogFragment.DialogCallback, PoiDetailListener,
        DestinationPickerDialog.OnDestinationPickedListener, TextProvider, PoiDialogFragment.PoiActionListener,
        com.nightonke.boommenu.OnBoomListener {

    /**
     * The page.
     */
    protected int page;
    /**
     * The Contextual listing list view.
     */
    protected StickyListHeadersRecyclerGridView listView;
    /**
     * Forwarded to AppNavigator.openPoiSearch from onPoiDeleted. It starts false and is not
     * changed in this class.
     */
    protected boolean fromSearch = false;
    /**
     * The Inflater.
     */
    protected LayoutInflater inflater;
    protected String subjectKey;
    /**
     * Read from the "isEditMode" argument in onCreate. While true, a finished guide load leaves
     * the boom menu hidden.
     */
    protected boolean editMode = false;
    /**
     * Hidden until the selected-guide load decides which layout to show. Its visibility also
     * decides the bottom offset of the last list row in onViewCreated.
     */
    BoomMenuButton boomMenu;
    /**
     * Starts at -1, so onPoiDeleted looks up the subject for -1 and passes dayId > 0 as false
     * unless this field is changed.
     */
    int dayId = -1;
    /**
     * Shown only when the trip-info cursor has a row and bindFooter accepts it. It is hidden in
     * every other case, including a failed load.
     */
    protected View footerView;
    protected View emptyView;
    /**
     * Attachment for the currently selected guide, replaced after every list load. handleMenuItem
     * reads its url to re-select the guide and its hidden flag to decide whether a destination
     * must be picked first.
     */
    Attachment tripInfo;
    /**
     * Kept so the previous sticky-header decoration can be removed before the next one is added.
     * Without this, each reload would stack another header decoration on the list.
     */
    private OffsetStickyHeaderDecoration headersDecoration;

    /**
     * Maps the two empty-state views onto the menu ids of the matching boom buttons, so both entry
     * points run the same action. Any other view id is passed to handleMenuItem unchanged.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        if (v.getId() == R.id.addPlaceOneByOneLL) {
            handleMenuItem(R.id.setPeriodITV);
        } else if (v.getId() == R.id.tripGeniusLL) {
            handleMenuItem(R.id.genius);
        } else {
            handleMenuItem(v.getId());

        }
    }

    /**
     * Runs the action bound to a menu item or view id.
     *
     * @param menuId the menu item or view id
     */
    private void handleMenuItem(final int menuId) {

        // Edit is handled at once on the main thread: the menu is hidden and the host switches to
        // edit mode. All other ids first re-select the trip's guide in the background and only
        // then dispatch, so the dialog or activity they open sees that guide as current.
        if (menuId == R.string.Edit) {

            if (boomMenu != null) {
                boomMenu.setVisibility(View.GONE);
            }
            getTripHost().setEditMode(true);

        } else {

            // Each dispatch gets its own task. menuId is captured as final, so the id is checked
            // in onPostExecute after the guide has been re-selected.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        // Re-selection takes the first "_#_" segment of the attachment url and
                        // splits it on "---###---". For
                        // "a---###---b---###---c---###---d---###---e_#_z", the segment has five
                        // fields and "a" becomes the current subject. Any other field count skips
                        // re-selection, but the dispatch below still runs.
                        if (tripInfo != null && tripInfo.url != null) {
                            String subjectStr = tripInfo != null ? tripInfo.url.split("_#_")[0] : null;
                            String[] guideId = subjectStr.split("---###---");

                            if (guideId.length == 5) {

                                Context context = getContext();

                                // Storing the subject, marking it selected in the database, and
                                // refreshing the settings all happen in that order before
                                // onPostExecute. The screens opened next therefore read the
                                // updated selection.
                                AppConfig.setSubject(guideId[0], context);
                                GuideQueries.markSelectedGuide(guideId[0], SharePostDao.getInstance(getContext()));
                                AppSettings.getInstance(context).refresh(context);
                            }
                        }

                    } catch (Exception exc) {
                        // A failure here is only logged. onPostExecute still runs and the menu
                        // action still happens with whatever guide was selected before.
                        AppUtils.logError(exc, false);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    super.onPostExecute(result);

                    // The fragment may have lost its activity while the background step ran. In
                    // that case no dialog or activity is started.
                    if (isActivityGone()) {
                        return;
                    }

                    try {

                        switch (menuId) {

                            case R.string.Remove_all:
                                DeleteItineraryDialogFragment.showDeleteConfirm(getChildFragmentManager(), getContext());
                                break;

                            case R.id.setPeriodITV:

                                // When the attachment is hidden, the user must pick a destination
                                // first. The picker receives the action id and gives it back to
                                // onDestinationPicked, which then resumes this same action.
                                if (tripInfo != null && tripInfo.hidden) {
                                    DestinationPickerDialog.show(getChildFragmentManager(), tripInfo != null ? tripInfo.url : null, -1, -1, R.id.setPeriodITV, tripInfo.title);

                                } else {
                                    PeriodTypeSelectorDialog.showSelector(getChildFragmentManager());
                                }
                                break;

                            case R.string.Smart_Order:
                                AppNavigator.startActivity(getActivity(), TripActivitySwitchActivity.class, true);
                                break;

                            case R.id.genius:

                                if (tripInfo != null && tripInfo.hidden) {
                                    DestinationPickerDialog.show(getChildFragmentManager(), tripInfo != null ? tripInfo.url : null, -1, -1, R.id.genius, tripInfo.title);
                                } else {
                                    AppNavigator.openTripGeniusForResult(TripListFragment.this);
                                }
                                break;

                            // 18 is the buttonId that setupBoomMenu gives to the Settings button.
                            case 18:
                                AppNavigator.startActivity(getActivity(), TripSettingActivity.class, true);
                                break;

                            default:
                                break;
                        }

                    } catch (Exception exc) {
                        AppUtils.logError(exc, false);
                    }
                }

            }.execute();
        }
    }

    /**
     * The parent fragment wins over the activity when both implement TripController. The method
     * returns null when neither does. Callers that dereference the result directly require such a
     * host.
     */
    public final TripController getTripHost() {
        if (getParentFragment() instanceof TripController) {
            return (TripController) getParentFragment();
        } else if (getActivity() instanceof TripController) {
            return (TripController) getActivity();
        }
        return null;
    }

    /**
     * Called on the main thread with results[0] of queryCursors after each load. The adapter it
     * returns becomes the list's adapter.
     */
    protected abstract TripCursorAdapter createAdapter(Cursor c);

    /**
     * Runs on a background thread with page + 1. The array must hold at least three entries: [0]
     * the list cursor, [1] the trip-info cursor for the footer, and [2] a cursor that is closed
     * without being read. A null array makes onPostExecute throw at results[0]; the error is
     * logged and the list keeps its old adapter.
     */
    protected abstract Cursor[] queryCursors(int currentPeriod);

    /**
     * Receives the trip-info cursor already moved to its first row, and returns true to show the
     * footer. The caller closes the cursor right after this call, so it must not be kept.
     */
    protected abstract boolean bindFooter(View footerView, Cursor poiTripCursor);

    /**
     * Invoked through onPoiInfo with the guide type, period type and order reported by the place
     * detail screen.
     */
    protected abstract void refreshItems(int guideType, int periodType, int order);

    /**
     * The Class TripCursorAdapter.
     */
    abstract class TripCursorAdapter extends BaseListAdapter implements com.velbevik.view.adapter.decorator.SectionAdapter {

        /**
         * The saved cursor position.
         */
        private int savedCursorPosition;
        /**
         * The id column.
         */
        protected int idColumn;
        /**
         * The position column.
         */
        protected int positionColumn;
        /**
         * The separator column.
         */
        protected int separatorColumn;
        /**
         * The name column.
         */
        protected int nameColumn;
        /**
         * The City area column.
         */
        protected int cityAreaColumn;
        /**
         * The symbol column.
         */
        protected int symbolColumn;
        /**
         * The municipality column.
         */
        protected int municipalityColumn;
        /**
         * The has poi column.
         */
        protected int hasPoiColumn;
        /**
         * The category column.
         */
        protected int categoryColumn;
        /**
         * The trip id column.
         */
        protected int tripIdColumn;
        /**
         * The day column.
         */
        protected int dayColumn;
        /**
         * The latitude column.
         */
        protected int latitudeColumn;
        /**
         * The longitude column.
         */
        protected int longitudeColumn;
        /**
         * The period type column.
         */
        protected int periodTypeColumn;
        /**
         * The subject id column.
         */
        protected int subjectIdColumn;
        /**
         * The picture column.
         */
        protected int pictureColumn;
        /**
         * The picture id column.
         */
        protected int pictureIdColumn;
        /**
         * The order in view column.
         */
        protected int orderInViewColumn;

        /**
         * The order in period column.
         */
        protected int orderInPeriodColumn;
        /**
         * The visited column.
         */
        protected int visitedColumn;
        /**
         * The rating column.
         */
        protected int ratingColumn;
        /**
         * The reviewable column.
         */
        protected int reviewableColumn;

        /**
         * The start time column.
         */
        protected int startTimeColumn;
        /**
         * The starting point column.
         */
        protected int startingPointColumn;
        /**
         * Read from AppSettings once in the constructor and not updated when the cursor is
         * swapped.
         */
        protected boolean compact;

        /**
         * The column indexes are bound right after super(cursor), so subclasses can read them as
         * soon as construction ends.
         */
        public TripCursorAdapter(Cursor cursor) {
            super(cursor);
            bindColumns(cursor);

            compact = AppSettings.getInstance(getContext()).compactView;
        }

        /**
         * Save column indexes.
         */
        protected void bindColumns(Cursor cursor) {

            // A null cursor or a lost activity leaves the previous indexes in place.
            // getColumnIndex returns -1 for a missing column, so each query that feeds this
            // adapter must alias its columns with exactly these names.
            if (cursor == null || isActivityGone()) {
                return;
            }

            idColumn = cursor.getColumnIndex("_id");
            tripIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
            ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            dayColumn = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
            periodTypeColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
            orderInViewColumn = cursor.getColumnIndex("ZVISIT_ORDER_IN_VIEW");
            latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            positionColumn = cursor.getColumnIndex("ZVIS_ZPOSITION");
            orderInPeriodColumn = cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD");
            startingPointColumn = cursor.getColumnIndex("ZPOI_IS_STARTING_POINT");
            separatorColumn = cursor.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW");
            hasPoiColumn = cursor.getColumnIndex("HAS_POI_ITEM");
            cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            subjectIdColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
            symbolColumn = cursor.getColumnIndex("ZSYMBOL");
            visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            startTimeColumn = cursor.getColumnIndex("ZVISIT_ZSTART_TIME");
            municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            reviewableColumn = cursor.getColumnIndex("ZA_REVIEWABLE");
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            // Indexes are rebound before the new cursor is handed over, because a different query
            // may place the columns in a different order.
            bindColumns(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public final long getItemId(int position) {
            // The id returned is the row's period type, the same value getItemHeaderId gives. All
            // rows of one period therefore share one id. A position with no row gives -1.
            Cursor c = (Cursor) getItem(position);
            if (c == null) {
                return -1;
            }
            return c.getInt(periodTypeColumn);
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup viewGroup) {
            // Every sticky header uses the same edged header layout, inflated through the
            // fragment's lazily created inflater.
            return new HeaderViewHolder(getInflater().inflate(R.layout.trip_activity_header_row_with_edge, viewGroup, false));

        }

        @Override
        public final void bindHeaderViewHolder(RecyclerView.ViewHolder vh, int headerPosition) {
            HeaderViewHolder holder = (HeaderViewHolder) vh;
            // The header is bound from the row at headerPosition. Since getHeaderIndex is the
            // identity, this is the same position the decoration asked about.
            Cursor cursor = (Cursor) getItem(headerPosition);
            holder.bindSeparator(cursor);
        }

        @Override
        public final boolean isHeader(int position) {
            // A row counts as a header when the subclass's getItemViewType reports type 0.
            return getItemViewType(position) == 0;
        }

        @Override
        public final long getItemHeaderId(int position) {
            // The period type groups the sticky headers: consecutive rows with the same period
            // share one header. A position with no row returns -1.
            Cursor c = (Cursor) getItem(position);
            if (c == null) {
                return -1;
            }
            return c.getInt(periodTypeColumn);
        }

        @Override
        public final long getHeaderId(int position) {
            return getItemHeaderId(position);
        }

        @Override
        public final boolean isStickyEnabled() {
            return true;
        }

        /**
         * One column per section, and section indexes are the adapter positions themselves, as the
         * two identity methods below show.
         */
        @Override
        public final int getSpanCount() {
            return 1;
        }

        @Override
        public final int getHeaderIndex(int position) {
            return position;
        }

        @Override
        public final int getPositionInSection(int position) {
            return position;
        }

        final class HeaderViewHolder extends RecyclerView.ViewHolder {

            /**
             * The Title view.
             */
            public TextView titleView;

            public HeaderViewHolder(View v) {
                super(v);

                titleView = (TextView) v.findViewById(R.id.separatorLL);
            }

            /**
             * Bind separator.
             *
             * @param cursor the cursor
             */
            public void bindSeparator(Cursor cursor) {
                // The title starts hidden each time because holders are reused, so a header
                // without a title never shows a previous period's text.
                titleView.setVisibility(View.GONE);

                int hasPois = cursor.getInt(hasPoiColumn);
                int periodT = cursor.getInt(periodTypeColumn);

                // A title is shown only when HAS_POI_ITEM is non-zero and the period is not the
                // whole-day period. For example, a row with hasPois 1, a non-day period and the
                // name "Morning" shows "MORNING"; an empty name keeps the title hidden.
                if (hasPois != 0 && periodT != DayPeriod.DAY.value) {

                    String name = cursor.getString(nameColumn);

                    if (!StringUtils.isEmpty(name)) {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(name.toUpperCase());
                    }
                }
            }
        }

        /**
         * Get geo point at position
         *
         * @param position
         * @return the geo point
         */
        public final org.mapsforge.core.GeoPoint getGeoPointAt(int position) {

            // Position 0 has no point before it. Position 1 uses the trip's starting point. Any
            // other position uses the nearest earlier row that holds a visit.
            if (position == 0) {
                return null;

            } else if (position == 1) {

                Cursor cursor = this.cursor;

                // With fewer than two rows, no starting point is looked for.
                if (cursor.getCount() < 2) {
                    return null;
                }

                // The cursor is shared with the adapter's binding, so its position is saved here
                // and restored on every return path.
                saveCursorPosition();

                // Find start point
                for (int i = getItemCount() - 1; i >= 0; i--) {

                    if (!cursor.moveToPosition(i)) {
                        continue;
                    }

                    int startingPoint = cursor.getInt(startingPointColumn);

                    if (startingPoint == 1) {

                        int visitId = cursor.getInt(idColumn);

                        if (visitId >= 0) {
                            org.mapsforge.core.GeoPoint startGeoPoint = new org.mapsforge.core.GeoPoint(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
                            restoreCursorPosition();

                            return startGeoPoint;
                        }
                    }
                }

                restoreCursorPosition();

                return null;
            } else {

                Cursor cursor = this.cursor;

                saveCursorPosition();

                cursor.moveToPosition(-1);

                int fin = getItemCount();

                for (int i = 0; i < fin; i++) {

                    cursor.moveToPosition(i);

                    // Only the first row whose order-in-view equals the position is used. The
                    // break below ends the search whether or not a point was found.
                    if (cursor.getInt(orderInViewColumn) == position) {

                        int x = -1;
                        int min = 0;
                        int max = cursor.getCount();
                        int row = i;

                        // Walk back to the previous row holding a visit
                        while (row - 1 >= min && row < max) {

                            row--;
                            cursor.moveToPosition(row);

                            x = cursor.getInt(idColumn);

                            if (x >= 0) {
                                break;
                            }
                        }

                        if (x >= 0) {
                            // valid place to last visit
                            org.mapsforge.core.GeoPoint myPoint = new org.mapsforge.core.GeoPoint(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
                            restoreCursorPosition();
                            return myPoint;
                        }

                        break;
                    }
                }

                restoreCursorPosition();

                return null;

            }
        }

        /**
         * Save cursor position.
         */
        private void saveCursorPosition() {
            // A single field holds the saved position, so these save and restore calls must not
            // nest.
            savedCursorPosition = cursor.getPosition();
        }

        /**
         * Restore cursor position.
         */
        private void restoreCursorPosition() {

            // A saved position outside 0..count-1, such as -1 before the first move, is not
            // restored. The cursor is then left on the last row the scan visited.
            if (savedCursorPosition >= 0 && savedCursorPosition < getItemCount()) {
                cursor.moveToPosition(savedCursorPosition);
            }
        }

        /**
         * Gets the visit id at position.
         *
         * @param position the position
         * @return the visit id at position
         */
        protected final int getVisitIdAt(int position) {

            // Follows the same rules as getGeoPointAt but returns an id: -1 for position 0, and
            // the starting point's id for position 1.
            if (position == 0) {
                return -1;
            } else if (position == 1) {
                return getStartingPointId();
            } else {
                int result = -1;

                Cursor cursor = this.cursor;

                saveCursorPosition();

                cursor.moveToPosition(-1);

                int fin = getItemCount();

                for (int i = 0; i < fin; i++) {

                    cursor.moveToPosition(i);

                    if (cursor.getInt(orderInViewColumn) == position) {

                        // The walk back gives the id of the nearest earlier row with a
                        // non-negative id. If no such row exists, the value returned is the last
                        // negative id read, or -1 when the match is at row 0, so any negative
                        // result means there is no earlier visit.
                        int min = 0;
                        int max = cursor.getCount();
                        int row = i;

                        // Walk back to the previous row holding a visit
                        while (row - 1 >= min && row < max) {

                            row--;
                            cursor.moveToPosition(row);

                            result = cursor.getInt(idColumn);

                            if (result >= 0) {
                                break;
                            }
                        }

                        break;
                    }
                }

                restoreCursorPosition();

                return result;
            }
        }

        /**
         * Gets the starting point id.
         *
         * @return the starting point id
         */
        public final int getStartingPointId() {

            // Unlike the position-1 branch of getGeoPointAt, the first starting-point row found
            // from the end is returned even when its id is negative. Fewer than two rows gives -1.
            int result = -1;

            Cursor cursor = this.cursor;

            if (cursor.getCount() < 2) {
                return result;
            }

            saveCursorPosition();

            // Find start point
            for (int i = getItemCount() - 1; i >= 0; i--) {

                if (!cursor.moveToPosition(i)) {
                    continue;
                }

                int startingPoint = cursor.getInt(startingPointColumn);

                if (startingPoint == 1) {
                    result = cursor.getInt(idColumn);
                    break;
                }
            }

            restoreCursorPosition();

            return result;

        }
    }

    /**
     * The Class LoadCursorsTask.
     */
    final class LoadCursorsTask extends AsyncTask<Void, Void, Cursor[]> {

        /**
         * When true, the host reloads the trip on the background thread before querying, so the
         * queries read the updated trip.
         */
        private final boolean refreshing;

        /**
         * Instantiates a new load cursors task.
         *
         * @param refreshing the refreshing
         */
        protected LoadCursorsTask(boolean refreshing) {
            this.refreshing = refreshing;
        }

        @Override
        protected Cursor[] doInBackground(Void... params) {

            String tag = getClass().getName();
            Diagnostics d = new Diagnostics();

            try {

                if (refreshing) {
                    // If there is no host, this call throws. The error is logged, null is
                    // returned, and onPostExecute then fails and logs without touching the list.
                    getTripHost().reloadTrip();
                }

                // page comes from the "num" argument. With no arguments it is 1, so queryCursors
                // receives 2.
                return queryCursors(page + 1);

            } catch (Exception exc) {
                AppUtils.logError(exc, false);
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Cursor[] results) {
            super.onPostExecute(results);

            // listView is cleared in onDestroy, so a load that finishes after the view is gone
            // stops here.
            if (isActivityGone() || listView == null) {
                return;
            }

            try {

                Cursor poiCursor = results[0];

                // A new adapter is created for every load instead of swapping the cursor, and the
                // header decoration is rebuilt around it.
                TripCursorAdapter adapter = createAdapter(poiCursor);
                listView.setAdapter(adapter);

                OffsetStickyHeaderDecoration headersDecor = new OffsetStickyHeaderDecoration(adapter, getResources().getDimension(R.dimen.edge_lenght), 783);
                // The old decoration is removed first. The new one is inserted at index 0, so it
                // is applied before the spacing decoration that onViewCreated appends.
                if (headersDecoration != null) {
                    listView.removeItemDecoration(headersDecoration);
                }

                listView.addItemDecoration(headersDecor, 0);
                headersDecoration = headersDecor;
                String key = getDescription();

                // A scroll position saved under getDescription's key is applied once and then
                // deleted. A stored 0 counts as "none", since only values above 0 are used.
                if (appData.readInt(key, 0) > 0) {
                    listView.setSelection(appData.readInt(key, 0));
                    appData.removeKey(key);
                }

                Cursor tripInfoCursor = results[1];

                // The footer is shown only when the cursor exists, has a first row, and bindFooter
                // returns true.
                if (tripInfoCursor != null && tripInfoCursor.moveToFirst() && bindFooter(footerView, tripInfoCursor)) {
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    footerView.setVisibility(View.GONE);
                }

                AppUtils.closeCursor(tripInfoCursor);

                Cursor exploreCursor = results[2];


                // A second task loads the selected guide after the list is bound. The boom menu
                // layout is decided from that guide, and tripInfo is replaced with it.
                new AsyncTask<Void, Void, Attachment>() {

                    @Override
                    protected Attachment doInBackground(Void... params) {

                        try {
                            return TripQueries.loadSelectedGuide(SharePostDao.getInstance(getContext()));

                        } catch (Exception exc) {
                            AppUtils.logError(exc, false);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Attachment attachment) {
                        super.onPostExecute(attachment);

                        // A null attachment returns before the menu is hidden, so both tripInfo
                        // and the menu keep their previous state.
                        if (isActivityGone() || attachment == null) {
                            return;
                        }

                        tripInfo = attachment;
                        String subject = attachment.url;
                        boolean downloaded = attachment.cached;

                        // The menu is hidden first and is shown again only by the branches below.
                        // It stays hidden when the guide is not downloaded or when the page is in
                        // edit mode.
                        if (boomMenu != null) {
                            boomMenu.setVisibility(View.GONE);
                        }

                        if (downloaded && !editMode) {

                            // hasRealGuide is true if any "_#_" segment has a first "---###---"
                            // field that is non-empty and not "ghost_city", compared without case.
                            // For "ghost_city---###---x_#_abc---###---y", the first segment fails
                            // and "abc" passes.
                            String[] subjectIds = StringUtils.isEmpty(subject) ? null : subject.split("_#_");
                            boolean hasRealGuide = false;

                            for (int i = 0; subjectIds != null && i < subjectIds.length && !hasRealGuide; i++) {
                                String id = subjectIds[i].split("---###---")[0];
                                hasRealGuide = !StringUtils.isEmpty(id) && !"ghost_city".equalsIgnoreCase(id);
                            }

                            Trip trip = getTripHost().getTrip();

                            if (hasRealGuide && downloaded && !"ghost_city".equalsIgnoreCase(subject) && !StringUtils.isEmpty(subject)) {

                                // This is the five-button layout, Genius included. It is used when
                                // accommodation is enabled and the trip's legacyTitle is
                                // "default_new" or blank. The DOT_5_1 and SC_5_3 places must match
                                // the five builders added by setupBoomMenu(true).
                                if (trip != null && AppSettings.getInstance(getContext()).accommodationEnabled && ("default_new".equalsIgnoreCase(trip.legacyTitle) || AppUtils.isBlank(trip.legacyTitle))) {
                                    boomMenu.setVisibility(View.VISIBLE);

                                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_5_1);
                                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_5_3);

                                    setupBoomMenu(true);

                                } else if (!AppSettings.getInstance(getContext()).accommodationEnabled || (trip != null && tripInfo != null && tripInfo.hidden) ||
                                        (trip != null && "organized_trip".equalsIgnoreCase(trip.legacyTitle)) || (trip != null && "organized_trip_2".equalsIgnoreCase(trip.legacyTitle))
                                        || (trip != null && "default_new".equalsIgnoreCase(trip.legacyTitle))) {

                                    boomMenu.setVisibility(View.VISIBLE);

                                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_4_1);
                                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_4_2);

                                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_4_1);
                                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_4_2);
                                    setupBoomMenu(false);

                                } else {

                                    // Any other downloaded real guide gets the same five-button
                                    // layout as the first branch.
                                    boomMenu.setVisibility(View.VISIBLE);

                                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_5_1);
                                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_5_3);
                                    setupBoomMenu(true);
                                }

                            } else {
                                boomMenu.setVisibility(View.GONE);
                            }
                        }
                    }

                }.execute();

                AppUtils.closeCursor(exploreCursor);

            } catch (Exception exc) {
                AppUtils.logError(exc, false);
            }
        }

    }

    /**
     * Passes the values straight to the subclass's refreshItems.
     */
    @Override
    public final void onPoiInfo(int guideType, int periodType, int order) {
        refreshItems(guideType, periodType, order);
    }

    /**
     * Toggles the visited mark. A place not yet visited on the main trip is saved as visited and
     * true is returned, which triggers the rating prompt. A place already visited is saved as not
     * visited and returns false.
     */
    @Override
    public final void onPoiVisited(final int poiId) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    if (!PoiVisitDao.isVisitedOnMainTrip(poiId, SharePostDao.getInstance(getContext()))) {
                        PoiVisitDao.saveVisit(true, poiId, getTripHost().getTrip().primaryKey, SharePostDao.getInstance(getContext()));
                        return true;
                    } else {
                        PoiVisitDao.saveVisit(false, poiId, getTripHost().getTrip().primaryKey, SharePostDao.getInstance(getContext()));
                    }

                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // Offers to rate the place; the positive answer comes back as request 38 with the id.
                    MessageDialog.showConfirm(getChildFragmentManager(), getString(R.string.Later), getString(R.string.Rate),
                            getString(R.string.You_visited_this_place__Do_you_want_to_rate_it__), 38, false,
                            String.valueOf(poiId), MessageDialog.class.toString());
                }

                // The host refreshes in both cases, including after a failed save.
                getTripHost().refresh();
            }

        }.execute();

    }

    @Override
    public final void onPoiRated(int poiId) {
        RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), poiId);
    }

    /**
     * When the upgrade dialog is shown, nothing else happens. Otherwise the subject id for dayId
     * is looked up in the background and a TRIP-mode place search is opened with it.
     */
    @Override
    public final void onPoiDeleted(final int poiId) {

        if (((BaseMtripActivity) getActivity()).showUpgradeDialog()) {
            return;
        }

        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                try {
                    return Poi.getSubjectId(dayId, SharePostDao.getInstance(getContext()));

                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Integer subjectId) {
                super.onPostExecute(subjectId);

                // A failed lookup gives null, and then no search is opened.
                if (isActivityGone() || subjectId == null) {
                    return;
                }

                AppNavigator.openPoiSearch(poiId, dayId, subjectId, getActivity(), fromSearch, dayId > 0, SearchMode.TRIP, getChildFragmentManager());
            }

        }.execute();

    }

    @Override
    public final String getSubjectKey() {

        // AppConfig is loaded first so the key uses the guide id stored most recently. Only that
        // id changes between guides.
        String cn = TripActivity.class.getName();
        AppConfig.load(getContext());

        // All pages share this key, because it uses TripActivity's class name rather than the
        // fragment's. For currentId 42, the key is
        // "KY_CURRENT_SUBJECT_com.velbevik.view.trip.TripActivity_42".
        String result = "KY_CURRENT_SUBJECT_" + cn + "_"+AppConfig.guideId;

        return result;
    }

    @Override
    public final String getDescription() {

        // Uses the same key scheme as getSubjectKey with the CURRENT_POSITION_POI_ prefix.
        // LoadCursorsTask reads this key for a saved scroll position and deletes it after use.
        String cn = TripActivity.class.getName();
        AppConfig.load(getContext());

        String result = "CURRENT_POSITION_POI_" + cn + "_"+AppConfig.guideId;

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.trip_item_fixed_acco, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu, footer and empty view all start hidden. Each load then shows or hides them
        // depending on the data.
        boomMenu = (BoomMenuButton) view.findViewById(R.id.bmb);
        boomMenu.setVisibility(View.GONE);
        boomMenu.setOnBoomListener(this);


        footerView = view.findViewById(R.id.footerAccommodation);
        footerView.setVisibility(View.GONE);

        emptyView = view.findViewById(R.id.emptyTripLL);
        emptyView.setVisibility(View.GONE);

        listView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        int cols = 2;
        UtilsRecyclerView.setup(listView, getContext(), true, cols);

        // The last row gets a 70dp bottom offset while the menu is visible, so the floating button
        // does not cover it. Other rows, and the last row with the menu hidden, get the nav
        // left-margin dimension. Offsets are computed at layout time.
        final int accommodationBottom = AppUtils.convertDpToPx(70, getResources().getDisplayMetrics());
        final int marginLeft = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);

        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int count = state.getItemCount();
                int position = parent.getChildAdapterPosition(view);

                if (count > 0 && position == (count - 1)) {

                    if (boomMenu != null && boomMenu.getVisibility() == View.VISIBLE) {
                        outRect.bottom = accommodationBottom;
                    } else {
                        outRect.bottom = marginLeft;
                    }

                } else {
                    outRect.bottom = marginLeft;
                }
            }
        }, -1);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                getTripHost();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Clears a stored key built from TripActivity and the current guide id, then runs the
        // first load without reloading the trip.
        super.onActivityCreated(savedInstanceState);

        String cn = TripActivity.class.getName();
        AppConfig.load(getContext());

        appData.removeKey("id_poi_key_of_br_" + cn + "_"+AppConfig.guideId);

        new LoadCursorsTask(false).execute();
    }

    @Override
    public final void onDataChanged(int code, boolean refresh) {

        // When refresh is requested and a host exists, the host handles the refresh and this page
        // does nothing more. Without a host, or without refresh, the page reloads itself and the
        // trip.
        if (refresh) {

            TripController cont = getTripHost();

            if (cont != null) {
                cont.refresh();
                return;
            }
        }

        new LoadCursorsTask(true).execute();
    }

    @Override
    public final void reloadItems() {
        // Reloads the trip as well as the page's cursors.
        new LoadCursorsTask(true).execute();
    }

    /**
     * Lazily obtains the layout inflater.
     */
    public final LayoutInflater getInflater() {

        // Created on first use and cleared in onDestroy. It needs an attached activity the first
        // time it is called.
        if (this.inflater == null)
            this.inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        return inflater;
    }

    @Override
    public void onItemPicked(final int option, int resultCode) {

        // Option 1042 passes the chosen result code as the period id to Trip.updatePeriod for the
        // host's trip. The city area dialog is shown afterward even if the update failed.
        if (option == 1042) {

            final int bgId = resultCode;

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        Trip trip = getTripHost().getTrip();
                        Trip.updatePeriod(bgId, trip.primaryKey, trip.shareId, SharePostDao.getInstance(getContext()));

                    } catch (Exception exc) {
                        AppUtils.logError(exc, false);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    CityAreaDialogFragment.showCityArea(getChildFragmentManager());
                }

            }.execute();

            return;
        }

        if (option == 1043240) {

            // Under option 1043240, two codes are special cases. Any other result code is passed
            // to GuideLauncher as the type of an accommodation browse.
            if (resultCode == 12111112) {
                AlertFragment.show(getChildFragmentManager(), 900000);

            } else if (resultCode == 12111113) {

                GuideLauncher.openWithType(900001, getActivity(), true, BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE);

            } else {
                GuideLauncher.openWithType(resultCode, getActivity(), true, BrowseSubject.ACCOMODATION);
            }

        } else if (option == 1041) {

            // Codes 12111112 and 904320 run the same steps. They set the session's browse subject,
            // reset the stored position for the nearby-accommodation list to -1 using a key built
            // like getSubjectKey with that activity's class name, and launch that list for a
            // result.
            if (resultCode == 12111111) {
                //menu on my way
                AppNavigator.openOnMyWayList(-1, getActivity());

            } else if (resultCode == 12111112) {
                Context context = getActivity();

                AppSession.getInstance().browseSubject = BrowseSubject.ADD_TO_MY_TRIP;

                AppPreferences preferences = AppPreferences.getInstance(context.getApplicationContext());

                String cn = GuideBrowserNearAccomodationListActivity.class.getName();
                AppConfig.load(context.getApplicationContext());
                String key = "KY_CURRENT_SUBJECT_" + cn + "_"+AppConfig.guideId;

                preferences.writeInt(key, -1);

                AppNavigator.launchForResult(context, GuideBrowserNearAccomodationListActivity.class);

            } else if (resultCode == 12111113) {

                GuideLauncher.openWithType(900001, getActivity(), true, BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE);

            } else if (resultCode == 904320) {
                Context context = getActivity();

                AppSession.getInstance().browseSubject = BrowseSubject.ADD_TO_MY_TRIP;

                AppPreferences preferences = AppPreferences.getInstance(context.getApplicationContext());

                String cn = GuideBrowserNearAccomodationListActivity.class.getName();
                AppConfig.load(context.getApplicationContext());
                String key = "KY_CURRENT_SUBJECT_" + cn + "_"+AppConfig.guideId;

                preferences.writeInt(key, -1);

                AppNavigator.launchForResult(context, GuideBrowserNearAccomodationListActivity.class);

            } else {
                // Any other code is passed on as the guide type. 900001 uses the favorite-based
                // browse subject; every other code uses ADD_TO_MY_TRIP.
                GuideLauncher.openWithType(resultCode,
                        getActivity(), true, resultCode == 900001 ? BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE : BrowseSubject.ADD_TO_MY_TRIP);
            }
        }
    }

    public final void onNothingSelected(int requestCode) {
        // NO
    }

    @Override
    public final void onAlertChosen(int poiId, int dayId, boolean stopPoi) {
        // The alert's place and day are shown in a place fragment titled with the private-place
        // string.
        AppNavigator.showPoiFragment(-1, poiId, dayId, R.string.Private_Place, getChildFragmentManager(), stopPoi);
    }

    @Override
    public final void onDialogConfirmed(int reqID, String tag, Object item) {

        if (reqID == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());

        } else if (reqID == R.string.Do_you_want_to_delete_this_visit_from_your_trip__ && !StringUtils.isEmpty(tag)) {
            // The tag must hold a decimal visit id. A non-numeric tag makes Integer.valueOf throw
            // here, outside any try block.
            int visitId = Integer.valueOf(tag);

            // An id of 0 or below deletes nothing and only reloads the page and the trip.
            if (visitId > 0) {

                if (isActivityGone()) {
                    return;
                }

                TripController c = getTripHost();

                if (c != null) {
                    Trip trip = c.getTrip();

                    if (trip != null) {
                        // The trip's current period is passed, not the period of the visit itself.
                        removeVisit(visitId, trip.currentPeriod, true);
                    }
                }

            } else {
                new LoadCursorsTask(true).execute();
            }
        }
    }

    /**
     * Remove visit.
     *
     * @param visitId     the visit id
     * @param period      the period type
     * @param showToaster shows toaster
     */
    public final void removeVisit(final int visitId, final int period, final boolean showToaster) {

        // Each guard returns quietly, so no task starts without an activity, a host and a loaded
        // trip.
        if (isActivityGone()) {
            return;
        }

        final TripController c = getTripHost();

        if (c == null) {
            return;
        }

        final Trip trip = c.getTrip();

        if (trip == null) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    SharePostDao db = SharePostDao.getInstance(getContext());

                    // In an accommodation period, every accommodation visit of the trip is deleted
                    // and visitId is not used.
                    if (PeriodTypeQueries.isAccommodation(db, period)) {
                        return TripVisits.deleteAccommodationVisits(getTripHost().getTrip().primaryKey, db);
                    }

                    // The host activity must implement MainScreen. Otherwise the cast throws, the
                    // error is logged, and false is returned.
                    return TripVisits.removeVisit(visitId, trip.currentDay, period, true, true, getTripHost().getTrip().primaryKey, true, (MainScreen) getActivity(), db);

                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean newTrip) {
                super.onPostExecute(newTrip);

                // Both branches reload the page without reloading the trip. The toast appears only
                // when one was requested and the removal reported true.
                if (showToaster && newTrip) {
                    GuideUtils.showShortToastRes(getActivity(), R.string.Removed_from_your_itinerary);
                    new LoadCursorsTask(false).execute();

                } else {
                    new LoadCursorsTask(false).execute();
                }
            }

        }.execute();
    }

    @Override
    public final void onDialogCancelled(int requestCode, String tag, Object data) {

        // For the provider question, cancelling opens the same alert that confirming does.
        if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());

        } else if (requestCode == 38) {

            // Request 38 is the rating prompt from onPoiVisited. Its tag holds the place id, which
            // opens the review dialog.
            if (!StringUtils.isEmpty(tag)) {
                RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), Integer.valueOf(tag));
            }

        } else if (requestCode == 1047) {

            // Request 1047 resets the trip in the background and then refreshes the host.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    TripSettingActivity.resetTrip((BaseMtripActivity) getActivity());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    getTripHost().refresh();
                }

            }.execute();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests 30 and 3030 refresh the host whatever the result code. Request 645 needs
        // RESULT_OK and starts a route using the stored end place id.
        if (requestCode == 30 || requestCode == 3030) {

            getTripHost().refresh();

        } else if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 645) {
                MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key. With arguments but no "num", page is
        // therefore 0 and queryCursors receives 1; with no arguments at all, it receives 2.
        page = args != null ? args.getInt("num") : 1;
        editMode = args != null && args.getBoolean("isEditMode");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Views and state are cleared so that late task callbacks find listView null and stop, and
        // so the fragment holds no views after destruction.
        inflater = null;

        if (listView != null) {
            listView.release();
        }

        listView = null;
        boomMenu = null;
        emptyView = null;
        subjectKey = null;
        footerView = null;
        tripInfo = null;
    }

    @Override
    public final void onDatesSelected(int requestCod, int code, int choice) {
        // The chosen dates are stored through KeyboardUtils and the host then refreshes.
        KeyboardUtils.storeDates((BaseMtripActivity) getActivity(), requestCod, code, choice);
        getTripHost().refresh();
    }


    @Override
    public final void refresh() {
        // Reloads the trip and then this page's cursors.
        new LoadCursorsTask(true).execute();
    }

    @Override
    public final String getName2() {
        // This page provides no second name or subtitle, so both TextProvider getters return null.
        return null;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    public final TextProvider getTextProvider() {
        return TripListFragment.this;
    }

    /**
     * Setup boom menu layout.
     */
    private void setupBoomMenu(boolean genius) {

        // Builds the menu's buttons in order: Add, then Genius when genius is true, then Settings,
        // Smart Order and Edit. That is 5 or 4 buttons, which must match the place enums the
        // caller sets. The builders are cleared first, so repeated loads do not pile up buttons.
        Context context = getContext();

        // Icons are text glyphs drawn in the Headline typeface, and every button uses the main
        // color with a pressed variant.
        Typeface typeInfo = FontUtils.getTypeface(R.style.Headline, context);

        int color = ContextCompat.getColor(context, R.color.mainColor);
        int colorPressed = ContextCompat.getColor(context, R.color.mainColor_pressed);
        int imageSize = AppUtils.DEFAULT_ICON_SIZE;

        boomMenu.builders.clear();

        String addPlace = ":";
        String genius_icon = "[";

        com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder builder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
        builder.iconText = addPlace;
        builder.iconTypeface = typeInfo;
        builder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) builder.normalColor(color)
                .highlightedColor(colorPressed)
                .normalTextRes(R.string.Add);

        // The Add button reuses the setPeriodITV view id, so handleMenuItem treats it like the
        // add-place view in the empty state.
        builder.buttonId = R.id.setPeriodITV;
        builder.iconSize = imageSize;
        boomMenu.addBuilder(builder);

        if (genius) {

            builder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
            builder.iconText = genius_icon;
            builder.iconTypeface = typeInfo;
            builder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) builder.normalColor(color)
                    .highlightedColor(colorPressed)
                    .normalTextRes(R.string.Genius);

            // The Genius button's id matches the genius case in handleMenuItem and in
            // onDestinationPicked.
            builder.buttonId = R.id.genius;
            builder.iconSize = imageSize;
            boomMenu.addBuilder(builder);
        }
        AppSettings.getInstance();
        String setting = "1";

        builder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
        builder.iconText = setting;
        builder.iconTypeface = typeInfo;
        builder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) builder.normalColor(color)
                .highlightedColor(colorPressed)
                .normalTextRes(R.string.Settings);

        // 18 is matched by the Settings case in handleMenuItem.
        builder.buttonId = 18;
        builder.iconSize = imageSize;

        boomMenu.addBuilder(builder);
        String smart_order = "E";

        builder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
        builder.iconText = smart_order;
        builder.iconTypeface = typeInfo;
        builder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) builder.normalColor(color)
                .highlightedColor(colorPressed)
                .normalTextRes(R.string.Smart_Order);

        // String resource ids double as button ids here and below. handleMenuItem switches on the
        // same ids.
        builder.buttonId = R.string.Smart_Order;
        builder.iconSize = imageSize;
        boomMenu.addBuilder(builder);


        String edit_icon = getString(R.string.edit_icon);

        builder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
        builder.iconText = edit_icon;
        builder.iconTypeface = typeInfo;
        builder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) builder.normalColor(color)
                .highlightedColor(colorPressed)
                .normalTextRes(R.string.Edit);

        // Edit's id takes the synchronous edit-mode path in handleMenuItem instead of the
        // background re-selection.
        builder.buttonId = R.string.Edit;
        builder.iconSize = imageSize;
        boomMenu.addBuilder(builder);
    }

    @Override
    public final void onClicked(com.nightonke.boommenu.BoomButtons.BoomButton boomButton) {
        // Boom buttons pass their id to the same dispatcher that onClick uses.
        handleMenuItem(boomButton.getId());
    }

    @Override
    public final void onDestinationPicked(final int actionId, final String guideId, final boolean isLiked, final int guideType, final int periodType, final int poiId, final int dayNumber, final String endPointCheckSum) {

        // The subject is stored before the task starts. The background step then marks the guide
        // selected, refreshes settings, and builds its download state.
        AppConfig.setSubject(guideId, getContext());

        new AsyncTask<Void, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(Void... params) {

                try {

                    GuideQueries.markSelectedGuide(guideId, SharePostDao.getInstance(getContext()));

                    AppSettings.getInstance(getContext()).refresh(getContext());
                    return OfflineStorageUtils.buildDownloadState(getContext(), guideId, false, guideType, false, false, true);

                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResult state) {
                super.onPostExecute(state);


                try {

                    if (!isActivityGone()) {

                        // A successful state runs the action directly. A state that is neither
                        // successful nor complete first opens the guide and then still runs the
                        // action. For example, isSuccess false with isComplete false calls
                        // openGuide and then the action.
                        if (state != null && (state.isSuccess() || !state.isComplete())) {

                            if (!state.isSuccess()) {
                                OfflineStorageUtils.openGuide(((BaseMtripActivity) getActivity()), state.sku, false, guideType, false);
                            }

                            // The action id is the one handleMenuItem gave the picker. Any unknown
                            // id falls back to the period selector.
                            switch (actionId) {

                                case R.id.genius:
                                    AppNavigator.openTripGeniusForResult(TripListFragment.this);
                                    break;
                                case R.id.setPeriodITV:
                                    PeriodTypeSelectorDialog.showSelector(getChildFragmentManager());
                                    break;
                                case R.string.Smart_Order:
                                    AppNavigator.startActivity(getActivity(), TripActivitySwitchActivity.class, true);
                                    break;
                                default:
                                    PeriodTypeSelectorDialog.showSelector(getChildFragmentManager());
                                    break;
                            }

                        } else if (!isActivityGone()) {
                            // A state that is complete but unsuccessful only opens the guide, and
                            // the requested action is not resumed.
                            OfflineStorageUtils.openGuide(((BaseMtripActivity) getActivity()), state.sku, false, guideType, false);
                        }
                    }

                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                }
            }

        }.execute();
    }
}
