/*
 * Hosts the check-in list. On back navigation outside search, it checks off the main thread
 * whether the journal has active entries, then opens the trip journal if it does and the journal
 * main screen if it does not.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.browse.CheckInListFragment;

public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {

    @Override
    protected final Fragment createFragment() {
        return new CheckInListFragment();
    }

    @Override
    public final void onBackNavigate() {
        // Back does nothing while the hosted fragment reports search enabled.
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void... params) {
                return fetchCheckInStatus();
            }

            private Boolean fetchCheckInStatus() {
                try {
                    final SharePostDao dbm = SharePostDao.getInstance(getApplicationContext());
                    return JournalStore.hasActiveEntries(dbm);
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return false;
                }
            }

            @Override
            protected final void onPostExecute(Boolean active) {
                super.onPostExecute(active);
                // The lookup finishes after back was pressed, so the activity may already be
                // finishing when it returns; navigation is skipped in that case.
                if (!isFinishing() && active != null) {
                    if (active) {
                        AppNavigator.openTripJournal(GuideBrowserCheckInListActivity.this, true);
                    } else {
                        AppNavigator.openJournalMain(GuideBrowserCheckInListActivity.this);
                    }
                }
            }
        }.execute();
    }

    @Override
    protected final String getScreenName2() {
        return "Browse-check-in";
    }
}
