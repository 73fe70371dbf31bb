/*
 * Shows journal pictures full screen by filling in BaseAlbumPictureFullScreenActivity with journal
 * data from getDao(). The KY_POI_LIST extra decides which entries loadPoiCursor queries, and the
 * entry id from the arguments decides which row becomes currentIndex. The remaining overrides
 * check, load, save, relocate and import pictures through the same DAO, and open the map with
 * source LOCATE_POI. showEntryInfo sets the caption from the entry's note and date. Editing,
 * sharing and deleting are all allowed, and cancelling returns to the trip journal.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.constants.JournalSource;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.tasks.PhotoImportTask;
import com.velbevik.model.JournalEntry;
import com.velbevik.model.PoiLocation;
import com.velbevik.model.PoiRecord;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;

import java.text.SimpleDateFormat;

/**
 * Full screen une image dans le journal
 */
public class GuideTripJournalEditNoteAlbumActivity extends BaseAlbumPictureFullScreenActivity {

    /**
     * Given to AppUtils.formatDate as it stands; the only assignment here clears it in onDestroy.
     */
    private SimpleDateFormat dateFormat;

    @Override
    public void onCancel() {
        super.onCancel();
        AppNavigator.openTripJournal(this, true);
    }

    @Override
    protected Cursor loadPoiCursor() {
        int[] ids = getIntent().getIntArrayExtra("KY_POI_LIST");
        // Without ids the method returns null and currentIndex is not touched.
        if (ids != null && ids.length > 0) {

            Cursor cursor = getDao().queryPoiCursor(ids);

            int entryId = JournalArgs.extractId(getArgs());

            // Only a positive entry id starts the search. Example: rows returned as 7, 3, 5 with
            // entry id 5 set currentIndex to 2; if nothing matches, currentIndex keeps its value
            // and the cursor stays on the last row.
            if (entryId > 0) {
                int size = cursor.getCount();
                for (int i = 0; i < size; i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getInt(0) == entryId) {
                        currentIndex = i;
                        break;
                    }
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    protected boolean hasPictureEntry(String id) {
        // Whether the entry counts as a picture is decided by the DAO's isPictureEntry.
        return getDao().isPictureEntry(id);
    }

    @Override
    protected org.mapsforge.core.GeoPoint getLocation() {
        // Uses the entry id from the arguments, whichever picture is on screen.
        int entryId = JournalArgs.extractId(getArgs());
        return PoiLocation.getMapLocation(entryId, SharePostDao.getInstance(this.getApplicationContext()));
    }

    @Override
    protected PoiRecord findPoi(String id) {
        return getDao().getPoi(id);
    }

    @Override
    protected void updatePoi(PoiRecord poi) {
        // Null records are skipped; otherwise code, tag and location are written back.
        if (poi == null) {
            return;
        }
        getDao().savePoi(poi.poiCode, poi.tag, poi.getLocation());
    }

    @Override
    protected void onDestroy() {
        dateFormat = null;
        super.onDestroy();
    }

    @Override
    protected JournalDao getDatabase() {
        return getDao();
    }

    @Override
    protected boolean allowEditing() {
        return true;
    }

    @Override
    protected boolean allowSharing() {
        return true;
    }

    @Override
    protected boolean allowDeleting() {
        return true;
    }

    @Override
    protected PoiRecord loadPoi(String id) {
        return new PoiRecord(getDao().getEntry(id));
    }

    @Override
    protected void openLocatedPoi(int poiId, int gpsId, PoiRecord poi) {
        // Unlike a lookup through the record, this passes the poiId parameter directly, with
        // source LOCATE_POI.
        AppNavigator.showMapFragment(this, poiId, -1, JournalSource.LOCATE_POI, true, gpsId);
    }

    @Override
    protected boolean existsPoi(String id) {
        return getDao().getEntry(id) != null;
    }

    @Override
    protected void updatePoiLocation(double latitude, double longitude, String id) {
        getDao().setPoiLocation(id, latitude, longitude);
    }

    @Override
    protected void importPicture(Intent data) {
        // The image URI in the returned intent is attached to the argument's entry id; 83 goes to
        // the task unchanged.
        new PhotoImportTask(83, this)
                .execute(data.getData(), JournalArgs.extractId(getArgs()));
    }

    @Override
    protected void showEntryInfo(String id, TextView nameOrDateText) {
        JournalEntry e = getDao().getEntry(id);

        String description = null;
        String date = null;

        if (e != null) {
            // Made visible again because an earlier call may have hidden it.
            nameOrDateText.setVisibility(View.VISIBLE);
            if (e.hasNote()) {
                description = e.note;
            }
            if (e.getDate() != null) {
                date = AppUtils.formatDate("EEEE MMM. d H:mm", e.getDate(), this.dateFormat, getApplicationContext());
            }
        }

        // Note and date are joined with a blank line between them; a single part is shown alone;
        // with neither part, or no entry at all, the view is hidden.
        if (description != null && date != null) {
            nameOrDateText.setText(String.format("%s\n\n%s", description, date));
        } else if (description != null) {
            nameOrDateText.setText(description);
        } else if (date != null) {
            nameOrDateText.setText(date);
        } else {
            nameOrDateText.setVisibility(View.GONE);
        }

    }

}
