/*
 * Full-screen dialog that lists the share summaries SharePostDao returns, one string per row. An
 * AsyncTaskLoader with id 0 loads the list off the main thread; it is started in onActivityCreated
 * and destroyed in onDestroy. Its result goes to onLoadFinished, which installs an ItemsAdapter on
 * the RecyclerView. A failed, null or empty load leaves the list with no adapter, and the back
 * button dismisses the dialog through BackClickListener.
 */
package com.velbevik.view.fragment.dialog3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

public class ShareItemsDetailDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<String>> {

    private RecyclerView itemsList;

    /**
     * Any earlier instance under the same tag is dismissed first. The full-screen style has to be
     * set before show() so the dialog is created with it.
     */
    public static void show(final FragmentManager fragmentManager) {
        // check fragment
        BaseDialogFragment.dismissDialog(fragmentManager, ShareItemsDetailDialog.class.toString());
        // setup dialog and show
        final ShareItemsDetailDialog f = new ShareItemsDetailDialog();
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        f.setArguments(arguments);
        // show it
        f.show(fragmentManager, ShareItemsDetailDialog.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_items_detail_activity, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // back listener
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(ShareItemsDetailDialog.this));
        // config recycler
        itemsList = (RecyclerView) view.findViewById(R.id.listView);
        UtilsRecyclerView.setup(itemsList, getContext(), true, 1);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // load data
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<ArrayList<String>> onCreateLoader(final int id, final Bundle args) {
        return new AsyncTaskLoader<ArrayList<String>>(getActivity()) {

            @Override
            public final ArrayList<String> loadInBackground() {
                return loadSummaries();
            }

            private ArrayList<String> loadSummaries() {
                try {
                    // Runs on the loader's background thread. Any exception becomes a null result,
                    // which onLoadFinished treats like an empty list.
                    return SharePostDao.getInstance(ShareItemsDetailDialog.this.getContext()).getShareSummaries(ShareItemsDetailDialog.this.getContext());
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // forceLoad on every start makes the loader query the database again each time it
                // starts, not only when it is first created.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoadFinished(final Loader<ArrayList<String>> loader, final ArrayList<String> data) {
        // Results can arrive after onDestroy has cleared itemsList or after the activity is gone;
        // both cases are ignored.
        if (itemsList == null || isActivityUnavailable()) {
            return;
        }
        if (data == null || data.isEmpty()) {
            itemsList.setAdapter(null);
            return;
        }
        itemsList.setAdapter(new ItemsAdapter(data));
    }

    @Override
    public final void onLoaderReset(final Loader<ArrayList<String>> loader) {
        if (itemsList == null || isActivityUnavailable()) {
            return;
        }
        itemsList.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        itemsList = null;
        // Releases loader 0, created in onActivityCreated. onLoaderReset may run during this call,
        // and it returns early because itemsList was just cleared.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * Adapter over the loaded summaries; a null list counts as zero rows.
     */
    final class ItemsAdapter extends RecyclerView.Adapter {

        private final ArrayList<String> items;

        private ItemsAdapter(final ArrayList<String> items) {
            super();
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Rows are inflated with the activity's inflater. attachToRoot is false because
            // RecyclerView adds each row itself.
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ItemViewHolder(
                    inflater.inflate(R.layout.share_items_detail_items, parent, false)
            );
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Out-of-range positions and null entries leave the holder's text as it was.
            final String item = position >= 0 && items != null && position < items.size() ? this.items.get(position) : null;
            if (item == null) {
                return;
            }
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.nameView.setText(item);
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.itemName);
        }
    }
}
