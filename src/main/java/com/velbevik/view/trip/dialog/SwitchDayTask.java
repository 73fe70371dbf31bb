/*
 * Swaps two trip days in the background and then sets the trip's current day, reporting the
 * resulting day to the dialog's caller.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

final class SwitchDayTask extends AsyncTask {
    final int fromDay               ;
    final int                toDay;
    final SwitchDayDialog dialog;

    SwitchDayTask(SwitchDayDialog d, int from, int to) {
        this.                                                                                        dialog=d;
        this.                                                                  fromDay = from;
        this.toDay                                                                                             =to;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return swapDays();
    }

    protected final void onPostExecute(Object result) {
        super.onPostExecute((Void)result);
        if (!this.dialog.isActivityUnavailable()){
            GuideUtils.showShortToastRes(dialog.getActivity(),R.string.Your_days_have_been_switched);
            // The delivered day matches the one swapDays made current: toDay when both days are
            // positive, otherwise 2.
            BaseDialogFragment.deliverCustomData(this.dialog, Integer.toString(this.fromDay>0&&this.toDay>0?this.toDay:2));
            this.dialog.dismiss();
        }
    }

    private Void swapDays() {
        try {
            int newValue=2;
            // Example: 3 and 5 swaps days 3 and 5 and makes day 5 current. A zero openDay, which
            // happens when there is no main trip, swaps days 1 and 2 and makes day 2 current.
            if ((fromDay>0)&&(toDay>0)){
                newValue=toDay;
                Trip.swapVisitDays(fromDay,toDay, SharePostDao.getInstance(dialog.getContext()));
            }else{
                Trip.swapVisitDays(1,2, SharePostDao.getInstance(dialog.getContext()));
            }
            Trip.setCurrentDay(SharePostDao.getInstance(dialog.getContext()),newValue,dialog._trip.primaryKey,dialog._trip.shareId);
        }catch (Exception e){
            AppUtils.logError(e,false);
        }
        return null;
    }
}
