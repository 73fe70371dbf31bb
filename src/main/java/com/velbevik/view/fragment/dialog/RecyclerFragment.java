/*
 * Shows data loaded in the background in a RecyclerView, with layout, column count, loading and
 * adapter supplied by subclasses. onViewCreated finds and sets up the list once. onActivityCreated
 * then starts a loader whose loadData result becomes an adapter through createAdapter in
 * onLoadFinished. onDestroy destroys the loader and drops the view reference.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;

import java.util.Random;

public abstract class RecyclerFragment<T extends RecyclerView.Adapter, D, I extends RecyclerView> extends BaseDialogFragment
    implements LoaderManager.LoaderCallbacks<D> {

    /**
     * Drawn once per instance; a recreated fragment gets a different id, so its initLoader starts
     * a new loader rather than reconnecting to an earlier one.
     */
    private final int loaderId = new Random().nextInt();

    public I recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unchecked cast: the layout must contain a view with id listView of type I.
        recyclerView = (I) view.findViewById(R.id.listView);

        UtilsRecyclerView.setup(recyclerView, getContext(), true, getColumnCount());
    }

    protected int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    protected int getColumnCount() {
        return 1;
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle bundle) {
        return new AsyncTaskLoader<D>(getActivity()) {

            @Override
            public final D loadInBackground() {
                return loadData();
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // Forces a new load on every start instead of returning a cached result.
                forceLoad();
            }
        };
    }

    protected abstract D loadData();

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        // Results arriving after the activity finishes, or after onDestroy clears the view
        // reference, are ignored.
        if (isActivityUnavailable() || recyclerView == null) {
            return;
        }

        recyclerView.setAdapter(createAdapter(data));
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
        if (isActivityUnavailable() || recyclerView == null) {
            return;
        }

        recyclerView.setAdapter(null);
    }

    protected abstract T createAdapter(D data);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initLoader();
    }

    /**
     * Overridable, so a subclass can change when or how the loader starts while keeping the
     * per-instance id.
     */
    public void initLoader() {
        getLoaderManager().initLoader(loaderId, null, this);
    }

    public final int getLoaderId() {
        return loaderId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getLoaderManager().destroyLoader(loaderId);

        recyclerView = null;
    }
}
