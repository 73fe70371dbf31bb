package com.velbevik.view.component.list;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows are the rows of a cursor.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A holder that fills itself from the cursor row it is given.
     */
    public interface ItemHolder {
        void bind(Cursor cursor);
    }

    protected Cursor cursor;

    public BaseListAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Binds a row; the cursor is on the row of the position.
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItem(position) != null) {
            onBindViewHolder(holder, cursor, position);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * The cursor moved to the position, or null.
     */
    public Object getItem(int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor;
    }

    public Cursor getCursor() {
        return cursor;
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

    /**
     * Closes the cursor when the list goes away.
     */
    public void release() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
