/*
 * Opens the note editor preloaded with a new check-in entry. show puts the place id and start date
 * into the arguments. The loader built in onCreateLoader runs loadCheckIn off the main thread.
 * loadCheckIn looks up the place, builds an entry of type 2 in the main journal and stamps its
 * time.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.Date;

/**
 * Check-in at a place: the note editor for a new entry of the main journal tied to the place
 * (its ids, name and position), dated startDate when positive, else now. Saving reports to the
 * host's OnEntrySavedListener like the note editor.
 */
public class JournalEntriesDialogFragment extends JournalNoteEditDialogFragment {

    public static void show(final FragmentManager fm, final int poiId, final long startDate) {
        dismissDialog(fm, JournalEntriesDialogFragment.class.toString());
        final JournalEntriesDialogFragment dialog = new JournalEntriesDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle(2);
        args.putInt("poi_id", poiId);
        args.putLong("startDate", startDate);
        dialog.setArguments(args);
        dialog.show(fm, JournalEntriesDialogFragment.class.toString());
    }

    @Override
    public Loader<JournalItem> onCreateLoader(final int id, final Bundle args) {
        return new AsyncTaskLoader<JournalItem>(getActivity()) {

            @Override
            public JournalItem loadInBackground() {
                return loadCheckIn();
            }

            @Override
            public void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load by itself on start; without forceLoad,
                // loadInBackground would never run and no entry would arrive.
                forceLoad();
            }
        };
    }

    private JournalItem loadCheckIn() {
        try {
            final SharePostDao db = SharePostDao.getInstance(getContext());
            final Poi place = Poi.findById(getArguments().getInt("poi_id"), db);
            // The entry takes the main journal's localId, which is what ties the check-in to the
            // main journal.
            final JournalItem entry = new JournalItem(place, 2, JournalStore.loadMainJournal(true, db).localId);
            final long startDate = getArguments().getLong("startDate");
            // A startDate of 0 or below counts as unset; with 0, for example, the entry is stamped
            // with the current time in milliseconds.
            entry.setStoredTimestamp(startDate > 0 ? startDate : new Date().getTime());
            return entry;
        } catch (final Exception ex) {
            AppUtils.logError(ex, false);
            return new JournalItem();
        }
    }
}
