package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMtripActivity;

/**
 * Saves the journal under the entered trip name and closes the publish dialog on success.
 */
final class PublishJournalTask extends AsyncTask {

    final PublishJournalDialogFragment fragment;

    PublishJournalTask(final PublishJournalDialogFragment dismissDialogFragment) {
        this.fragment = dismissDialogFragment;
    }

    /**
     * The id is -1 while the stored journal has not loaded. An exception yields null.
     */
    private Boolean publish() {
        try {
            return JournalStore.updateMainName(this.fragment.nameEdit.getText().toString(),
                        this.fragment.journalInfo != null ? this.fragment.journalInfo.shareId : -1,
                        SharePostDao.getInstance(this.fragment.getContext()));
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    @Override
    protected Object doInBackground(final Object[] voids) {
        return this.publish();
    }

    @Override
    protected void onPostExecute(final Object empty) {
        final Boolean result = (Boolean) empty;
        super.onPostExecute(result);
        if (this.fragment.isActivityUnavailable()) {
            return;
        }

        // The dialog stays open on a null or false result or when the connection check fails. Only
        // a true result goes on to close it.
        if (result == null || !result
                || !((BaseMtripActivity) this.fragment.getActivity()).checkConnectionOrShowError(
                R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        this.fragment.finishPublish();

        this.fragment.getContext();
        final EventBuilder build = new EventBuilder();
        build.put("item_category", "journal");

        AnalyticsTracker.trackEvent("Journal", "Publish",
                "", false, false, this.fragment.getContext());
    }
}
