/*
 * Saves the journal entry being edited in GuideTripJournalEditNoteActivity and closes that
 * activity with RESULT_OK. On each click it records a visit for the attached place when there is
 * one, copies the note text into the entry and fills in the last known location when the entry has
 * none. It then saves the entry at most once per listener and returns the date, the new-entry flag
 * and the entry id to the caller.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.PoiLocation;
import com.velbevik.model.TripDetails;

class GuideTripJournalEditNoteActivity$4 implements View.OnClickListener {
    /**
     * All state lives in the activity: poi, entry, noteText and isNewEntry are read or written
     * through this reference.
     */
    final GuideTripJournalEditNoteActivity outer;
    // Keeps the entry from being saved again on repeated clicks
    private boolean saved;

    GuideTripJournalEditNoteActivity$4(GuideTripJournalEditNoteActivity activity) {
        super();
        this.outer = activity;
        this.saved = false;
    }

    @Override
    public void onClick(View v) {
        // The visit is saved on every click, unlike the entry below, which the saved flag guards;
        // the visit uses the id of the currently loaded trip.
        if (this.outer.poi != null) {
            PoiVisitDao.saveVisit(true, this.outer.poi.id, TripDetails.loadTrip(SharePostDao.getInstance(this.outer.getApplicationContext())).id, SharePostDao.getInstance(this.outer.getApplicationContext()));
        }
        this.outer.entry.note = this.outer.noteText.getText().toString();
        // A location already on the entry is kept; with no last known fix the entry is saved
        // without one.
        if (!this.outer.entry.hasLocation()) {
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                this.outer.entry.setLatitude(location.getLatitude());
                this.outer.entry.setLongitude(location.getLongitude());
            }
        }
        if (!this.saved) {
            if (this.outer.poi != null) {
                // With a photo path, the bitmap loaded from that path is saved together with the
                // entry; otherwise only the entry is saved.
                if (this.outer.poi.photoPath != null) {
                    this.outer.getDao().saveEntry(this.outer.entry, this.outer.getBitmapLoader().load(this.outer.poi.photoPath, this.outer.getApplicationContext()), this.outer, SharePostDao.getInstance(this.outer.getApplicationContext()));
                } else {
                    this.outer.getDao().saveEntry(this.outer.entry, this.outer, SharePostDao.getInstance(this.outer.getApplicationContext()));
                }
            } else {
                this.outer.getDao().saveEntry(this.outer.entry, this.outer, SharePostDao.getInstance(this.outer.getApplicationContext()));
            }
            this.saved = true;
        }
        // The result is set and the activity finished even on a repeated click that skipped the
        // save.
        Intent data = new Intent();
        data.putExtra("date", this.outer.entry.getDateTime());
        data.putExtra("IS_NEW_ENTRY", this.outer.isNewEntry);
        data.putExtra("KY_ID_JOURNAL", this.outer.entry.id);
        if (this.outer.poi != null) {
            PoiLocation poi = this.outer.poi;
        }
        this.outer.setResult(Activity.RESULT_OK, data);
        this.outer.finish();
    }
}
