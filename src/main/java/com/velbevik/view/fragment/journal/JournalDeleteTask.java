/*
 * Looks up the main journal's local id off the main thread, then starts a journal sync with a
 * JournalDeletedCallback. notifyJournalDeleted calls confirm() on the dialog's parent fragment, or
 * else on its activity, if either implements DeleteListener.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;
import com.velbevik.api.PictureSync;
import com.velbevik.tools.StringUtils;

final class JournalDeleteTask extends AsyncTask<Void, Void, String> {
    final JournalSettingsDialog dialog;

    JournalDeleteTask(final JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected final String doInBackground(final Void... params) {
        return JournalStore.findMainLocalId(SharePostDao.getInstance(dialog.getContext()));
    }

    @Override
    protected final void onPostExecute(final String localId) {
        super.onPostExecute(localId);
        // Stops if the dialog's activity is gone or no main journal id was found; in both cases no
        // sync starts and no listener is notified.
        if (dialog.isActivityUnavailable()) {
            return;
        } else if (StringUtils.isBlank(localId)) {
            return;
        }
        PictureSync.syncJournal(localId, new JournalDeletedCallback(this), SharePostDao.getInstance(dialog.getContext()));
    }

    void notifyJournalDeleted() {
        if (dialog.getParentFragment() instanceof JournalSettingsDialog.DeleteListener) {
            ((JournalSettingsDialog.DeleteListener) dialog.getParentFragment()).confirm();
        } else if (dialog.getActivity() instanceof JournalSettingsDialog.DeleteListener) {
            ((JournalSettingsDialog.DeleteListener) dialog.getActivity()).confirm();
        }
    }
}
