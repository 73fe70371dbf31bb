/*
 * Binds one cursor row to the title, rating, favourite and add/remove views, and keeps the row's
 * poi id, position and server id for later clicks. The holder is the click listener for the row,
 * the favourite and the button, and routes each tap to the BrowserListener. bind must run before a
 * tap so the kept values match the row. The rating, favourite and button may be missing from the
 * layout and are then skipped.
 */
package com.velbevik.view.fragment.browse.holder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.model.BrowseSubject;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.BaseListAdapter;

/**
 * A POI row of the browse lists: name, rating, favourite and the add/remove button of the trip
 * modes. A tap on the row selects the POI.
 */
public class BrowserViewHolder extends RecyclerView.ViewHolder implements BaseListAdapter.ItemHolder, View.OnClickListener {

    /**
     * The screen the row reports to.
     */
    public interface BrowserListener {

        boolean onFavoriteToggled(int poiId);

        boolean hasFavoriteFilter();

        boolean isFavoriteSubjectId();

        boolean isPoiChecked(int poiId);

        void onItemSelected(int position, int poiId);

        boolean isCheckable();

        void onAddRemoveClicked(AddRemoveButtonTextView button, int poiId, boolean isChecked, int poiServerId);

        BrowseSubject getMode();

        boolean shouldAutoLoad();
    }

    protected final BrowserListener fragment;
    protected final int subjectId;
    public final TextView titleView;
    public final RatingTextView ratingView;
    public final View favoriteView;
    public final AddRemoveButtonTextView addRemoveButton;
    /**
     * These three values are set by bind and read by onClick, so they describe the row last bound.
     */
    public int poiId;
    public int position;
    private int rowServerId;

    public BrowserViewHolder(View view, int subjectId, BrowserListener listener) {
        super(view);
        this.fragment = listener;
        this.subjectId = subjectId;
        titleView = (TextView) view.findViewById(R.id.poiTitleTV);
        ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
        favoriteView = view.findViewById(R.id.favoriteIV);
        addRemoveButton = (AddRemoveButtonTextView) view.findViewById(R.id.addRemoveBtn);
        view.setOnClickListener(this);
        if (favoriteView != null) {
            favoriteView.setOnClickListener(this);
        }
        if (addRemoveButton != null) {
            addRemoveButton.setOnClickListener(this);
        }
    }

    @Override
    public void bind(Cursor cursor) {
        // The cursor position is passed to onItemSelected as the row's place in the list.
        position = cursor.getPosition();
        poiId = cursor.getInt(cursor.getColumnIndex("_id"));
        // The fragment builds new Poi(poiId, serverId) for the opening-hours check.
        int serverIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
        // A cursor without the server-id column gives 0.
        rowServerId = serverIdColumn >= 0 ? cursor.getInt(serverIdColumn) : 0;
        titleView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
        int ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
        if (ratingView != null && ratingColumn >= 0) {
            ratingView.setRating(cursor.getFloat(ratingColumn));
        }
        if (favoriteView != null) {
            int favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
            // The favourite shows as selected only when the column exists and holds exactly 1. A 0
            // or any other value shows unselected.
            favoriteView.setSelected(favoriteColumn >= 0 && cursor.getInt(favoriteColumn) == 1);
        }
        if (addRemoveButton != null) {
            BrowseSubject mode = fragment.getMode();
            // The button shows in these four trip modes, or in any mode whose listener is
            // checkable.
            boolean tripMode = mode == BrowseSubject.ADD_TO_MY_TRIP || mode == BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE
                    || mode == BrowseSubject.ACCOMODATION || mode == BrowseSubject.ACCOMODATION_GENIUS;
            addRemoveButton.setVisibility(tripMode || fragment.isCheckable() ? View.VISIBLE : View.GONE);
            // Checked shows "add": a POI already used in the trip shows "remove".
            int usedColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD");
            boolean inTrip = usedColumn >= 0 && cursor.getInt(usedColumn) > 0;
            // In a checkable list, a POI the listener reports as checked shows unchecked
            // ("remove"). Otherwise a used-in-trip count of 2 makes inTrip true and the button
            // unchecked. A count of 0, or a missing column, leaves it checked ("add").
            addRemoveButton.setChecked(fragment.isCheckable() ? !fragment.isPoiChecked(poiId) : !inTrip);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity. A tap anywhere else, such as the row itself, selects the
        // POI.
        if (view == favoriteView) {
            fragment.onFavoriteToggled(poiId);
        } else if (view == addRemoveButton) {
            // The negated state is passed, so an unchecked ("remove") button reports true, meaning
            // the POI is currently in the trip or checked. The server id comes from the last bind.
            fragment.onAddRemoveClicked(addRemoveButton, poiId, !addRemoveButton.isChecked(), rowServerId);
        } else {
            fragment.onItemSelected(position, poiId);
        }
    }
}
