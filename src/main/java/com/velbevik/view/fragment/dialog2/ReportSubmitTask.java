/*
 * Saves a place error report in the background and, on success, starts a sync and thanks the user.
 * submitReport turns the chosen reason resource into a PoiCorrection.saveSuggestion call.
 * onPostExecute acts only on a true result while the fragment's activity is still there.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiCorrection;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public final class ReportSubmitTask extends AsyncTask
{
    final int reasonRes;
    final Poi poi;
    final String note;
    final BaseMtripFragment fragment;
    
    public ReportSubmitTask(final int reasonRes, final Poi poi, final String note, final BaseMtripFragment fragment) {
        this.reasonRes = reasonRes;
        this.poi = poi;
        this.note = note;
        this.fragment = fragment;
    }
    
    protected final Object doInBackground(final Object[] array) {
        return this.submitReport();
    }
    
    protected final void onPostExecute(final Object o) {
        final Boolean b = (Boolean)o;
        super.onPostExecute(b);
        // The null check comes first because a failed save returns null, and unboxing it would
        // throw.
        if (b != null && !this.fragment.isActivityGone() && b) {
            SyncScheduler.startSync((BaseMtripActivity)this.fragment.getActivity(), 10);
            GuideUtils.showShortToastRes(this.fragment.getActivity(), R.string.Thank_You);
        }
    }
    
    private Boolean submitReport() {
        try {
            // Description, Closed, Location on map and Others are saved under a text key with the
            // note as value; the id slot gets -1.
            if (this.reasonRes == R.string.Description) {
                return PoiCorrection.saveSuggestion(this.poi.mtripId, null, -1, "description", this.note, SharePostDao.getInstance(this.fragment.getContext()));
            }
            if (this.reasonRes == R.string.Closed) {
                return PoiCorrection.saveSuggestion(this.poi.mtripId, null, -1, "closed", this.note, SharePostDao.getInstance(this.fragment.getContext()));
            }
            if (this.reasonRes == R.string.Location_on_Map) {
                return PoiCorrection.saveSuggestion(this.poi.mtripId, null, -1, "location", this.note, SharePostDao.getInstance(this.fragment.getContext()));
            }
            if (this.reasonRes == R.string.Others) {
                return PoiCorrection.saveSuggestion(this.poi.mtripId, null, -1, "other", this.note, SharePostDao.getInstance(this.fragment.getContext()));
            }
            // Every other reason, for example R.string.Prices, goes in as saveSuggestion(mtripId,
            // note, R.string.Prices, null, null, dao), with the note in the second slot and no
            // key.
            return PoiCorrection.saveSuggestion(this.poi.mtripId, this.note, this.reasonRes, null, null, SharePostDao.getInstance(this.fragment.getContext()));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return null;
        }
    }
}
