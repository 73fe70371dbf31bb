/*
 * Loads the main voyage off the UI thread for edit mode, then copies its id, name and dates into
 * the form back on the UI thread.
 */
package com.velbevik.view.fragment.travel.create;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;

import java.util.Date;

final class LoadTravelTask extends AsyncTask {

    final TravelCreateFragment fragment;

    LoadTravelTask(TravelCreateFragment f) {
        fragment = f;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(fragment.getContext()));
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Stops early when the form's activity is gone or there is no main voyage. The id set
        // below is the one the form's delete task sends.
        final ItineraryDay day = (ItineraryDay) result;
        super.onPostExecute(day);

        if (fragment.isActivityGone() || (day == null)) {
            return;
        }

        fragment.voyageId = day.id;
        fragment.nameField.setText(day.name);

        final Date[] dates = day.dates;
        if (dates == null) {
            return;
        }
        // A missing date maps to -1. The dates array must hold at least two entries, arrival then
        // departure. The picker is updated only when both values are positive; otherwise the form
        // keeps its default seven-day range.
        final long arrivalDate = (dates[0] != null) ? dates[0].getTime() : -1;
        final long departureDate = (dates[1] != null) ? dates[1].getTime() : -1;
        if ((arrivalDate > 0) && (departureDate > 0)) {
            fragment.dateFragment.setDates(arrivalDate, departureDate, true, fragment.getContext());
        }
    }
}
