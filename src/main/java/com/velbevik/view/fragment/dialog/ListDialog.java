/*
 * Loads a list of DownloadItem in the background and shows it in a dialog, reporting the chosen id
 * to an ItemPickedListener on the parent fragment or else the activity. onActivityCreated starts a
 * loader that calls the subclass's getItems off the main thread. onLoadFinished either reports a
 * lone item and closes the dialog through a Handler, or shows the view and installs the adapter
 * from createAdapter. A tap in onItemClick reports the row id and dismisses directly.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.guides.R;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.adapter.ItemAdapter;
import com.velbevik.view.download.DownloadItem;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ListDialog<T extends BaseAdapter> extends MessageDialog implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<List<DownloadItem>> {

    /**
     * One fixed id in this fragment's LoaderManager, used both to start the loader and to destroy
     * it in onDestroy.
     */
    private static final int LOADER_ID = 0;

    protected ListView listView;

    /**
     * Built when the fragment is constructed, so it posts to that thread's Looper; cleared in
     * onDestroy so no dismissal is posted after that.
     */
    private DismissHandler handler = new DismissHandler(ListDialog.this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MtripAlertDialogStyle);

        final LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutId can be overridden, but the layout must contain a ListView with id listView.
        final View dateListView = inflater.inflate(getLayoutId(), null);
        listView = (ListView) dateListView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        final AlertDialog alertDialog = builder.setView(dateListView).create();

        alertDialog.setOnShowListener(new ListDialogShowListener(this, alertDialog));

        return alertDialog;
    }

    protected int getLayoutId() {
        return R.layout.list_view_v3;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isActivityUnavailable()) {
            return;
        }

        // Reconnects to an existing loader with this id if the LoaderManager kept one, otherwise
        // creates it through onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public final Loader<List<DownloadItem>> onCreateLoader(int loaderId, Bundle bundle) {
        return new AsyncTaskLoader<List<DownloadItem>>(getActivity()) {

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh load each time loading starts, so getItems runs again instead of
                // a cached result being reused.
                forceLoad();
            }

            @Override
            public final List<DownloadItem> loadInBackground() {
                getClass().getName();
                new Diagnostics();
                return getItems();
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader<List<DownloadItem>> pLoader, List<DownloadItem> pData) {

        if (listView == null || isActivityUnavailable()) {
            return;
        }

        // A single item is chosen directly and the dialog closes itself
        if (pData != null && pData.size() == 1) {
            final DownloadItem item = pData.get(0);
            if (item != null) {
                // The item's size field is passed as the picked id here, while onItemClick passes
                // the row id.
                notifyItemChosen(getRequestCode(), item.size);

                if (handler != null) {
                    // Dismissal is posted rather than called here, so it runs after this loader
                    // callback returns.
                    handler.sendEmptyMessage(0);
                }
            }
            // A single null item reports nothing and leaves the dialog open.
            return;
        }

        final View view = getView();
        if (view != null) {
            // Reached for zero or several items, and also for a null list, which is handed to
            // createAdapter as it is.
            view.setVisibility(View.VISIBLE);
        }

        listView.setAdapter(createAdapter(pData));
    }

    protected void notifyItemChosen(int pRequestCode, int pItemId) {
        // If neither host implements the listener, the choice is dropped without notice.
        if (getParentFragment() instanceof AdapterDialog.ItemPickedListener) {
            ((AdapterDialog.ItemPickedListener) getParentFragment()).onItemPicked(pRequestCode, pItemId);
        } else if (getActivity() instanceof AdapterDialog.ItemPickedListener) {
            ((AdapterDialog.ItemPickedListener) getActivity()).onItemPicked(pRequestCode, pItemId);
        }
    }

    protected abstract List<DownloadItem> getItems();

    protected ArrayAdapter<DownloadItem> createAdapter(List<DownloadItem> pData) {
        return new ItemAdapter(pData, false, getContext());
    }

    @Override
    public final void onLoaderReset(Loader<List<DownloadItem>> loader) {
        if (listView == null || isActivityUnavailable()) {
            return;
        }

        // Detaches the adapter so the list no longer refers to the reset loader's data.
        listView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the loader so it delivers no results to this destroyed fragment.
        getLoaderManager().destroyLoader(LOADER_ID);
        handler = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        notifyItemChosen(getRequestCode(), (int) id);
        dismiss();
    }

    protected abstract int getRequestCode();

    /**
     * Dismisses the dialog from the main thread without holding a strong reference to it.
     */
    static final class DismissHandler extends Handler {

        /**
         * Weak reference, so a queued message does not keep a closed dialog alive and does nothing
         * once the dialog has been collected.
         */
        private final WeakReference<MessageDialog> dialogRef;

        public DismissHandler(MessageDialog pDialog) {
            dialogRef = new WeakReference<MessageDialog>(pDialog);
        }

        @Override
        public final void handleMessage(Message msg) {
            MessageDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
