/*
 * Map of POIs for journal check-in. Selecting or acting on an item opens the journal entries
 * dialog for that POI, passing the intent's startDate extra or -1. Saving an entry opens the trip
 * journal. The list screen and back navigation both go to the check-in list activity, and that
 * class's name also forms this screen's session keys. The cursor loader queries POIs of the
 * current subject near the current location, filtered by the stored mess value.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.DistanceAwareQuery;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.journal.JournalEntriesDialogFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;
import com.velbevik.view.loader.CursorAsyncLoader;

public class GuideBrowserMapCheckInActivity extends BaseGuideBrowserMapActivity
		implements JournalNoteEditDialogFragment.OnEntrySavedListener {

	@Override
	public final Class getActivityClass() {
		return GuideBrowserCheckInListActivity.class;
	}

	@Override
	protected final void showDatePicker(final int optCompId, final int poiId, final String poiName) {
	}

	@Override
	public final void onEntrySaved(final String entryName, final long entryId, final boolean entryTypeSelected) {
		AppNavigator.openTripJournal(this, true);
	}

	@Override
	public final void onBackNavigate() {
		AppNavigator.startActivity(this, GuideBrowserCheckInListActivity.class, true);
	}

	@Override
	final void openListScreen() {
		AppNavigator.startActivity(this, GuideBrowserCheckInListActivity.class, true);
	}

	@Override
	protected final void onItemSelected(final int motherId, final int poiId) {
		JournalEntriesDialogFragment.show(getSupportFragmentManager(), poiId,
				getIntent() != null ? getIntent().getLongExtra("startDate", -1L) : -1L);
	}

	@Override
	public final void onItemAction(final BaseGuideBrowserMapActivity.BrowserItem item) {
		JournalEntriesDialogFragment.show(getSupportFragmentManager(), item.poiId,
				getIntent() != null ? getIntent().getLongExtra("startDate", -1L) : -1L);
	}

	@Override
	public final CursorQuery createLocationProvider() {
		return new DistanceAwareQuery(location);
	}

	@Override
	public final Loader<Cursor> createCursorLoader(final int id, final Bundle args) {
		return new CursorAsyncLoader(this) {
			@Override
			public final Cursor loadInBackground() {
				// On any exception the error is logged and the loader returns null.
				Cursor cursor = null;
				try {
					final SharePostDao sharePostDao = SharePostDao.getInstance(GuideBrowserMapCheckInActivity.this.getApplicationContext());
					final int subject = GuideBrowserMapCheckInActivity.this.subjectId;
					// The location is copied into a mapsforge GeoPoint; with no fix the query gets
					// a null position.
					final org.mapsforge.core.GeoPoint position = GuideBrowserMapCheckInActivity.this.location != null
							? new org.mapsforge.core.GeoPoint(GuideBrowserMapCheckInActivity.this.location) : null;
					final String mess = GuideBrowserMapCheckInActivity.this.session.getString(GuideBrowserMapCheckInActivity.this.getMessKey(), "");
					GuideBrowserMapCheckInActivity.this.session.getString(GuideBrowserMapCheckInActivity.this.getCurrentMunicipalityKey(), "");
					cursor = Poi.queryPoisInSubject(sharePostDao, subject, position, mess);
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return cursor;
			}
		};
	}

}
