/*
 * Loads the main journal in the background and fills the settings dialog's view from it, wiring
 * the title watcher, the auto-sync switch and the privacy group. A journal with a positive shareId
 * shows the link, privacy and auto-sync rows, while a null journal or one without a shareId hides
 * them. The listeners created here call back into onAutoSyncChanged and onPrivacyChecked, which
 * store the preference or start a PrivacyUpdateTask through the dialog.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;

final class JournalLoadTask extends AsyncTask<Void, Void, JournalStore> {

    final JournalSettingsDialog dialog;

    JournalLoadTask(final JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    private JournalStore loadJournal() {
        try {
            // Prefers the summary and falls back to the full main journal only when the summary is
            // null. Any exception is logged and yields null, which onPostExecute treats as no
            // journal.
            JournalStore journal = JournalStore.loadMainSummary(SharePostDao.getInstance(dialog.getContext()));
            if (journal == null) {
                journal = JournalStore.loadMainJournal(true, SharePostDao.getInstance(dialog.getContext()));
            }
            return journal;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    @Override
    protected final JournalStore doInBackground(final Void... params) {
        return loadJournal();
    }

    @Override
    protected final void onPostExecute(final JournalStore journal) {
        super.onPostExecute(journal);

        if (dialog.isActivityUnavailable()) return;

        final View view = dialog.getView();
        final EditTextMtrip titleView = view.findViewById(R.id.yourTripNameET);
        if (journal != null) {
            titleView.setValue(journal.name);
        }
        // Added even for a null journal, so typing a title still saves a name, passed with shareId
        // -1.
        titleView.addTextWatcher(new TitleTextWatcher(this, journal));

        if (journal != null && journal.shareId > 0) {
            ((TextView) view.findViewById(R.id.journalLinkTV)).setText(GuideUtils.getJournalUrl(journal.shareId, SharePostDao.getInstance(dialog.getContext())));
        } else {
            view.findViewById(R.id.linkJournalLL).setVisibility(View.GONE);
        }

        final RadioGroup privacy = view.findViewById(R.id.tripJournalPrivacyRG);

        if (journal != null && journal.shareId > 0) {
            view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.VISIBLE);
            view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tripJournalPrivacyRG).setVisibility(View.VISIBLE);
            view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.VISIBLE);
            // Posted to the group's message queue; GroupCheckRunnable selects the stored privacy
            // before it attaches the change listener.
            privacy.post(new GroupCheckRunnable(this, journal, privacy));
            final SwitchButton autoSync = view.findViewById(R.id.autoSyncJournalSB);
            // The switch state is set before its listener is attached, so restoring the saved
            // value does not write the preference back.
            autoSync.setChecked(AppPreferences.isAutoSyncEnabled(dialog.getContext()));
            autoSync.setOnCheckedChangeListener(new AutoSyncCheckedListener(this));
        } else {
            view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.GONE);
            view.findViewById(R.id.tripJournalPrivacyRG).setVisibility(View.GONE);
            view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.GONE);
            view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.GONE);
        }
    }

    void onAutoSyncChanged(final boolean enabled) {
        AppPreferences.setAutoSyncEnabled(dialog.getContext(), enabled);
    }

    /**
     * Any other checked id is ignored and no update starts.
     */
    void onPrivacyChecked(final int checkedId) {
        // privacy value 2 is private, 0 is public
        if (checkedId == R.id.privateJournalRB) {
            dialog.updatePrivacy(2);
        } else if (checkedId == R.id.publicJournalRB) {
            dialog.updatePrivacy(0);
        }
    }
}
