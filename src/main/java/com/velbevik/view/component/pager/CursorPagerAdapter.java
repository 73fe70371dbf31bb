package com.velbevik.view.component.pager;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.velbevik.guides.R;

/**
 * Pages over the rows of a cursor, used in two ways:
 * <ul>
 * <li>as the adapter of a ViewPager: each row becomes a page made by {@link #newView} and filled
 * by {@link #bindView};</li>
 * <li>as a one-row-at-a-time viewer moved by previous / next buttons (and swipes calling
 * {@link #showNext()} / {@link #showPrevious()}): the current row's value in
 * {@link #columnName} is {@link #currentFileName}, and the buttons are enabled only where there
 * is a row to move to.</li>
 * </ul>
 */
public class CursorPagerAdapter extends PagerAdapter {

    protected Cursor cursor;
    /** Column read for the current value (viewer use). */
    protected String columnName;
    /** Row shown first (viewer use). */
    protected int startPosition;
    /** Value of {@link #columnName} in the current row (viewer use). */
    protected String currentFileName;
    protected int enabledColor;
    protected int disabledColor;
    private int position;
    private View previousView;
    private View nextView;

    /**
     * Pages for a ViewPager.
     */
    public CursorPagerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * A viewer starting at <code>startPosition</code>, moved by the two buttons.
     */
    public CursorPagerAdapter(Cursor cursor, View previousView, View nextView, int startPosition, String columnName) {
        this.cursor = cursor;
        this.previousView = previousView;
        this.nextView = nextView;
        this.startPosition = startPosition;
        this.columnName = columnName;
        if (previousView != null) {
            enabledColor = ContextCompat.getColor(previousView.getContext(), R.color.component_text);
            disabledColor = ContextCompat.getColor(previousView.getContext(), R.color.component_disabled);
            previousView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrevious();
                }
            });
        }
        if (nextView != null) {
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNext();
                }
            });
        }
        moveTo(startPosition);
    }

    // ViewPager use

    /**
     * Called once a column set is known, to look up column indexes.
     */
    public void initColumns(Cursor cursor) {
    }

    /**
     * A page for the row the cursor is on.
     */
    public View newView(Cursor cursor, ViewGroup parent) {
        return new View(parent.getContext());
    }

    /**
     * Fills a page from the row the cursor is on.
     */
    public void bindView(View view, Cursor cursor) {
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        cursor.moveToPosition(position);
        View view = newView(cursor, container);
        bindView(view, cursor);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // viewer use

    public int getCurrentIndex() {
        return position;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    /**
     * Moves to the row (the caller shows it).
     */
    public void setCurrentIndex(int index) {
        moveTo(index);
    }

    /**
     * Takes another cursor and moves to the row (the caller shows it).
     */
    public void bindCursor(Cursor cursor, int index) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
        initColumns(cursor);
        notifyDataSetChanged();
        moveTo(index);
    }

    public void showNext() {
        if (position < getCount() - 1) {
            moveTo(position + 1);
            onNext();
        }
    }

    public void showPrevious() {
        if (position > 0) {
            moveTo(position - 1);
            onPrevious();
        }
    }

    /**
     * After {@link #showNext()} has moved to the next row, to show it.
     */
    public void onNext() {
    }

    /**
     * After {@link #showPrevious()} has moved to the previous row, to show it.
     */
    public void onPrevious() {
    }

    public void setNextEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
    }

    public void setPreviousEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
    }

    /**
     * Closes the cursor and lets go of the buttons.
     */
    public void release() {
        if (previousView != null) {
            previousView.setOnClickListener(null);
        }
        if (nextView != null) {
            nextView.setOnClickListener(null);
        }
        previousView = null;
        nextView = null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    private void moveTo(int index) {
        int count = getCount();
        position = Math.max(0, Math.min(index, count - 1));
        currentFileName = null;
        if (count > 0 && columnName != null && cursor.moveToPosition(position)) {
            int column = cursor.getColumnIndex(columnName);
            if (column != -1) {
                currentFileName = cursor.getString(column);
            }
        }
        if (previousView != null) {
            setPreviousEnabled(previousView, position > 0);
        }
        if (nextView != null) {
            setNextEnabled(nextView, position < count - 1);
        }
    }
}
