/*
 * Finishes a click on the messenger contact row. The main voyage details are loaded in the
 * background. Back on the UI thread, if the dialog's activity still exists, the task prepares
 * MessengerHelper, opens the agency screen and dismisses the dialog.
 */
package com.velbevik.view.fragment.picker;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.messenger.MessengerHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class LoadContactsTask extends AsyncTask {

    final ContactOptionsDialog dialog;

    LoadContactsTask(ContactOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((ItineraryDay) result);
        // When the dialog's activity is gone, all UI work is skipped and the dialog stays open.
        if (!dialog.isActivityUnavailable()) {
            try {
                dialog.getActivity();
                MessengerHelper.prepare();
            } catch (Exception ex) {
                // A failure in MessengerHelper.prepare is logged, and navigation still proceeds.
                AppUtils.logError(ex, false);
            }

            AppNavigator.openYourAgency((BaseMtripActivity) dialog.getActivity());
            dialog.dismiss();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadContacts();
    }

    /**
     * Returns null when the query throws; the exception is logged.
     */
    private ItineraryDay loadContacts() {
        ItineraryDay result = null;
        try {
            result = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(dialog.getContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }
}
