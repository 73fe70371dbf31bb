/*
 * Saves the travel form through the waiting button's task cycle. canStart validates the inputs,
 * onTaskStarted locks the name and date views, doInBackground calls the server to create or update
 * the trip, and onTaskFinished reports the outcome and unlocks the views. The form's isCreate flag
 * picks create or update. On success, the parent fragment, or else the activity, is notified
 * through TravelCreateListener and asked to close through FragmentHost. On failure, the user sees
 * a snackbar or a support-email prompt.
 */
package com.velbevik.view.fragment.travel.create;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.FragmentHost;

import org.json.JSONObject;

import java.util.Date;

final class SaveTravelTask implements WaitingButton.WaitingTask {

    final TravelCreateFragment fragment;

    SaveTravelTask(TravelCreateFragment f) {
        fragment = f;
    }

    @Override
    public final Object doInBackground() {
        return fetchVoyage();
    }

    @Override
    public final boolean canStart() {
        return validateValues();
    }

    @Override
    public final boolean onTaskFinished(Object result) {
        final ApiResponse<String> apiResponse = (ApiResponse<String>) result;
        return handleSaveResult(apiResponse);
    }

    @Override
    public final void onTaskStarted() {
        fragment.dateFragment.setDateViewsEnabled(false);
        fragment.nameField.setEnabled(false);
    }

    /**
     * Checks run in order and stop at the first failure, each failure showing a snackbar: a blank
     * name first, then an arrival below 2, then an arrival later than the departure. The order
     * check is skipped when the departure is 2 or less. For example, arrival 1000 with departure
     * 500 fails. Arrival 1000 with departure 0 reaches the connectivity check, and that check's
     * result is returned.
     */
    private boolean validateValues() {
        if (StringUtils.isBlank(fragment.nameField.getText().toString())) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }
        final long arrivalTimestamp = fragment.dateFragment.getArrivalMillis();
        final long departureTimestamp = fragment.dateFragment.getDepartureMillis();
        if (arrivalTimestamp < 2) { // empty date
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        } else if ((departureTimestamp > 2) && (new Date(arrivalTimestamp).after(new Date(departureTimestamp)))) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
            return false;
        } else {
            return ((BaseMtripActivity) fragment.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
        }
    }

    /**
     * Runs on the background thread and reads the form's current name and dates. Any Throwable is
     * logged and null is returned, which handleSaveResult then treats as a failure.
     */
    private ApiResponse<String> fetchVoyage() {
        try {
            if (fragment.isCreate) {
                final ApiResponse<String> response = GuideApi.createGuideTraveler(fragment.getContext(), fragment.nameField.getText().toString(), fragment.dateFragment.getArrivalMillis(), fragment.dateFragment.getDepartureMillis());
                // Voyage status is fetched only after a successful create response.
                if ((response != null) && response.isSuccessful()) {
                    VoyageQueries.fetchVoyageStatus(response, (BaseMtripActivity) fragment.getActivity());
                }
                return response;
            } else {
                final Context context = fragment.getContext();
                final String name = fragment.nameField.getText().toString();
                final long arrival = fragment.dateFragment.getArrivalMillis();
                final long departure = fragment.dateFragment.getDepartureMillis();
                SharePostDao.getInstance(fragment.getContext());
                AppSettings.reset();
                final ApiResponse<String> response = GuideApi.updateGuideTraveler(context, name, arrival, departure);
                // After a successful update, the local main-voyage rows get ZUSERUPDATE and
                // ZTIMESTAMP set to -1.
                if ((response != null) && response.isSuccessful()) {
                    final Database db = SharePostDao.getInstance(fragment.getContext());
                    final ContentValues cv = new ContentValues();
                    cv.put("ZUSERUPDATE", -1);
                    cv.put("ZTIMESTAMP", -1);
                    db.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv);
                }
                return response;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, true);
        }
        return null;
    }

    /**
     * Always returns false. If the activity is gone, it returns before the try block, so the
     * finally step that re-enables the inputs does not run. Otherwise the inputs are re-enabled
     * whatever the outcome. The null checks are there because the form's onDestroy clears those
     * fields.
     */
    private boolean handleSaveResult(ApiResponse<String> apiResponse) {
        if (fragment.isActivityGone()) {
            return false;
        }
        try {
            if ((apiResponse != null) && apiResponse.isSuccessful()) {
                // The id comes from the body's voyage_id. A body without that key gives 0 through
                // optInt, and a null body gives -1. A body that is not a JSON object throws here
                // and lands in the catch.
                final int voyageId = (apiResponse.body != null) ? new JSONObject(apiResponse.body).optInt("voyage_id") : -1;

                // Each callback lookup tries the parent fragment first and falls back to the
                // activity. If neither implements the interface, no one is notified and nothing
                // closes.
                if (fragment.isCreate) {
                    // broadcast your voyage change
                    if (fragment.getParentFragment() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener) fragment.getParentFragment()).onTravelCreated(voyageId);
                    } else if (fragment.getActivity() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener) fragment.getActivity()).onTravelCreated(voyageId);
                    }
                } else {
                    // broadcast your voyage change
                    if (fragment.getParentFragment() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener) fragment.getParentFragment()).onTravelUpdated(voyageId);
                    } else if (fragment.getActivity() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener) fragment.getActivity()).onTravelUpdated(voyageId);
                    }
                }
                if (fragment.getParentFragment() instanceof FragmentHost) {
                    ((FragmentHost) fragment.getParentFragment()).closeDialog();
                } else if (fragment.getActivity() instanceof FragmentHost) {
                    ((FragmentHost) fragment.getActivity()).closeDialog();
                }

            } else if ((apiResponse != null) && (apiResponse.statusCode == 505)) {
                // A 505 status shows the not-connected message instead of the support prompt.
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.You_are_not_connected_to_the_Internet), Snackbar.LENGTH_SHORT).show();
            } else {
                // Every other outcome, including a null response after a thrown error, opens the
                // support email with the server-error text. A non-blank body is sent to analytics
                // first.
                if ((apiResponse != null) && !StringUtils.isBlank(apiResponse.body)) {
                    Analytics.logEvent(apiResponse.body);
                }
                AppNavigator.sendSupportEmail((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@travelapp.example"));
            }
        } catch (Exception e) {
            // Errors from JSON parsing or from the callbacks show the same server-error text as a
            // snackbar.
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@travelapp.example"), Snackbar.LENGTH_SHORT).show();
            AppUtils.logError(e, false);
        } finally {
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setDateViewsEnabled(true);
            }
            if (fragment.nameField != null) {
                fragment.nameField.setEnabled(true);
            }
        }
        return false;
    }
}
