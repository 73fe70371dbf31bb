/*
 * AsyncTask started from a journal row. When the row is the main journal, doInBackground skips the
 * database and onPostExecute opens the journal. Otherwise the background step marks entryId as
 * main, and the result step notifies the host and reloads the list.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;

/**
 * A tap on a journal row: the main journal opens; any other becomes the main one off the main
 * thread, and the list reloads.
 */
final class JournalMainEntryTask extends AsyncTask<Void, Void, Boolean> {
    private final JournalMainFragment.JournalAdapter adapter;
    private final boolean checked;
    private final String entryId;

    JournalMainEntryTask(final JournalMainFragment.JournalAdapter adapter, final boolean checked, final String entryId) {
        this.adapter = adapter;
        this.checked = checked;
        this.entryId = entryId;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        if (checked) {
            // Returns true without touching the database, so only the open step runs afterwards.
            return Boolean.TRUE;
        }
        try {
            return JournalStore.markAsMain(entryId, SharePostDao.getInstance(adapter.fragment.getContext()));
        } catch (final Exception e) {
            // The exception is logged and null is returned, which makes onPostExecute do nothing.
            AppUtils.logError(e, false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Only a null result is skipped here; a false from markAsMain still leads to notifying and
        // reloading.
        if (adapter.fragment.isActivityGone() || result == null) {
            return;
        }
        if (checked) {
            AppNavigator.openTripJournal(adapter.fragment.getActivity(), false);
        } else {
            adapter.fragment.notifyJournalChanged();
            adapter.fragment.reload();
        }
    }
}
