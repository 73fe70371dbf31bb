/*
 * Day page of the journal pager. newInstance stores the day, the edit flag and the page index as
 * arguments, and onCreate reads them back. onViewCreated builds the list with an EntryAdapter, and
 * onActivityCreated starts reload. reload reads the day's entries and the published state in the
 * background, then sets headerCount and the adapter's list together. These two must agree, because
 * every row position is offset by headerCount. A removal is stored in pendingEntry until the
 * confirmation answers, and the answer starts JournalEntryRemoveTask.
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

import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;

import java.util.ArrayList;

/**
 * One page of the journal pager: the entries of one day. A tap opens a note in the editor or a
 * picture in the album; in edit mode every row offers removal. While the journal is not published
 * a header row offers publishing.
 */
public class JournalEntriesFragment extends BaseMtripFragment {

    /**
     * Request code for the delete confirmation; onDialogCancelled compares the answer's dialog
     * type with it.
     */
    private static final int REMOVE_ENTRY = 310;

    /**
     * The day this page shows, read from the arguments and used as the query key in reload.
     */
    long date;
    int index;
    /**
     * Picks the row kinds in EntryAdapter and the tap behaviour in onItemAction; a change only
     * shows on the next bind.
     */
    boolean editMode;
    /**
     * Either 0 or 1: it is 1 while the journal is unpublished, so the publish row sits at position
     * 0 and the entries start at 1.
     */
    int headerCount;
    /** The entry whose removal waits for confirmation. */
    JournalItem pendingEntry;
    /**
     * Null after onDestroy; isStateLost and onDialogCancelled check it before use.
     */
    private EntryAdapter adapter;

