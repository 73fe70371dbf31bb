/*
 * Lists coupons from a TripFlagQuery in the guide browser, with no add button and no map button.
 * Each stored-state key joins a fixed prefix with the fragment name, the subject id and
 * AppConfig.guideId, and the keys that need a subject return "" when subjectId is -1.
 * CouponAdapter reads column indexes from each cursor passed to swapCursor. It builds
 * premium-banner, footer or coupon rows by view type, and a tapped row reaches onResultSelected,
 * which opens PoiDialogFragment. onPause stores the first visible row under the selection key so
 * the list can return to it.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.TripFlagQuery;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.guide.GuideActivity;

/**
 * Guide browser in list mode
 */
public final class CouponListFragment
        extends
        GuideBrowserFragment {

    /**
     * Returns the name of the activity and the fragment
     *
     * @return The name of the activity
     */
    @Override
    public final String getFragmentName() {
        return GuideBrowserCouponListActivity.class.getName();
    }

    @Override
    public final String getSubjectKey() {
        // For example, the result is "KY_CURRENT_SUBJECT_" plus the activity class name plus "_"
        // plus the guide id. AppConfig.load runs first so that guideId is current.
        String name = getFragmentName();
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final boolean isSearchEnabled() {

        // Go back to the guide
        saveState(false);
        keepScrollPosition = true;
        appData.removeKey(getSelectionKey());
        saveState(false);
        AppNavigator.startActivity(getActivity(), GuideActivity.class, true);
        return true;
    }

    public final boolean onUpPressed() {
        // Returns false for every call.
        return false;
    }

    final class CouponAdapter
            extends
            RecyclerCursorAdapter {

        /**
         * Column indexes for the current cursor. They stay 0 until a non-null cursor arrives while
         * the activity still exists.
         */
        private int idMtripColumn;
        int pictureIdMtripColumn;
        int symbolColumn;
        int idColumn;
        int nameColumn;
        int pictureColumn;
        int showPictureColumn;
        int featuredColumn;

        CouponAdapter() {
            // With a null cursor bindColumns does nothing, so the indexes are only set once
            // swapCursor supplies a cursor.
            bindColumns(null);
        }

        private void bindColumns(Cursor cursor) {
            // When the cursor is null or the activity is gone, the indexes from the previous
            // cursor are kept.
            if ((cursor != null) && !isActivityGone()) {
                idColumn = cursor.getColumnIndex("_id");
                pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                idMtripColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
                showPictureColumn = cursor.getColumnIndex("ZSHOW_PICTURE");
                featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
                symbolColumn = cursor.getColumnIndex("ZSYMBOL");
                pictureIdMtripColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            }
        }

        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
            int viewType = getItemViewType(position);
            // The banner type (-1003) and the footer type (-10033) hold no cursor data, so only
            // coupon rows are bound.
            if ((viewType == -1003) || (viewType == -10033)) {
                return;
            }
            ((CouponViewHolder) viewHolder).bind((Cursor) getItem(toDataPosition(position)));
        }

        @Override
        public final void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Do nothing. All the bindings go to bindViewHolder(RecyclerView.ViewHolder, Cursor, int)
        }

        @Override
        public final long getHeaderId(Cursor cursor) {
            // Do nothing. No header.
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
            // No header.
            return null;
        }

        @Override
        public final Cursor swapCursor(Cursor value) {
            // The columns are read from the new cursor before the base class swaps it, so rows
            // bound afterwards use matching indexes.
            bindColumns(value);
            return super.swapCursor(value);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == -1003) {
                // View type -1003 is the premium banner, and PreviewFooterFragment.setupBanner
                // sets it up.
                final View row = getInflater().inflate(R.layout.upgrade_to_premium_banner, parent, false);
                PreviewFooterFragment.setupBanner(row, (BaseMtripActivity) getActivity());
                return new RecyclerCursorAdapter.ViewHolder(row);
            }

            if (viewType == -10033) {
                // View type -10033 is the footer, inflated with no binding.
                return new RecyclerCursorAdapter.ViewHolder(
                        getInflater().inflate(R.layout.footer_top_fragment, parent, false));
            }

            // Any other view type is a coupon row.
            return new CouponViewHolder(
                    getInflater().inflate(R.layout.guide_browser_coupon_list_activity_row, parent, false));
        }

        final class CouponViewHolder
                extends
                RecyclerView.ViewHolder
                implements View.OnClickListener {

            public final View featuredIcon;
            public final TextView titleView;
            public final PositionImageView photoView;
            public final ViewGroup thumbContainer;
            /**
             * bind sets these and onClick reads them, so a click reports the row that was bound
             * last.
             */
            public int poiId;
            public int position;

            public CouponViewHolder(View view) {
                super(view);

                view.setOnClickListener(this);
                featuredIcon = view.findViewById(R.id.featuredIV);
                titleView = (TextView) view.findViewById(R.id.poiTitleTV);
                thumbContainer = (ViewGroup) view.findViewById(R.id.poiThumbRL);
                photoView = (PositionImageView) view.findViewById(R.id.photoIV);

                // The selectable background is the default; bind replaces it for featured rows.
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
            }

            @Override
            public final void onClick(View view) {
                // onItemSelected receives the cursor position and the coupon id.
                onItemSelected(position, poiId);
            }

            public final void bind(Cursor cursor) {

                position = cursor.getPosition();

                // Holders are recycled, so the featured icon is hidden before each bind.
                featuredIcon.setVisibility(View.GONE);
                // A featured column index of 0 or -1 (missing) skips this branch, and the
                // background then stays as the last bind left it.
                if (featuredColumn > 0) {
                    // A value of 1 shows the icon and the featured color. Any other value restores
                    // the selectable background.
                    if (cursor.getInt(featuredColumn) == 1) {
                        featuredIcon.setVisibility(View.VISIBLE);
                        itemView.
                                setBackgroundColor(ContextCompat.getColor(
                                        getContext(),
                                        R.color.featuredColor));
                    } else {
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                    }
                }

                poiId = cursor.getInt(idColumn);

                final String title = cursor.getString(nameColumn);

                // The thumbnail shows when the subject sets showPicture, or when this row's
                // ZSHOW_PICTURE value is 1.
                if (((subject != null) && subject.showPicture) ||
                        (cursor.getInt(showPictureColumn) == 1)) {
                    thumbContainer.setVisibility(View.VISIBLE);
                    // The symbol is set before the picture is loaded, together with its picture
                    // id.
                    photoView.symbol = cursor.getString(symbolColumn);
                    PictureLoader.load(photoView,
                            cursor.getString(pictureColumn), cursor.getInt(pictureIdMtripColumn));
                } else {
                    thumbContainer.setVisibility(View.GONE);
                }

                titleView.setText(title);
            }
        }
    }

    @Override
    public final String getMessageKey() {
        return "mess";
    }

    @Override
    public final String getSearchOpenKey() {
        return "is_search_open";
    }

    @Override
    public final String getStartDateKey() {
        // Without a subject (subjectId -1) there is no key, and the empty string is returned.
        if (subjectId == -1) {
            return "";
        }
        // For example, subjectId 42 gives "optComp_new_startdate_42".
        return "optComp_new_startdate_" + subjectId;
    }

    @Override
    public final String getEndDateKey() {
        if (subjectId == -1) {
            return "";
        }
        return "optComp_new_enddate_" + subjectId;
    }

    @Override
    public final String getSortKey() {
        if (subjectId == -1) {
            return "";
        }
        AppConfig.load(getContext());
        // For example, subjectId 42 and guide id 7 give "optComp_new_42_7".
        return "optComp_new_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSelectionKey() {
        if (subjectId == -1) {
            return "";
        }
        AppConfig.load(getContext());
        // onPause writes this key and isSearchEnabled removes it.
        return "current_selection_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getBrowserPoiKey() {
        String name = getFragmentName();
        AppConfig.load(getContext());
        return "id_poi_key_of_br_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        String name = getFragmentName();
        AppConfig.load(getContext());
        // Despite its name, this returns a stored-state key, not display text.
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle() {
        if (subjectId == -1) {
            return "";
        }
        String name = getFragmentName();
        AppConfig.load(getContext());
        // For example, subjectId 42 and guide id 7 give "current_category_key_" plus the activity
        // class name plus "_42_7".
        return "current_category_key_" + name + "_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getName2() {
        if (subjectId == -1) {
            return "";
        }
        String name = getFragmentName();
        AppConfig.load(getContext());
        // The key has the same shape as the subtitle key but a municipality prefix.
        return "current_municipality_key_" + name + "_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    final RecyclerCursorAdapter createAdapter() {
        return new CouponAdapter();
    }

    @Override
    public final void onPause() {
        // Until the recycler view exists there is no position to save.
        if (recyclerView == null) {
            super.onPause();
            return;
        }
        // The position is written only when keepScrollPosition is false and the first visible row
        // is past 0. At row 0 the stored value is left unchanged.
        if (!keepScrollPosition && (recyclerView.getFirstVisiblePosition() > 0)) {
            // Saving the position of the cursor
            appData.writeInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
    }

    @Override
    public final CursorQuery getDataSource() {
        // Coupons come from a TripFlagQuery built without arguments.
        return new TripFlagQuery();
    }

    @Override
    final void onResultSelected(int offset, int index, String optArg) {
        // The row (offset) is the pager's page (CURRENT_POSITION_POI); the coupon's id goes under ID_POI_KEY.
        PoiDialogFragment.showPoiWithFilters(getChildFragmentManager(),
                1520040,
                index,
                subjectId,
                offset,
                null,
                null,
                municipality);
    }

    /**
     * Coupons are not added from this list.
     */
    @Override
    public final void onAddPlace() {
    }

    /**
     * The list has neither an add button nor a map button.
     */
    @Override
    final void onItemClicked(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    final void onFooterClicked(View view) {
        view.setVisibility(View.GONE);
    }
}
