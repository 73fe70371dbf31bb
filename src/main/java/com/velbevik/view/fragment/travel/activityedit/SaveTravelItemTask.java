/*
 * WaitingButton task that saves the form of an AddTravelItemFragment. It creates a new activity,
 * or updates one when "KY_DATA" is present, then re-syncs the voyage and routes the result to the
 * host. The order is canStart validating on the UI thread, onTaskStarted disabling inputs,
 * doInBackground sending the request, and onTaskFinished notifying and re-enabling inputs. It
 * reads the fragment's package-private fields, which are set in onViewCreated and
 * onActivityCreated.
 */
package com.velbevik.view.fragment.travel.activityedit;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.ActivityRequestBuilder;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.travel.TravelActions;

import org.json.JSONObject;

import java.util.Date;

final class SaveTravelItemTask implements WaitingButton.WaitingTask<ApiResponse<String>> {
  final AddTravelItemFragment fragment;

  SaveTravelItemTask(AddTravelItemFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean canStart() {
    // An empty title stops the save with a snackbar, matching the rule updateSaveState uses for
    // the host button.
    String title = fragment.titleField.getText().toString();
    if (StringUtils.isEmpty(title)) {
      Snackbar.make(fragment.coordinatorLayout, fragment.getString(
          R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();

      return false;
    }
    final long timeFrom = fragment.dateFragment.getArrivalMillis();
    final long timeTo = fragment.dateFragment.getDepartureMillis();

    // Millis values below 2 on either end bring up the "select your dates" message.
    if (timeFrom < 2L || timeTo < 2L) {
      Snackbar.make(fragment.coordinatorLayout, fragment.getString(
              R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG)
          .show();

      return false;
    }
    // Equal times pass; only an arrival strictly after departure is refused, for example 13:00 to
    // 12:00.
    if (new Date(timeFrom).after(new Date(timeTo))) {

      Snackbar.make(fragment.coordinatorLayout,
          fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date),
          Snackbar.LENGTH_LONG).show();
      return false;
    }

    // Connectivity is checked last, and its result alone decides whether the task starts.
    return ((BaseMtripActivity) fragment.getActivity())
        .checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
  }

  @Override
  public void onTaskStarted() {
    fragment.dateFragment.setDateViewsEnabled(false);
    fragment.titleField.setEnabled(false);
    fragment.noteField.setEnabled(false);
    fragment.phoneField.setEnabled(false);
    fragment.websiteField.setEnabled(false);
    fragment.emailField.setEnabled(false);
  }

  @Override
  public ApiResponse<String> doInBackground() {
    return saveRequest();
  }

  private ApiResponse<String> saveRequest() {
    try {

      // Tags come from place picks or stored data: address gives a LatLng and venue gives an
      // offset in hours, each null when never set.
      JSONObject data = ActivityRequestBuilder.build(fragment.activityType,
          StringUtils.asString(fragment.titleField.getText()),
          (LatLng) fragment.addressField.getTag(),
          fragment.venueField.getTag() == null ? null : (Double) fragment.venueField.getTag(),
          fragment.dateFragment.getArrivalMillis(),
          fragment.dateFragment.getDepartureMillis(),
          StringUtils.asString(fragment.addressField.getText()),
          StringUtils.asString(fragment.websiteField.getText()),
          StringUtils.asString(fragment.noteField.getText()),
          StringUtils.asString(fragment.emailField.getText()),
          StringUtils.asString(fragment.phoneField.getText()),
          StringUtils.asString(fragment.venueField.getText()),
          fragment.geocoder);
      SharePostDao.getInstance(fragment.getContext());
      AppSettings.getInstance();

      ApiResponse<String> response;
      // The presence of "KY_DATA" picks update over create, independently of the isEditMode flag.
      String dataStr = fragment.getArguments().getString("KY_DATA");
      if (!StringUtils.isEmpty(dataStr)) {

        JSONObject args = new JSONObject(dataStr);
        int voyageId = args.optInt("voyage_id");
        // Missing ids become 0 through optInt.
        int activityId = args.optJSONObject("activities").optInt("id");

        response = GuideApi.updateActivity(fragment.getContext(), data, voyageId, activityId);

        // The voyage is re-fetched after the call whatever its outcome; a create instead
        // re-fetches with -1.
        VoyageSync.fetchVoyage(voyageId, ((BaseMtripActivity)fragment.getActivity()));

        if (response != null && response.isSuccessful()) {
          // On success the server body is replaced by the locally loaded record for the top-level
          // "id", and onTaskFinished parses that string.
          String res = TripQueries.loadVisitsById(SharePostDao.getInstance(fragment.getContext()), args.optInt("id"));

          response.body = res;
        }
      } else {

        response = GuideApi.createActivities(fragment.getContext(), data);

        VoyageSync.fetchVoyage(-1, ((BaseMtripActivity)fragment.getActivity()));
      }
      return response;
    } catch (Throwable ext) {
      // Any Throwable becomes a null result, which onTaskFinished treats as a failed save.
      AppUtils.logError(ext,true);
    }
    return null;
  }

  @Override
  public boolean onTaskFinished(ApiResponse<String> travelResse) {
    ApiResponse<String> response = travelResse;
    // This early return sits outside the try, so the finally re-enabling below does not run for a
    // gone activity.
    if (fragment.isActivityGone()) {
      return false;
    }
    try {

      if (response != null && response.isSuccessful()) {

        JSONObject createResult;
        if (fragment.isEditMode) {
          if (fragment.getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment.AddTravelItemListener)
                fragment.getParentFragment()).onItemUpdated(fragment.activityType);
          } else if (fragment.getActivity() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment.AddTravelItemListener)
                fragment.getActivity()).onItemUpdated(fragment.activityType);
          }
          String d = response.body;
          if (!StringUtils.isEmpty(d)) {

            createResult = new JSONObject(d);
            // Example: a stored record with id 42 opens its detail screen by activity type and
            // returns before notifyHostReset, leaving the host dialog open.
            if (createResult.optInt("id") > 0) {
              JSONObject activity = createResult.optJSONObject("activities");

              TravelActions.openByTransportType(fragment.getFragmentManagerSafe(), d
                  , activity.optString("activity_type"),
                  createResult.optInt("id"));
              return false;
            }
          }

          fragment.notifyHostReset();
        } else {
          if (fragment.getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment.AddTravelItemListener)
                fragment.getParentFragment()).onItemAdded();
          } else if (fragment.getActivity() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment.AddTravelItemListener)
                fragment.getActivity()).onItemAdded();
          }
          // A create dismisses the add-item dialog by its class-name tag before telling the host
          // to close.
          BaseDialogFragment.dismissDialog(fragment.getFragmentManagerSafe(),
              AddItemDialog.class.toString());

          fragment.notifyHostReset();
        }
      } else {
        // A null or non-2xx response shows the support prompt and sends no listener callback.
        AppNavigator.sendSupportEmail(((BaseMtripActivity) fragment.getActivity()),
                fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                        "support@app.example"));
      }

    } catch (Exception e) {
      AppNavigator.sendSupportEmail(((BaseMtripActivity) fragment.getActivity()),
          fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
              "support@app.example"));
      AppUtils.logError(e,false);
    } finally {
      // Re-enables the inputs disabled in onTaskStarted; each is null-checked because onDestroy
      // may have cleared it.
      if (fragment.dateFragment != null) {
        fragment.dateFragment.setDateViewsEnabled(true);
      }
      if (fragment.titleField != null) {
        fragment.titleField.setEnabled(true);
      }

      if (fragment.phoneField != null) {
        fragment.phoneField.setEnabled(true);
      }
      if (fragment.websiteField != null) {
        fragment.websiteField.setEnabled(true);
      }
      if (fragment.emailField != null) {
        fragment.emailField.setEnabled(true);
      }
      if (fragment.noteField != null) {
        fragment.noteField.setEnabled(true);
      }
    }
    // The button always gets false, whatever the outcome.
    return false;
  }
}
