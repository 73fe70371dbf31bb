/*
 * Loads one visit's details off the main thread and applies them to a PoiDialogFragment's view.
 * loadPoiDetails fills a six-slot array from SharePostDao queries and the fragment's canDelete
 * flag. onPostExecute sets the name and visited texts, then enables or greys the direction and
 * delete rows from slots 3 to 5. The fragment field is package-visible because the listeners
 * attached here reach the fragment through this task.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

final class PoiLoadTask extends AsyncTask<Void, Void, Object[]> {

    final PoiDialogFragment fragment;

    PoiLoadTask(PoiDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadPoiDetails();
    }

    @Override
    protected void onPostExecute(Object[] data) {
        try {
            // A failed load (null), an array of another size or a missing activity ends here
            // without touching the view.
            if (data == null || data.length != 6 || fragment.isActivityUnavailable()) {
                return;
            }
            View view = fragment.getView();
            ((TextView) view.findViewById(R.id.poiNameTV)).setText(data[0].toString());
            ((TextView) view.findViewById(R.id.visitedPoiTV)).setText(data[1].toString());
            int disabledColor = ContextCompat.getColor(fragment.getContext(), R.color.ultraLightGreyColor);
            // A null value counts as enabled; only false greys the direction row and leaves it
            // without a listener.
            if (data[4] == null || Boolean.valueOf(data[4].toString())) {
                view.findViewById(R.id.directionRow).setOnClickListener(new PoiDirectionClickListener(this));
            } else {
                ((TextView) view.findViewById(R.id.iconDirection)).setTextColor(disabledColor);
                ((TextView) view.findViewById(R.id.iconDirectionTV)).setTextColor(disabledColor);
            }
            // If slot 5 is false, the delete row is hidden. Otherwise a template trip (slot 3
            // true) greys it without a listener, and any other trip gets the click listener.
            // Example: canDelete true on a template trip gives a grey, inactive delete row.
            if (data[5] == null || Boolean.valueOf(data[5].toString())) {
                if (data[3] != null && Boolean.valueOf(data[3].toString())) {
                    ((TextView) view.findViewById(R.id.iconDeleteIV)).setTextColor(disabledColor);
                    ((TextView) view.findViewById(R.id.iconDeleteTxt)).setTextColor(disabledColor);
                } else {
                    view.findViewById(R.id.deleteRow).setOnClickListener(new PoiDeleteClickListener(this));
                }
            } else {
                view.findViewById(R.id.iconDeleteIV).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iconDeleteTxt).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    private Object[] loadPoiDetails() {
        try {
            SharePostDao dao = SharePostDao.getInstance(fragment.getContext());
            Object[] r = new Object[6];
            r[0] = Poi.getLocalizedName(fragment.visitId, dao);
            // Set to one of two glyph strings, depending on whether the visit is on the main trip.
            r[1] = PoiVisitDao.isVisitedOnMainTrip(fragment.visitId, dao) ? "K" : "|";
            r[2] = null;
            r[3] = Trip.getMainTripCached(dao).isTemplate;
            Poi poi = Poi.findWithDetails(fragment.visitId, SharePostDao.getInstance(fragment.getContext()));
            // Directions need the POI's coordinates.
            r[4] = poi != null && poi.isValid();
            // deletable ends up equal to fragment.canDelete.
            boolean deletable = true;
            if (fragment.canDelete) {
                AppSettings.reset();
            } else {
                deletable = false;
            }
            r[5] = deletable;
            return r;
        } catch (Exception e) {
            // Errors are logged and null is returned, which onPostExecute ignores.
            AppUtils.logError(e, false);
            return null;
        }
    }
}
