package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

/**
 * Sends the favourites to the server after a change, when the user has an account; the list
 * reloads when the sync broadcast comes back.
 */
final class RefreshTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    RefreshTask(GuideBrowserFragment fragment) {
        context = fragment.getContext().getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            if (AppPreferences.hasAccount(context)) {
                SyncScheduler.sendSyncAction(context, 12);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