    public static JournalEntriesFragment newInstance(final long date, final boolean editMode, final int index) {
        final JournalEntriesFragment fragment = new JournalEntriesFragment();
        final Bundle args = new Bundle(3);
        args.putLong("KEY_DATE_J", date);
        args.putBoolean("isEditMode", editMode);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments the fields keep their defaults: day 0, no edit mode and index 0.
        if (args != null) {
            date = args.getLong("KEY_DATE_J");
            editMode = args.getBoolean("isEditMode");
            index = args.getInt("index");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journal_day_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView list = view.findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EntryAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onViewCreated has created the adapter, so the reload result has a list to
        // fill.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter makes isStateLost true, so a reload that finishes later touches no
        // views. Dropping pendingEntry discards a removal that was never confirmed.
        adapter = null;
        pendingEntry = null;
    }

    /**
     * Both reload's result and onItemAction check this before touching the UI. It is true once the
     * activity is gone, the adapter is cleared or the state is saved.
     */
    final boolean isStateLost() {
        return isActivityGone() || adapter == null || isStateSaved();
    }

    /**
     * Reads the day's entries off the main thread, and whether the journal is published.
     */
    final void reload() {
        // The published flag is written in doInBackground and read in onPostExecute, which
        // AsyncTask runs after it on the main thread.
        new AsyncTask<Void, Void, ArrayList<JournalItem>>() {
            private boolean published;

            @Override
            protected ArrayList<JournalItem> doInBackground(final Void... params) {
                final ArrayList<JournalItem> entries = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Database db = SharePostDao.getInstance(getContext());
                    published = JournalStore.hasMainShareId(db);
                    cursor = JournalEntries.queryPoiEntriesForDay(date, db);
                    // A null cursor ends the loop at once and leaves the list empty.
                    while (cursor != null && cursor.moveToNext()) {
                        final JournalItem entry = JournalEntries.readEntryFromCursor(cursor);
                        // The entry's own local id, which the editor and removal look up.
                        entry.uid = Database.getString(cursor, "ZTRIPJOURNALENTRY_ZIDLOCAL");
                        entries.add(entry);
                    }
                } catch (final Exception e) {
                    // Logs the failure, but the entries read so far are still returned, so the
                    // page shows a partial or empty day.
                    AppUtils.logError(e, false);
                } finally {
                    // Closes the cursor on every path, including after an exception.
                    AppUtils.closeCursor(cursor);
                }
                return entries;
            }

            @Override
            protected void onPostExecute(final ArrayList<JournalItem> entries) {
                if (isStateLost()) {
                    return;
                }
                // For example, an unpublished journal with 3 entries gives headerCount 1 and 4
                // rows, with the publish row first.
                headerCount = published ? 0 : 1;
                // The list is replaced, not merged, and headerCount is already set, so the counts
                // agree when notifyDataSetChanged rebinds.
                adapter.entries = entries;
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Asks before removing the entry; the answer arrives in onDialogCancelled.
     */
    final void showMessage(final int requestCode) {
        // Shown in the child fragment manager with the given request code; the only shown caller
        // passes REMOVE_ENTRY.
        MessageDialog.showWithFlag(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK),
                getString(R.string.Are_you_sure_you_want_to_delete_this_entry), requestCode, true, null);
    }

    @Override
    public void onDialogCancelled(final int dialogType, final String tag, final Object data) {
        // Only the removal answer is handled here, and only while an entry is pending and the
        // adapter exists; any other dialog goes to the base handling.
        if (dialogType == REMOVE_ENTRY && pendingEntry != null && adapter != null) {
            new JournalEntryRemoveTask(adapter, pendingEntry.uid).execute();
            // Clears the pending entry once its removal has started, so a second answer cannot
            // remove it again.
            pendingEntry = null;
            return;
        }
        super.onDialogCancelled(dialogType, tag, data);
    }

    /**
     * In edit mode a row asks for removal. Otherwise a picture opens the day's album at it and a
     * note opens the editor.
     */
    static void onItemAction(final JournalEntriesFragment fragment, final JournalItem entry) {
        // A null entry, such as one from a holder never bound, or a lost state ends the tap.
        if (entry == null || fragment.isStateLost()) {
            return;
        }
        if (fragment.editMode) {
            // Keeps the entry until the confirmation answers.
            fragment.pendingEntry = entry;
            fragment.showMessage(REMOVE_ENTRY);
        } else if (entry.type == 1) {
            // Collects picture uids in list order and opens the album at this picture. For
            // example, entries [note, picture A, picture B] give ids [A, B], and a tap on B opens
            // the album at index 1.
            final ArrayList<String> ids = new ArrayList<>();
            for (final JournalItem item : fragment.adapter.entries) {
                if (item.type == 1) {
                    ids.add(item.uid);
                }
            }
            AlbumDialog.showAlbum(fragment.getChildFragmentManager(), ids.indexOf(entry.uid),
                    ids.toArray(new String[0]), entry.uid);
        } else {
            // A note opens in the editor by its uid and creation time.
            JournalNoteEditDialogFragment.showDialog(fragment.getChildFragmentManager(), entry.uid, entry.createdAt);
        }
    }

    /**
     * The publish header (while the journal is not published), then one row per entry: a plain
     * row, or in edit mode a row with a remove button, whose kind follows the entry.
     */
    static final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {
        /**
         * View types: HEADER for the publish row, ITEM for any entry outside edit mode, and three
         * edit kinds whose holders each attach a different listener to the remove button.
         */
        private static final int HEADER = 0;
        private static final int ITEM = 1;
        private static final int NOTE_EDIT = 2;
        private static final int PICTURE_EDIT = 3;
        private static final int PLACE_EDIT = 4;

        final JournalEntriesFragment fragment;
        /**
         * Starts empty so getItemCount works before the first reload; reload replaces the whole
         * list.
         */
        ArrayList<JournalItem> entries = new ArrayList<>();

        EntryAdapter(final JournalEntriesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            // For example, a published journal with 2 entries has 2 rows, and an unpublished one
            // has 3.
            return fragment.headerCount + entries.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // Positions below headerCount are the header. Any other position maps to the entry at
            // position minus headerCount, so with a header, position 1 is entries[0].
            if (position < fragment.headerCount) {
                return HEADER;
            }
            final JournalItem entry = entries.get(position - fragment.headerCount);
            // Outside edit mode every entry uses one row kind. Only edit mode splits rows by type
            // 1 and by a positive ordinal.
            if (!fragment.editMode) {
                return ITEM;
            }
            if (entry.type == 1) {
                return PICTURE_EDIT;
            }
            return entry.ordinal > 0 ? PLACE_EDIT : NOTE_EDIT;
        }

        @Override
        public EntryHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The header has its own layout. All entry kinds share journal_entry_row, and only
            // ITEM hides the delete button.
            if (viewType == HEADER) {
                return new InternetHolder(this, inflater.inflate(R.layout.journal_publish_row, parent, false));
            }
            final View view = inflater.inflate(R.layout.journal_entry_row, parent, false);
            view.findViewById(R.id.deleteBtn).setVisibility(viewType == ITEM ? View.GONE : View.VISIBLE);
            // Unknown types fall through to ItemHolder, whose whole row takes the tap.
            switch (viewType) {
                case NOTE_EDIT:
                    return new EditHolder(this, view);
                case PICTURE_EDIT:
                    return new RemoveHolder(this, view);
                case PLACE_EDIT:
                    return new DeleteHolder(this, view);
                default:
                    return new ItemHolder(this, view);
            }
        }

        @Override
        public void onBindViewHolder(final EntryHolder holder, final int position) {
            // The header row has nothing to bind.
            if (position < fragment.headerCount) {
                return;
            }
            // The holder keeps its entry so its listener acts on the row as last bound.
            holder.entry = entries.get(position - fragment.headerCount);
            final JournalItem entry = holder.entry;
            // Title fallback: the code when it is non-empty, else the Picture label for type 1,
            // else the prefix.
            holder.title.setText(!StringUtils.isEmpty(entry.code) ? entry.code
                    : entry.type == 1 ? fragment.getString(R.string.Picture) : entry.prefix);
            holder.time.setText(entry.timeText);
        }

        /**
         * Base holder for every row kind. The header holder also looks up title and time views,
         * but it never reaches the lines in onBindViewHolder that use them.
         */
        static class EntryHolder extends RecyclerView.ViewHolder {
            final EntryAdapter adapter;
            final TextView title;
            final TextView time;
            JournalItem entry;

            EntryHolder(final EntryAdapter adapter, final View view) {
                super(view);
                this.adapter = adapter;
                title = view.findViewById(R.id.titleTV);
                time = view.findViewById(R.id.timeTV);
            }
        }

        static final class InternetHolder extends EntryHolder {
            InternetHolder(final EntryAdapter adapter, final View view) {
                super(adapter, view);
                // The whole publish row is clickable, and its listener gets the holder.
                view.setOnClickListener(new JournalInternetCheckClickListener(this));
            }
        }

        static final class ItemHolder extends EntryHolder {
            ItemHolder(final EntryAdapter adapter, final View view) {
                super(adapter, view);
                // Outside edit mode, the whole row takes the tap rather than the hidden delete
                // button.
                view.setOnClickListener(new JournalItemClickListener(this));
            }
        }

        static final class DeleteHolder extends EntryHolder {
            DeleteHolder(final EntryAdapter adapter, final View view) {
                super(adapter, view);
                view.findViewById(R.id.deleteBtn).setOnClickListener(new JournalItemDeleteClickListener(this));
            }
        }

        static final class EditHolder extends EntryHolder {
            EditHolder(final EntryAdapter adapter, final View view) {
                super(adapter, view);
                view.findViewById(R.id.deleteBtn).setOnClickListener(new JournalItemEditClickListener(this));
            }
        }

        static final class RemoveHolder extends EntryHolder {
            RemoveHolder(final EntryAdapter adapter, final View view) {
                super(adapter, view);
                view.findViewById(R.id.deleteBtn).setOnClickListener(new JournalItemRemoveClickListener(this));
            }
        }
    }

    /**
     * The journal pager: told the page it settled on and the day it shows.
     */
    public interface PageHost {
        void onPageChanged(int position);

        void onDateChanged(long date);
    }

    /**
     * The parent of a day page: told when the page's last entry was removed.
     */
    public interface JournalMainListener {
        void onRemovedLast(long date);
    }
}
