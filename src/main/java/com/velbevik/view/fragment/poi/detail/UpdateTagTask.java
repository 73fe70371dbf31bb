/*
 * Clears the tag selection for the poi's mtripId on a background thread, then opens the browser
 * list for the poi's subject in guide mode. onActionClick in PlaceDetailFragment starts it.
 */
package com.velbevik.view.fragment.poi.detail;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.TagQueries;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.model.BrowseSubject;
import com.velbevik.AppNavigator;

final class UpdateTagTask extends AsyncTask<Void, Void, Void> {

    final PlaceDetailFragment owner;

    UpdateTagTask(PlaceDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void[] objects) {
        return updateTag();
    }

    @Override
    protected void onPostExecute(Void results) {
        super.onPostExecute(results);
        // Navigation always runs, because updateTag logs any failure and returns null either way.
        FragmentActivity activity = owner.getActivity();
        BrowseSubject browseSubject = BrowseSubject.GUIDE;
        int subjectId = owner.poi.subjectId;
        int remoteId = owner.poi.mtripId;
        // The browse subject is set to GUIDE before the subject list is shown, so the new screen
        // starts in guide mode.
        AppSession.getInstance().browseSubject = browseSubject;
        AppNavigator.openBrowserList(activity, false, browseSubject, subjectId, -1);
    }

    private Void updateTag() {
        try {
            TagQueries.updateTagSelection(-1, false, owner.poi.mtripId, SharePostDao.getInstance(owner.getContext()), Boolean.TRUE);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
