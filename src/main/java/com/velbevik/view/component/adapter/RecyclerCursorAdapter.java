package com.velbevik.view.component.adapter;

import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionAdapter;

/**
 * A list over a cursor, optionally cut into sections with a header row each. While the cursor has
 * rows, a top header row comes first and, when {@link #showPremiumBanner}, the premium banner row
 * last.
 * <p>
 * Adapter positions map to data positions as follows (sections of 2 and 1 rows, with banner):
 * 0 top header, 1 section header, 2-3 rows 0-1, 4 section header, 5 row 2, 6 banner.
 */
public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements SectionAdapter<VH> {

    /** Top header row. */
    public static final int VIEW_TYPE_HEADER = -10033;
    /** Premium banner row, at the end. */
    public static final int VIEW_TYPE_FOOTER = -1003;
    /** Header row of a section. */
    public static final int VIEW_TYPE_SECTION = 0;
    /** A cursor row. */
    public static final int VIEW_TYPE_ITEM = 1001;

    /**
     * A section: how many rows it has and the adapter-free position of its header, that is its
     * index plus the rows of the sections before it.
     */
    public static final class SectionInfo {
        public final int count;
        public final int position;

        public SectionInfo(int count, int position) {
            this.count = count;
            this.position = position;
        }
    }

    /**
     * A holder for rows that bind nothing (header, footer, banners).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Whether the premium banner row ends the list. */
    public boolean showPremiumBanner;
    protected Cursor cursor;
    /** Columns of the grid the list is shown in; section headers span them all. */
    protected final int columnCount;
    private boolean sectioned;
    private SparseArray<SectionInfo> sections = new SparseArray<>();

    public RecyclerCursorAdapter() {
        this(null, 1);
    }

    public RecyclerCursorAdapter(Cursor cursor, int columnCount) {
        this.cursor = cursor;
        this.columnCount = columnCount;
    }

    /**
     * Binds the row at the adapter position, whatever its type; for a cursor row the cursor is
     * on that row.
     */
    public abstract void bindViewHolder(VH holder, Cursor cursor, int position);

    public void setSectioned(boolean sectioned) {
        this.sectioned = sectioned;
    }

    /**
     * The sections by index; see {@link SectionInfo}.
     */
    public void setSections(SparseArray<SectionInfo> sections) {
        this.sections = sections != null ? sections : new SparseArray<SectionInfo>();
    }

    /**
     * Takes the new cursor and returns the old one, unclosed; null when it is the same cursor.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The cursor moved to the data position, or null.
     */
    public Object getItem(int dataPosition) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(dataPosition)) {
            return null;
        }
        return cursor;
    }

    private int dataCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    private boolean hasSections() {
        return sectioned && sections.size() > 0;
    }

    @Override
    public int getItemCount() {
        int count = dataCount();
        if (count == 0) {
            return 0;
        }
        return count + (hasSections() ? sections.size() : 0) + 1 + (showPremiumBanner ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (showPremiumBanner && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        if (hasSections()) {
            int listPosition = position - 1;
            for (int i = 0; i < sections.size(); i++) {
                if (sections.valueAt(i).position == listPosition) {
                    return VIEW_TYPE_SECTION;
                }
            }
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * The cursor row of an adapter position; for a section header, the first row of the section.
     */
    public int toDataPosition(int position) {
        int listPosition = position - 1;
        if (!hasSections()) {
            return listPosition;
        }
        int headersBefore = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= listPosition) {
                headersBefore++;
            }
        }
        return listPosition - headersBefore + (getItemViewType(position) == VIEW_TYPE_SECTION ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM && getItem(toDataPosition(position)) == null) {
            return;
        }
        bindViewHolder(holder, cursor, position);
    }

    // Sticky section headers (SectionAdapter); positions are adapter positions.

    @Override
    public boolean isStickyEnabled() {
        return hasSections();
    }

    @Override
    public int getSpanCount() {
        return columnCount;
    }

    @Override
    public boolean isHeader(int position) {
        return position >= 0 && position < getItemCount() && getItemViewType(position) == VIEW_TYPE_SECTION;
    }

    /**
     * Position of the header of the section holding the position; before the first section, the
     * first header.
     */
    @Override
    public int getHeaderIndex(int position) {
        int best = -1;
        int first = -1;
        for (int i = 0; i < sections.size(); i++) {
            int headerPosition = sections.valueAt(i).position + 1;
            if (first == -1 || headerPosition < first) {
                first = headerPosition;
            }
            if (headerPosition <= position && headerPosition > best) {
                best = headerPosition;
            }
        }
        return best != -1 ? best : first;
    }

    /**
     * Id of the section of a row; rows with the same id share a header.
     */
    public abstract long getHeaderId(Cursor cursor);

    /**
     * Id of the section whose header is at the position (that of its first row), -1 if none is.
     */
    @Override
    public long getHeaderId(int headerPosition) {
        if (!isHeader(headerPosition) || getItem(toDataPosition(headerPosition)) == null) {
            return -1;
        }
        return getHeaderId(cursor);
    }

    @Override
    public long getItemHeaderId(int position) {
        return getHeaderId(getHeaderIndex(position));
    }

    @Override
    public int getPositionInSection(int position) {
        return position - getHeaderIndex(position) - 1;
    }
}
