/*
 * Hosts the journal container fragment and leads back to the journal main screen. initBilling sets
 * the layout, then reuses a container fragment found by its tag or creates one whose arguments
 * carry the date stored under "KY_T_J_D". The fragment is put in place with a replace transaction.
 * Back navigation first clears the main flag in the journal store off the UI thread. Only once
 * that is done, and only if the activity is not finishing, does it remove this screen's tab and
 * map-mode session keys and open the journal main screen.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.fragment.journal.JournalContainerFragment;

public class GuideTripJournalActivity extends BaseFacebookActivity {

	@Override
	public final void openDefaultScreen() {
	}

	@Override
	public void onBackNavigate() {
		getApplicationContext();
		AppSettings.getInstance();
		// The store update runs in an AsyncTask so the database call stays off the UI thread. An
		// exception is logged and navigation still follows in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					JournalStore.clearMainFlag(SharePostDao.getInstance(getApplicationContext()));
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The activity may have finished while the background work ran; session cleanup
				// and navigation are skipped in that case.
				if (!isFinishing()) {
					// The tab key uses the runtime class, so a subclass gets its own key. The
					// map-mode key always uses this class's name.
					session.removeKeys(new String[] {"SELECTED_TAB_INDEX" + GuideTripJournalActivity.this.getClass().getName(),
							"IS_MAP_MODE" + GuideTripJournalActivity.class.getName()});
					AppNavigator.openJournalMain(GuideTripJournalActivity.this);
				}
			}
		}.execute();
	}

	@Override
	public final void initBilling(final Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		setContentView(R.layout.guide_trip_journal_activity);

		// Looking the fragment up by tag reuses the instance restored after recreation instead of
		// building a second one, and that restored instance keeps its old arguments.
		JournalContainerFragment containerFrag = (JournalContainerFragment) getSupportFragmentManager().findFragmentByTag(
				JournalContainerFragment.class.toString());
		if (containerFrag == null) {
			containerFrag = new JournalContainerFragment();
			Bundle containerParams = new Bundle();
			// With no stored date the fragment receives 0L.
			long journalDate = session.getLong("KY_T_J_D", 0L);
			containerParams.putLong("KEY_DATE_J", journalDate);
			containerFrag.setArguments(containerParams);
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_journal_container, containerFrag, JournalContainerFragment.class.toString());
		fragmentTransaction.commit();
	}
}
