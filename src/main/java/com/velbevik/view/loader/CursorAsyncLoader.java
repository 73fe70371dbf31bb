package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

/**
 * A loader of a cursor built by {@link #loadInBackground()}: the result is kept and handed again
 * on restart, a new result closes the one it replaces, and the cursor is closed on reset.
 */
public abstract class CursorAsyncLoader extends DataLoader<Cursor> {

    public CursorAsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void onReleaseResources() {
        releaseCursor();
        super.onReleaseResources();
    }
}
