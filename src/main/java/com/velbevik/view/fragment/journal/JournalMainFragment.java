/*
 * List screen of the user's journals. onViewCreated wires the buttons and pull-to-refresh to
 * listener objects that are given this fragment, and onActivityCreated starts reload. reload reads
 * the main journal's id and a cursor of journals in the background and hands both to
 * JournalAdapter. The adapter owns the cursor: swapCursor closes the old one, and onDestroy swaps
 * in null. Each row holds its id and whether it is the main journal, which the row's click uses.
 * Changes to the main journal are reported through JournalMainListener.
 */
package com.velbevik.view.fragment.journal;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * The list of the user's journals, the main one first. A tap on a journal makes it the main one
 * and a tap on the main one opens it; create starts a new main journal.
 */
public class JournalMainFragment extends BaseMtripFragment {

    /**
     * setEditMode updates this flag and rebinds, and onBackClick turns it off before any
     * navigation.
     */
    boolean editMode;
    private JournalAdapter adapter;
    /**
     * Set in onViewCreated and cleared in onDestroy together with the adapter, so reload's result
     * uses it only after checking the adapter.
     */
    private SwipeRefreshLayout refreshLayout;
    private View retryButton;

    /**
     * The add-entry menu of the journal: check-in, take a picture, import a picture and, once the
     * journal has entries, write a note. Each button's id is its label, which onClicked switches on.
     */
    public static void configureBoomMenu(final boolean hasEntries, final BoomMenuButton boomMenu) {
        // A null menu is ignored.
        if (boomMenu == null) {
            return;
        }
        // Clears the earlier builders so that repeated calls replace the buttons instead of
        // appending duplicates.
        boomMenu.builders.clear();
        // With hasEntries false there are 3 labels and the 3-button layouts; with true, Write a
        // note is added and the 4-button layouts are used, so the layouts match the label count.
        final int[] labels = hasEntries
                ? new int[]{R.string.Check_In, R.string.Take_a_picture, R.string.Import_a_picture, R.string.Write_a_note}
                : new int[]{R.string.Check_In, R.string.Take_a_picture, R.string.Import_a_picture};
        boomMenu.setPiecePlaceEnum(hasEntries ? PiecePlaceEnum.DOT_4_1 : PiecePlaceEnum.DOT_3_1);
        boomMenu.setButtonPlaceEnum(hasEntries ? ButtonPlaceEnum.SC_4_2 : ButtonPlaceEnum.SC_3_1);
        for (final int label : labels) {
            final TextOutsideCircleButton.Builder builder = new TextOutsideCircleButton.Builder();
            builder.normalTextRes(label);
            builder.buttonId = label;
            boomMenu.addBuilder(builder);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_trip_journal_main_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new JournalMainBackClickListener(this));
        view.findViewById(R.id.addBtn).setOnClickListener(new JournalMainClickListener(this));
        view.findViewById(R.id.createBtn).setOnClickListener(new JournalMainCreateClickListener(this));
        view.findViewById(R.id.syncBtn).setOnClickListener(new JournalMainSyncClickListener(this));
        retryButton = view.findViewById(R.id.retryBtn);
        retryButton.setOnClickListener(new JournalMainRetryClickListener(this));
        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new JournalMainRefreshListener(this));
        final RecyclerView list = view.findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new JournalAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Swapping in null closes the last cursor before the adapter is dropped.
            adapter.swapCursor(null);
        }
        adapter = null;
        refreshLayout = null;
        retryButton = null;
    }

    /**
     * Reads the journal list off the main thread. A failed read shows the retry button.
     */
    final void reload() {
        new AsyncTask<Void, Void, Cursor>() {
            private String mainId;

            @Override
            protected Cursor doInBackground(final Void... params) {
                try {
                    // Both reads run on the background thread, and mainId is kept on the task for
                    // onPostExecute.
                    mainId = JournalStore.findMainLocalId(SharePostDao.getInstance(getContext()));
                    return JournalStore.queryJournalList(SharePostDao.getInstance(getContext()));
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                    // A null cursor later makes the retry button visible; mainId may already have
                    // been set.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Cursor cursor) {
                if (isActivityGone() || adapter == null) {
                    // A cursor that arrives after destruction is closed here, because no adapter
                    // will take ownership of it.
                    AppUtils.closeCursor(cursor);
                    return;
                }
                // Stops the pull-to-refresh spinner after both success and failure.
                refreshLayout.setRefreshing(false);
                retryButton.setVisibility(cursor == null ? View.VISIBLE : View.GONE);
                // mainId is set before swapCursor so that the rebind marks the current main
                // journal.
                adapter.mainId = mainId;
                adapter.swapCursor(cursor);
            }
        }.execute();
    }

    /**
     * Tells the parent fragment, else the activity, that the main journal changed.
     */
    final void notifyJournalChanged() {
        // The parent fragment takes precedence over the activity; if neither implements the
        // interface, nothing is told.
        if (getParentFragment() instanceof JournalMainListener) {
            ((JournalMainListener) getParentFragment()).onJournalChanged();
        } else if (getActivity() instanceof JournalMainListener) {
            ((JournalMainListener) getActivity()).onJournalChanged();
        }
    }

    final void setEditMode(final boolean editMode) {
        this.editMode = editMode;
        // Before onViewCreated or after onDestroy, only the flag changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    final void onBackClick() {
        // Back leaves edit mode first; only a second back navigates away.
        if (editMode) {
            setEditMode(false);
        } else {
            ((BaseMtripActivity) getActivity()).onBackNavigate();
        }
    }

    /** Opens the main journal. */
    final void onAddClick() {
        AppNavigator.openTripJournal(getActivity(), false);
    }

    /** Makes a new journal the main one, then opens it. */
    final void onCreateClick() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final Database db = SharePostDao.getInstance(getContext());
                // Clears the main flag before loadMainJournal is called, so that call runs with no
                // journal marked as main.
                JournalStore.clearMainFlag(db);
                JournalStore.loadMainJournal(true, db);
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // Skips notifying and navigating once the activity is gone.
                if (isActivityGone()) {
                    return;
                }
                notifyJournalChanged();
                AppNavigator.openTripJournal(getActivity(), false);
            }
        }.execute();
    }

    final void onRetryClick() {
        reload();
    }

    final void onSyncClick() {
        // Sync starts only when a connection is available, but the list reloads either way and
        // shows the local state.
        if (((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            SyncScheduler.startSyncIfEnabled(getContext());
        }
        reload();
    }

    final void onRefresh() {
        // Pull-to-refresh does the same as the sync button, and reload's result stops the spinner.
        onSyncClick();
    }

    /**
     * One row per journal, read from JournalStore.queryJournalList.
     */
    static final class JournalAdapter extends RecyclerView.Adapter<JournalAdapter.LoadHolder> {
        final JournalMainFragment fragment;
        private Cursor cursor;
        String mainId;

        JournalAdapter(final JournalMainFragment fragment) {
            this.fragment = fragment;
        }

        void swapCursor(final Cursor newCursor) {
            // Closing the old cursor on each swap leaves at most one open cursor per adapter;
            // swapping in null empties the list.
            AppUtils.closeCursor(cursor);
            cursor = newCursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // With no cursor there are no rows, for example before the first load or after a
            // failed one.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public LoadHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new LoadHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_main_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final LoadHolder holder, final int position) {
            // Moves to the row and reads its columns by name; getColumnIndexOrThrow throws if the
            // query lacks a column.
            cursor.moveToPosition(position);
            holder.entryId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            // A row is checked when its id equals the main journal's id; a null id never matches.
            holder.checked = holder.entryId != null && holder.entryId.equals(mainId);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("ZJOURNAL_zname")));
            // The selected state marks the main journal's row for state-dependent drawables.
            holder.itemView.setSelected(holder.checked);
        }

        static final class LoadHolder extends RecyclerView.ViewHolder {
            final JournalAdapter adapter;
            final TextView title;
            String entryId;
            boolean checked;

            LoadHolder(final JournalAdapter adapter, final View view) {
                super(view);
                this.adapter = adapter;
                title = view.findViewById(R.id.titleTV);
                // The row's listener gets the holder, so at click time it sees the entryId and
                // checked values from the last bind.
                view.setOnClickListener(new JournalMainLoadClickListener(this));
            }
        }
    }

    /**
     * Implemented by the host, told when the main journal changes.
     */
    public interface JournalMainListener {
        void onJournalChanged();
    }

    /**
     * Told when a journal sync (PictureSync.syncJournal) has finished, successful or not.
     */
    public interface JournalCallback {
        void onFinished();
    }
}
