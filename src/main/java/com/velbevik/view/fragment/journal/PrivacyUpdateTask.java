/*
 * Writes a new privacy value for the main journal on a background thread, using the dialog only
 * for its context. Any exception raised during the update is logged and turned into a false result
 * instead of propagating out of the task.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;

final class PrivacyUpdateTask extends AsyncTask<Void, Void, Boolean> {
    final JournalSettingsDialog dialog;
    final int privacy;

    PrivacyUpdateTask(final JournalSettingsDialog dialog, final int privacy) {
        this.dialog = dialog;
        this.privacy = privacy;
    }

    private Boolean updatePrivacy() {
        try {
            return JournalStore.updateMainPrivacy(privacy, SharePostDao.getInstance(dialog.getContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        return updatePrivacy();
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
    }
}
