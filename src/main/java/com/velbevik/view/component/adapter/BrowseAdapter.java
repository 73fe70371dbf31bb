package com.velbevik.view.component.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The browse list, which has a compact row form for wide screens.
 */
public abstract class BrowseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerCursorAdapter<VH> {

    protected boolean compact;

    public BrowseAdapter(Cursor cursor, int columnCount) {
        super(cursor, columnCount);
    }

    public void setCompact(boolean compact) {
        if (this.compact != compact) {
            this.compact = compact;
            notifyDataSetChanged();
        }
    }
}
