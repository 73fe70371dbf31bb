/*
 * Lets the user swap the trip's current day with another day picked in an embedded calendar. Each
 * calendar selection writes the picked day as the trip's current day on a background task. openDay
 * keeps the day that was current when the dialog opened. switchDays then hands both days to
 * SwitchDayTask, which swaps them.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.navigation.DateSelector;

public class SwitchDayDialog extends BaseDialogFragment implements DateSelector.DateSelectionListener   {
    Trip           _trip;
    private AsyncTask<Void, Void, Void>                            t;
    TripDateFragment _calendar;
    /** The trip's current day when the dialog opened: the day swapped with the picked one. */
    int openDay;

    public static void showDialog(androidx.fragment.app.FragmentManager fm){
        // Closes any dialog tagged "loading" before this one is shown.
        dismissDialog(fm,"loading");
        SwitchDayDialog dlg = new SwitchDayDialog();
        dlg.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
        Bundle b = new Bundle();
        b.putInt("facebook-session", 1048);
        dlg.setArguments(b);
        dlg.show(fm,SwitchDayDialog.class.toString());
    }

    @Override
    public     View onCreateView(LayoutInflater li, ViewGroup c, Bundle b) {
        View view= li.inflate(R.layout.trip_activity_switch_day_dialog,c,false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v,b);
        androidx.fragment.app.FragmentManager cfmgr=getChildFragmentManager();
        androidx.fragment.app.Fragment fragment=cfmgr.findFragmentByTag("date_container");
        // After re-creation the child manager already holds the calendar, so it is reused rather
        // than added a second time.
        if (fragment==null){
            _calendar=new TripDateFragment();
            cfmgr.beginTransaction().add(R.id.dateContainer,_calendar,"date_container").commit();
        }else{
            _calendar=(TripDateFragment)fragment;
        }
        _trip=Trip.getMain(SharePostDao.getInstance(getContext()));
        // Captured before any selection changes _trip.currentDay. If there is no main trip it
        // stays 0, and SwitchDayTask then swaps days 1 and 2.
        if (_trip!=null) openDay=_trip.currentDay;
        v.findViewById(R.id.switchDayBtn).setOnClickListener(new SwitchDayClickListener(this));
    }

    @Override
    public     void onDestroy() {
        super.onDestroy();
        this._trip=null;
        this._calendar=null;
        // Cancels a current-day write that is still pending when the dialog goes away.
        if (t!=null){
            t.cancel(true);
        }
        t=null;
    }

    @Override
    public final void onLoaded() {

    }

    @Override
    public final void onPrevious(int targetItem) {

    }

    @Override
    public final void onNext(int targetItem) {

    }

    @Override
    public final void onSelectionChanged(int newPosition) {
        // Selections made before the calendar has inflated, or after onDestroy cleared the fields,
        // are ignored.
        if ((this._trip==null)||(_calendar==null)||(!_calendar.isInflated()))return;
        this._trip.currentDay = _calendar.getSelectedDay();
        // Cancelling the previous write keeps a quick run of selections from leaving every write
        // queued.
        if (t!=null)t.cancel(true);
        t=new AsyncTask(){

            @Override
            protected final Object doInBackground(Object[] params) {
                try {
                    // Checked again here because onDestroy may null _trip before the task runs.
                    if ((_trip!=null))
                    Trip.setCurrentDay(SharePostDao.getInstance(getContext()), _trip.currentDay,_trip.primaryKey,_trip.shareId);
                }catch ( Exception e){
                    AppUtils.logError(e,false);
                }
                return null;
            }

            protected final void onPostExecute(Object ret) {
                super.onPostExecute ((Void)ret);

            }
        }.execute();
    }

    // Swaps the trip's current day with the day picked in the calendar
    static void switchDays(SwitchDayDialog dialog) {
        int fromDay = dialog.openDay;
        // Example: a dialog opened on day 3 with day 5 picked gives fromDay 3 and toDay 5.
        int toDay = dialog._calendar.getSelectedDay();
        new SwitchDayTask(dialog, fromDay, toDay).execute(new Void[0]);
    }
}
