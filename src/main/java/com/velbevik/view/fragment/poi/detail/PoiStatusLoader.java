/*
 * Loads the second phase of the detail screen, started by startOpenStatus after loadPoi succeeds.
 * It checks whether the poi is open today and tomorrow, then fetches related tour pois and coupon
 * pois. Each result goes through PlaceDetailFragment.applyProgress with the same codes the first
 * loader uses. Activity-gone and cancel checks sit between database steps. The result is always
 * false, and onPostExecute ignores it apart from clearing skipLoad.
 */
package com.velbevik.view.fragment.poi.detail;

import androidx.core.content.ContextCompat;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.task.AsyncLoader;

import java.util.ArrayList;
import java.util.Calendar;

final class PoiStatusLoader extends AsyncLoader {

    final PlaceDetailFragment owner;
    final int requestId;

    PoiStatusLoader(PlaceDetailFragment owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public Object doInBackground() {
        return loadOpenStatus();
    }

    @Override
    public void onProgressUpdate(Object[] args) {
        if (isCancelled())
            return;

        PlaceDetailFragment.applyProgress(owner, args, requestId);
    }

    @Override
    public void onPreExecute() {
        // skipLoad stays true for this run, as it did for the first loader.
        owner.skipLoad = true;
    }

    @Override
    public void onPostExecute(Object senderData) {
        owner.skipLoad = false;
    }

    private Boolean loadOpenStatus() {
        getClass().getName();
        new Diagnostics();

        try {

            if (owner.isActivityGone() || isCancelled())
                return false;

            Calendar now = Calendar.getInstance();
            SharePostDao dao = SharePostDao.getInstance(owner.getContext());
            // Closed today shows the banner with the closed-today color and text; tomorrow is then
            // not checked.
            if (!owner.poi.isOpenOn(now.getTime(), dao)) {
                if (owner.isActivityGone() || isCancelled())
                    return false;
                publishProgress(1119, Boolean.TRUE,
                        ContextCompat.getColor(owner.getContext(), R.color.closedTodayColor),
                        owner.getString(R.string.___CLOSED_TODAY));
            } else {
                if (owner.isActivityGone() || isCancelled())
                    return false;
                // The same Calendar is moved one day ahead, so tomorrow is checked only when the
                // poi is open today.
                now.add(Calendar.DATE, 1);

                if (!owner.poi.isOpenOn(now.getTime(), dao)) {
                    if (owner.isActivityGone() || isCancelled())
                        return false;
                    publishProgress(1119, Boolean.TRUE, ContextCompat.getColor(owner.getContext(), R.color.closedTomorrowColor),
                            owner.getString(R.string.___CLOSED_TOMORROW));
                } else {
                    if (owner.isActivityGone() || isCancelled())
                        return false;
                    // -1 and null tell case 1119 to hide the banner without touching its color or
                    // text.
                    publishProgress(1119, Boolean.FALSE, -1, null);
                }
            }
            Integer.valueOf(requestId);

            if (owner.isActivityGone() || isCancelled())
                return false;

            // Related tours are published even when the list is empty, so case 1117 can clear an
            // old list.
            publishProgress(1117, Poi.findTourPois(dao, owner.poi.mtripId, owner.poi.cityId2));

            // Coupons are skipped in mode 151000 and published only when the list is non-empty;
            // the first coupon poi's bookingUrl2 supplies the subject text.
            if(!owner.isActivityGone() && !isCancelled() && owner.modePoiDialog != 151000) {
                Integer.valueOf(requestId);

                ArrayList<Poi> pois = Poi.queryCouponPois(dao, owner.poi.mtripId);
                if (owner.isActivityGone() || isCancelled())
                    return false;

                if (!pois.isEmpty()) {
                    String couponSubject = pois.get(0).bookingUrl2;
                    publishProgress(121212, pois, couponSubject);
                }
            }
        } catch (Exception e){
            AppUtils.logError(e, false);
        }
        return false;
    }
}
