package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.view.loader.CursorAsyncLoader;

public abstract class CursorBaseDialog extends AdapterDialog<androidx.c.a.c_2> implements androidx.g.a.a_2.a_3<Cursor> {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog base = super.onCreateDialog(savedInstanceState);
        androidx.g.a.a_2 loaderManager = getLoaderManager();
        // Loader id 0 must match the id released in onDestroyView.
        loaderManager.a(0, null, this);
        return base;
    }

    @Override
    public final androidx.g.b.c_2<Cursor> a(int id, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {

            @Override
            public final Object d() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                // Any query exception yields a null cursor instead of failing the load.
                try {
                    return queryCursor();
                } catch (Exception ex) {
                    return null;
                }
            }
        };
    }

    protected abstract Cursor queryCursor();

    @Override
    public void a(androidx.g.b.c_2<Cursor> c, Cursor dataCursor) {
        // Nothing is bound while the activity is unavailable or before an adapter exists.
        if (isActivityUnavailable() || adapter == null) {
            return;
        }
        adapter.c(dataCursor);
        refreshAdapter();
    }

    @Override
    public final void a(androidx.g.b.c_2<Cursor> c) {
        if (isActivityUnavailable() || adapter == null) {
            return;
        }
        adapter.c(null);
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same loader id 0 as onCreateDialog.
        getLoaderManager().a(0);
    }
}
