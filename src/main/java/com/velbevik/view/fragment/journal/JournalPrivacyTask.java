/*
 * Loads the main journal off the main thread and then binds it to the publish dialog. It stores
 * the result in the dialog's journalInfo, fills the name field, and passes itself to a text
 * watcher, a posted runnable and a checked-change listener, which reach the dialog through its
 * fragment field. The watcher and listener are attached only after the load, so nothing saves
 * edits made before then. checkPrivacy maps the stored privacy onto the radio buttons and
 * savePrivacy maps a checked button back to a stored value.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.widget.RadioGroup;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppUtils;

final class JournalPrivacyTask extends AsyncTask {
    final PublishJournalDialogFragment fragment;

    JournalPrivacyTask(final PublishJournalDialogFragment fragment) {
        this.fragment = fragment;
    }

    private JournalStore loadJournal() {
        // Any exception is logged and yields null, which onPostExecute treats as nothing to bind.
        try {
            return JournalStore.loadMainJournal(true,
                    SharePostDao.getInstance(fragment.getContext()));
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    @Override
    protected Object doInBackground(final Object[] voids) {
        return this.loadJournal();
    }

    @Override
    protected void onPostExecute(final Object experiment) {
        final JournalStore result = (JournalStore) experiment;
        super.onPostExecute(result);

        if (result == null) {
            return;
        }
        // Stops once the dialog's activity is gone or onDestroy has cleared nameEdit.
        if (this.fragment.isActivityUnavailable() || this.fragment.nameEdit == null) {
            return;
        }
        this.fragment.journalInfo = result;
        // The name is set before the watcher is added, so filling the field does not write it
        // back.
        this.fragment.nameEdit.setValue(this.fragment.journalInfo.name);
        this.fragment.nameEdit.addTextWatcher(new PrivacyTextWatcher(this));
        final RadioGroup radioGroup =
                this.fragment.getView().findViewById(R.id.tripJournalPrivacyRG);
        // The initial selection is posted to the radio group rather than made at once.
        radioGroup.post(new PrivacyCheckRunnable(this, radioGroup));

        radioGroup.setOnCheckedChangeListener(new PrivacyCheckedListener(this));
    }

    /**
     * Checks the radio button that matches the stored privacy of the journal.
     */
    void checkPrivacy(final RadioGroup radioGroup) {
        // Only stored value 2 selects the private button. Any other value selects public.
        if (this.fragment.journalInfo.privacy != 2) {
            radioGroup.check(R.id.publicJournalRB);
            return;
        }
        radioGroup.check(R.id.privateJournalRB);
    }

    /**
     * Stores the privacy for the checked radio button: 0 for public, 2 for private.
     */
    void savePrivacy(final int checkedId) {
        // A checked id that is neither button writes nothing.
        if (checkedId != R.id.privateJournalRB) {
            if (checkedId == R.id.publicJournalRB) {
                JournalStore.updateMainPrivacy(0, SharePostDao.getInstance(this.fragment.getContext()));
            }
        } else {
            JournalStore.updateMainPrivacy(2, SharePostDao.getInstance(this.fragment.getContext()));
        }
    }
}
