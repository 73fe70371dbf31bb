/*
 * Journal screen for a voyage. Back navigation first removes the tab and map-mode session keys. It
 * then asks, off the UI thread, whether a main voyage exists and opens the voyage screen with that
 * answer.
 */
package com.velbevik.view.journal;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;

public class GuideTripJournalTravelActivity extends GuideTripJournalActivity {

	@Override
	public final void onBackNavigate() {
		// Unlike the parent, the keys are removed at once, before the background query, and
		// whether or not the activity is finishing.
		session.removeKeys(new String[] {"SELECTED_TAB_INDEX" + getClass().getName(),
				"IS_MAP_MODE" + GuideTripJournalActivity.class.getName()});
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return VoyageQueries.hasMainVoyage(SharePostDao.getInstance(getApplicationContext()));
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				// Any exception leads here, so the voyage screen opens as if there were no main
				// voyage.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean hasTrip) {
				super.onPostExecute(hasTrip);
				AppNavigator.openVoyage(GuideTripJournalTravelActivity.this, hasTrip);
			}
		}.execute();
	}

}
