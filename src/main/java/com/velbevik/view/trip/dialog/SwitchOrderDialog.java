/*
 * Reorders the main trip's itinerary from one of two starting points: the accommodation of the
 * current day (first toggle) or the user's location (second toggle). The choice is kept in the
 * U_ORDER_STARTING_POINT preference, 0 for accommodation and 1 for location. A reorder click shows
 * a wait dialog. It then either starts workTask on a new thread or requests a location fix, whose
 * answer returns through onLocationResult tagged with the button id. reorderTrip posts
 * onAfterReorder to the UI thread when it is done.
 */
package com.velbevik.view.trip.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.planner.schedule.ScheduleBuilder;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleSwitchPair;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class SwitchOrderDialog extends BaseDialogFragment {
    ToggleSwitchPair       startingToggles;
    /**
     * Last location found by the click handlers, shared by the toggle and reorder paths. While it
     * stays null and the starting point is enabled, reorderTrip uses the accommodation.
     */
    protected  Location locationCache    ;
           /**
            * Set in onViewCreated and cleared in onDestroy; runReorder starts it on a fresh
            * thread.
            */
           private Runnable                          workTask                   ;
    final Runnable onAfterReorder = new ReorderFinishedRunnable(this);
    private final Runnable noLocationTask = new NoLocationRunnable(this);

    public static void showDialog(androidx.fragment.app.FragmentManager fm){
        dismissDialog(fm,"loading");
        SwitchOrderDialog dlg = new SwitchOrderDialog();
        dlg.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
        Bundle b = new Bundle();
        b.putInt("facebook-session", 1049);
        dlg.setArguments(b);
        dlg.show(fm,SwitchOrderDialog.class.toString());
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    @Override
    public final void onLocationResult(int requestCode, int buttonId, Location location) {
        // Answer to the location request made by onReorderClicked. A location that passes
        // checkArrival runs the reorder, and no location posts noLocationTask on the UI thread. A
        // location that fails checkArrival does nothing further.
        if (buttonId==R.id.reOrderBtn){
            try{
                if (((BaseMtripActivity)getActivity()).checkArrival(location, SharePostDao.getInstance(getContext()),true)){
                    runReorder();
                }else if (location==null){
                    ((BaseMtripActivity)getActivity()).isPremiumAllowed();
                    getActivity().runOnUiThread(this.noLocationTask);
                }
            }catch(Exception e){
                AppUtils.logError(e,false);
            }
        }else if (buttonId==R.id.secondTB){
            try {
                if (isActivityUnavailable())return;
                if (((BaseMtripActivity)getActivity()).checkArrival(location, SharePostDao.getInstance(getContext()),true)){
                    AppPreferences.setIntPref(getContext(),"U_ORDER_STARTING_POINT",1);
                    startingToggles.setFirstChecked(false);
                }else if (location==null){
                    AppPreferences.setIntPref(getContext(),"U_ORDER_STARTING_POINT",0);
                    startingToggles.setFirstChecked(true);
                }
            }catch(Exception e){
                AppUtils.logError(e,false);
            }
        }
    }

    final void runReorder() {
        new Thread(workTask).start();
    }

    @Override
    public     void onDestroy() {
        super.onDestroy();
        this.startingToggles =null;
        this.locationCache =null;
        this.workTask=null;
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup c, Bundle b){
        View view= li.inflate(R.layout.trip_activity_switch_order_dialog,c,false);
        return view;
    }

    @Override
    public     void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v,b);
        View include=v.findViewById(R.id.startingInclude);
        this.startingToggles=new ToggleSwitchPair((ToggleButton) include.findViewById(R.id.firstTB),(ToggleButton) include.findViewById(R.id.secondTB));
        if (AppSettings.getInstance(getContext()).startingPointEnabled){
            include.setVisibility(View.VISIBLE);
            // Example: a stored preference of 0 checks the first toggle, and 1 leaves it
            // unchecked.
            this.startingToggles.setFirstChecked(AppPreferences.getIntPref(getContext(),"U_ORDER_STARTING_POINT")==0);
        }else{
            include.setVisibility(View.GONE);
            v.findViewById(R.id.startingFromLayout).setVisibility(View.GONE);
        }
        this.workTask=new ReorderWorker(this);
        v.findViewById(R.id.reOrderBtn).setOnClickListener(new ReorderClickListener(this));
        this.startingToggles.setOnFirstClickListener(new FirstToggleClickListener(this));
        this.startingToggles.setOnSecondClickListener(new SecondToggleClickListener(this));
    }

    @Override
    public     void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Checks off the UI thread whether the current day has an accommodation, and enables the
        // first toggle only if it has one. Any exception, such as a null main trip, yields false.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return hasAccommodation();
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean enabled = (Boolean) result;
                super.onPostExecute(enabled);
                // The dialog may have closed while the query ran, so the toggles are only touched
                // while the activity is available and startingToggles is still set.
                if (!isActivityUnavailable()) {
                    if ((enabled != null) && (startingToggles != null)) {
                        SwitchOrderDialog.this.startingToggles.firstToggle.setEnabled(enabled.booleanValue());
                    }
                }
            }

            private Boolean hasAccommodation() {
                try {
                    if (!AppSettings.getInstance(getContext()).startingPointEnabled)return false;
                    Trip trip=Trip.getMain(SharePostDao.getInstance(getContext()));
                    Poi accommodation=Poi.loadAccommodation(trip.currentDay,trip.primaryKey,false, SharePostDao.getInstance(getContext()));
                    return accommodation!=null;
                }catch (Exception e){
                    AppUtils.logError(e,false);
                }
                return Boolean.FALSE;
            }
        }.execute();
    }

    static void finishReorder(SwitchOrderDialog dialog) {
        if (!dialog.isActivityUnavailable()) {
            dialog.getContext();
            new EventBuilder().put("item_category", "itinerary").put("action", "order");
            AnalyticsTracker.trackEvent("Itinerary", "Order", "", true, false, dialog.getContext());
            // The wait dialog is dismissed before the result is delivered and this dialog closes.
            dismissDialog(dialog.getActivity().getSupportFragmentManager(), "loading");
            deliverResult(dialog);
            dialog.dismiss();
        }
    }

    static void dismissLoading(SwitchOrderDialog dialog) {
        if (!dialog.isActivityUnavailable()) {
            dismissDialog(dialog.getActivity().getSupportFragmentManager(), "loading");
        }
    }

    // Reorders the trip from the accommodation or from the current location
    static void reorderTrip(SwitchOrderDialog dialog) {
        Trip trip = Trip.getMain(SharePostDao.getInstance(dialog.getContext()));
        // Example: with the starting point enabled, the second toggle checked and no cached
        // location, the accommodation branch runs. With the starting point disabled and no cached
        // location, nothing is built, but onAfterReorder is still posted. Only the ScheduleBuilder
        // constructor is called; the instance is not kept.
        if (AppSettings.getInstance(dialog.getContext()).startingPointEnabled
                && (dialog.startingToggles.firstToggle.isChecked() || dialog.locationCache == null)) {
            new ScheduleBuilder(dialog.getContext(), trip, SharePostDao.getInstance(dialog.getContext()),
                    Poi.loadAccommodation(trip.currentDay, trip.primaryKey, false, SharePostDao.getInstance(dialog.getContext())));
        } else if (dialog.locationCache != null) {
            new ScheduleBuilder(dialog.getContext(), trip, SharePostDao.getInstance(dialog.getContext()),
                    new org.mapsforge.core.GeoPoint(dialog.locationCache));
        }
        // Posted with runOnUiThread so the finishing step runs on the UI thread, whichever thread
        // called this.
        if (dialog.onAfterReorder != null && !dialog.isActivityUnavailable()) {
            dialog.getActivity().runOnUiThread(dialog.onAfterReorder);
        }
    }

    static void onReorderClicked(SwitchOrderDialog dialog) {
        // The wait dialog is shown before any path is chosen; the last path below dismisses it
        // when no reorder can start.
        AppNavigator.showListDialog(dialog.getActivity().getSupportFragmentManager(), dialog.getString(R.string.Cancel),
                dialog.getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary),
                R.string.Please_wait_while_we_re_order_your_trip_itinerary);
        if (dialog.startingToggles.secondToggle.isChecked()) {
            if (dialog.locationCache == null) {
                dialog.locationCache = LocationProvider.getInstance().getLastLocation();
            }
            // checkArrival gets false here, unlike the true used in onLocationResult. On failure a
            // fresh fix is requested and handled there under reOrderBtn.
            if (dialog.locationCache != null
                    && ((BaseMtripActivity) dialog.getActivity()).checkArrival(dialog.locationCache, SharePostDao.getInstance(dialog.getContext()), false)) {
                dialog.runReorder();
                return;
            }
            dialog.startLocationService(R.id.reOrderBtn, true);
            return;
        }
        // onActivityCreated disables the first toggle when no accommodation is found; while it is
        // enabled, the reorder runs.
        if (dialog.startingToggles.firstToggle.isEnabled()) {
            dialog.runReorder();
            return;
        }
        dialog.getActivity().getSupportFragmentManager().executePendingTransactions(); // the wait dialog's show, still pending
        // With no usable start point, the wait dialog and this dialog both close without
        // reordering.
        dismissDialog(dialog.getActivity().getSupportFragmentManager(), "loading");
        dialog.dismiss();
    }

    static boolean onFirstToggleClicked(SwitchOrderDialog dialog) {
        // Returns whatever setIntPref returns for storing 0.
        return AppPreferences.setIntPref(dialog.getContext(), "U_ORDER_STARTING_POINT", 0);
    }

    static boolean onSecondToggleClicked(SwitchOrderDialog dialog) {
        // Same location check as onReorderClicked: the cached or last known location is reused,
        // and 1 is stored only when it passes checkArrival.
        if (dialog.locationCache == null) {
            dialog.locationCache = LocationProvider.getInstance().getLastLocation();
        }
        if (dialog.locationCache != null
                && ((BaseMtripActivity) dialog.getActivity()).checkArrival(dialog.locationCache, SharePostDao.getInstance(dialog.getContext()), false)) {
            dialog.startingToggles.setFirstChecked(false);
            AppPreferences.setIntPref(dialog.getContext(), "U_ORDER_STARTING_POINT", 1);
        } else {
            // The fix comes back through onLocationResult under secondTB; the click result is
            // always true.
            dialog.startLocationService(R.id.secondTB, true);
        }
        return true;
    }
}
