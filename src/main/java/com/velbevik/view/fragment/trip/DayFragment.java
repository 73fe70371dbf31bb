/*
 * Builds the list for one trip day. queryCursors reads the day's visits for the host's trip, or
 * the main trip, and withPeriodHeaders copies them into a MatrixCursor with a header row wherever
 * the period type changes. DayAdapter tells headers from visits by the separator column and lets
 * the base class create and bind headers. It fills each VisitHolder with the visit's name, symbol
 * and visited mark. A tap on a visit row opens the POI dialog through this fragment's child
 * manager.
 */
package com.velbevik.view.fragment.trip;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.trip.dialog.PoiDialogFragment;

import java.util.Arrays;

/**
 * One day of the trip: the visits of the day grouped under their period headers. A tap on a
 * visit opens its POI dialog. The page index comes in the "num" argument.
 */
public final class DayFragment extends TripListFragment {

    @Override
    protected TripCursorAdapter createAdapter(Cursor c) {
        return new DayAdapter(c);
    }

    /**
     * currentPeriod is the one-based day of the page.
     */
    @Override
    protected Cursor[] queryCursors(int currentPeriod) {
        SharePostDao db = SharePostDao.getInstance(getContext());
        // With no host, the main trip is read from the database; with no trip at all, the list
        // cursor is null.
        Trip trip = getTripHost() != null ? getTripHost().getTrip() : Trip.getMain(db);
        Cursor visits = trip != null ? TripVisits.getTripDayCursor(currentPeriod, trip.primaryKey, db) : null;
        // Only the first of the three cursors is filled; the other two slots stay null.
        return new Cursor[]{visits != null ? withPeriodHeaders(visits) : null, null, null};
    }

    /**
     * The day's visits with a header row before each period, as the adapter reads them: the header
     * has ZPOI_IS_SEPARATOR_VIEW 1, HAS_POI_ITEM 1, the period type, the period's name as ZA_ZNAME
     * and _id -1. Closes the visits cursor.
     */
    private static Cursor withPeriodHeaders(Cursor visits) {
        String[] names = visits.getColumnNames();
        // The original columns keep their indexes in the longer array, so values copied by index
        // below line up.
        String[] columns = Arrays.copyOf(names, names.length + 2);
        columns[names.length] = "ZPOI_IS_SEPARATOR_VIEW";
        columns[names.length + 1] = "HAS_POI_ITEM";
        MatrixCursor rows = new MatrixCursor(columns);
        int period = visits.getColumnIndex("ZVISIT_ZPERIODTYPE");
        // Null until the first row, so the first visit always gets a header.
        Integer last = null;
        while (visits.moveToNext()) {
            // Example: period types 1, 1, 2 give header 1, visit, visit, header 2, visit. If rows
            // of one period are not consecutive, that period gets more than one header.
            if (last == null || last != visits.getInt(period)) {
                last = visits.getInt(period);
                // Columns the header row does not set stay null.
                rows.newRow().add("_id", -1).add("ZVISIT_ZPERIODTYPE", last)
                        .add("ZA_ZNAME", visits.getString(visits.getColumnIndex("ZPERIODTYPE_ZNAME")))
                        .add("ZPOI_IS_SEPARATOR_VIEW", 1).add("HAS_POI_ITEM", 1);
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < names.length; i++) {
                // Integers, floats and nulls keep their type, so getInt in the adapter still
                // works; any other type is copied as text.
                int type = visits.getType(i);
                row[i] = type == Cursor.FIELD_TYPE_INTEGER ? visits.getLong(i) : type == Cursor.FIELD_TYPE_FLOAT
                        ? visits.getDouble(i) : type == Cursor.FIELD_TYPE_NULL ? null : visits.getString(i);
            }
            // Visits are marked as non-separators, while HAS_POI_ITEM is 1 for headers and visits
            // alike.
            row[names.length] = 0;
            row[names.length + 1] = 1;
            rows.addRow(row);
        }
        // The source cursor is closed here, so callers may use only the returned copy.
        visits.close();
        return rows;
    }

    @Override
    protected boolean bindFooter(View footerView, Cursor poiTripCursor) {
        return false;
    }

    @Override
    protected void refreshItems(int guideType, int periodType, int order) {
        // Guide type, period and order are ignored, and the whole day is reloaded.
        reloadItems();
    }

    final class DayAdapter extends TripCursorAdapter {

        DayAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getItemViewType(int position) {
            Cursor c = (Cursor) getItem(position);
            // Type 0 is a header and 1 a visit; with a negative separatorColumn or no row, every
            // item is a visit.
            return c != null && separatorColumn >= 0 && c.getInt(separatorColumn) == 1 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return createHeaderViewHolder(parent);
            }
            return new VisitHolder(getInflater().inflate(R.layout.trip_visit_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            // Any holder that is not a VisitHolder is bound as a header by position.
            if (!(holder instanceof VisitHolder)) {
                bindHeaderViewHolder(holder, position);
                return;
            }
            VisitHolder visit = (VisitHolder) holder;
            visit.visitId = cursor.getInt(idColumn);
            // -1 stands for a missing subject column and is passed as is to the POI dialog.
            visit.subjectId = subjectIdColumn >= 0 ? cursor.getInt(subjectIdColumn) : -1;
            visit.position = position;
            visit.name.setText(StringUtils.nullToEmpty(cursor.getString(nameColumn)));
            visit.symbol.setText(symbolColumn >= 0 ? StringUtils.nullToEmpty(cursor.getString(symbolColumn)) : "");
            visit.visited.setVisibility(visitedColumn >= 0 && cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.GONE);
        }
    }

    final class VisitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView name;
        final TextView symbol;
        final View visited;
        /**
         * Copied from the bound row so the click handler does not need the cursor.
         */
        int visitId;
        int subjectId;
        int position;

        VisitHolder(View view) {
            super(view);
            name = view.findViewById(R.id.nameTV);
            symbol = view.findViewById(R.id.iconITV);
            symbol.setTypeface(FontUtils.getIconTypeface(view.getContext()));
            visited = view.findViewById(R.id.visitedITV);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Rows with a negative id open nothing.
            if (visitId >= 0) {
                PoiDialogFragment.showPoi(getChildFragmentManager(), subjectId, visitId, "trip", position, true);
            }
        }
    }
}
