/*
 * Handles the create button of the itinerary date dialog: it copies the arrival and departure
 * chosen in the date picker onto the main trip, saves it, marks it as main again and closes the
 * dialog.
 */
package com.velbevik.view.fragment.dialog2;

import android.view.View;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

final class CreateItineraryClickListener implements View.OnClickListener
{
    private final ItineraryDateDialog dialog;
    private final TowDateFragment dateFragment;
    
    public CreateItineraryClickListener(final ItineraryDateDialog dialog, final TowDateFragment dateFragment) {
        this.dialog = dialog;
        this.dateFragment = dateFragment;
    }
    
    public final void onClick(final View view) {
        // With no date picker the click does nothing at all, so the dialog stays open.
        if (this.dateFragment != null) {
            Analytics.logEvent("create itinerary");
            final Trip main = Trip.getMain(SharePostDao.getInstance(this.dialog.getContext()));
            // Both picker times go through StringUtils.toLocalTime with false before they become
            // trip dates.
            main.setStartDate(StringUtils.toLocalTime(this.dateFragment.getArrivalMillis(), false));
            main.setEndDate(StringUtils.toLocalTime(this.dateFragment.getDepartureMillis(), false));
            Trip.saveAndCache(main, true, SharePostDao.getInstance(this.dialog.getContext()));
            Trip.setMain(main.primaryKey, SharePostDao.getInstance(this.dialog.getContext()));
            BaseDialogFragment.deliverFailure(this.dialog);
            this.dialog.dismiss();
        }
    }
}
