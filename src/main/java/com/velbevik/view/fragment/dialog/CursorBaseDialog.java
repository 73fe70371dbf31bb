/*
 * Base for list dialogs whose rows come from a database Cursor loaded off the main thread.
 * onCreateDialog starts loader 0 with this fragment as its callback, and the loader calls the
 * subclass's queryCursor in the background. The resulting cursor is handed to the
 * ResourceCursorAdapter in onLoadFinished and cleared in onLoaderReset. Loader 0 is destroyed in
 * onDestroyView.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.velbevik.view.loader.CursorAsyncLoader;

public abstract class CursorBaseDialog extends AdapterDialog<androidx.cursoradapter.widget.ResourceCursorAdapter> implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog base = super.onCreateDialog(savedInstanceState);
        androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(0, null, this);
        return base;
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {

            @Override
            public final Cursor loadInBackground() {
                return loadCursor();
            }

            // Any exception from queryCursor is logged and turned into a null cursor, which
            // onLoadFinished passes to the adapter like an empty result.
            private Cursor loadCursor() {
                try {
                    return queryCursor();
                } catch (Exception ex) {
                    Log.e("CursorBaseDialog", "Cursor query failed", ex);
                    return null;
                }
            }
        };
    }

    protected abstract Cursor queryCursor();

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> c, Cursor dataCursor) {
        // Ignores results that arrive once the activity is gone or before an adapter exists.
        // changeCursor closes the previous cursor, so the adapter owns each cursor it is given.
        if (isActivityUnavailable() || adapter == null) {
            return;
        }
        adapter.changeCursor(dataCursor);
        refreshAdapter();
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader<Cursor> c) {
        if (isActivityUnavailable() || adapter == null) {
            return;
        }
        adapter.changeCursor(null);
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same id 0 as initLoader, so the load is stopped together with the view.
        getLoaderManager().destroyLoader(0);
    }
}
