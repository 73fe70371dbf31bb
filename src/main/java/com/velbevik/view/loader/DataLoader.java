package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader whose result may be or hold an open cursor (a {@link LoadResult}): the result is kept and
 * handed again on restart, a new result closes the cursor of the one it replaces, and on reset
 * {@link #onReleaseResources()} lets the subclass release what it holds.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    private D result;

    public DataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            close(data);
            return;
        }
        D old = result;
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        onReleaseResources();
    }

    /** Drops the kept result; subclasses release their own resources first (see releaseCursor). */
    public void onReleaseResources() {
        result = null;
    }

    /** Closes the kept result's cursor. */
    public void releaseCursor() {
        close(result);
    }

    private static void close(Object data) {
        Cursor cursor = data instanceof LoadResult ? ((LoadResult<?>) data).cursor
                : data instanceof Cursor ? (Cursor) data : null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** A cursor and the object read from it. */
    public static class LoadResult<T> {
        public final Cursor cursor;
        public final T data;

        public LoadResult(Cursor cursor, T data) {
            this.cursor = cursor;
            this.data = data;
        }

        /** Rows of the cursor; 0 without one. */
        public int getCount() {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }
}
