/*
 * Shows a form for one trip activity: title, venue, address, phone, website, email, note and a
 * date range. When its arguments carry a "KY_DATA" JSON, it fills the form from that stored
 * activity and shows a delete button. The host is the parent fragment, or else the activity. It
 * receives the save-enabled state through TransportParentListener whenever the title's emptiness
 * is re-checked. It also gets added, updated or deleted callbacks through AddTravelItemListener.
 * The child date fragment asks getTimeRange for its initial range and bounds, then calls
 * onTimeRangeReady, which loads the stored JSON off the main thread and attaches the text
 * listeners. SaveTravelItemTask reads the package-private fields directly.
 */
package com.velbevik.view.fragment.travel.activityedit;

import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.flight.TransportParentListener;
import com.velbevik.view.fragment.transport.PlaceSearch;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddTravelItemFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener,
    TowDateTravelWithTimeFragment.TimeRangeHost, DateRangeFragment.DateRangeListener {

  /**
   * Package-private so SaveTravelItemTask can read them; addressField's tag holds a LatLng and
   * venueField's tag holds the UTC offset in hours as a Double.
   */
  EditTextMtrip noteField, phoneField, websiteField, emailField;
  EditTextAutoCompleteTVMtrip addressField, venueField;
  EditTextMtrip titleField;
  TowDateFragment dateFragment;
  Geocoder geocoder;
  View coordinatorLayout;
  WaitingButton deleteButton;
  /**
   * Read from the "NETWORK_3G_PING_SPEED_ID" argument; it picks the header icon, goes into the
   * request builder and is passed back in listener callbacks.
   */
  String activityType;
  /**
   * Chooses between the stored range and the default range in getTimeRange, and between
   * onItemUpdated and onItemAdded after a save.
   */
  boolean isEditMode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // With no arguments, activityType stays null and isEditMode stays false.
    if (args != null) {
      activityType = args.getString("NETWORK_3G_PING_SPEED_ID");
      isEditMode = args.getBoolean("is_edit_mode");
    }
  }

  @Override
  public void onDestroy() {
    // SaveTravelItemTask's finally block null-checks these fields before re-enabling them, because
    // they can be cleared here.
    super.onDestroy();
    coordinatorLayout = null;
    geocoder = null;
    deleteButton = null;
    dateFragment = null;
    activityType = null;
    titleField = null;
    websiteField = null;
    addressField = null;
    venueField = null;
    emailField = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.add_travel_item_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The date picker is a child fragment declared in the layout, so it exists only after
    // inflation and is looked up through the child manager.
    dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);

    TextView iconTypeTV = view.findViewById(R.id.iconTypeTV);
    iconTypeTV.setText(GuideUtils.getTransportIconCode(activityType));

    titleField = view.findViewById(R.id.titleET);
    venueField = view.findViewById(R.id.venueET);
    venueField.setOnPlaceEvent(placeListener);
    addressField = view.findViewById(R.id.addressET);
    addressField.setOnPlaceEvent(placeListener);
    phoneField = view.findViewById(R.id.phoneET);
    websiteField = view.findViewById(R.id.websiteET);
    emailField = view.findViewById(R.id.emailET);
    noteField = view.findViewById(R.id.noteET);

    coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

    deleteButton = view.findViewById(R.id.waitingDeleteBtn);
    // Stays hidden for a new item; onPostExecute makes it visible once stored activity data is
    // loaded.
    deleteButton.setVisibility(View.GONE);

    deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {

      @Override
      public boolean canStart() {
        // No validation or connection check runs before a delete starts.
        return true;
      }

      @Override
      public Object doInBackground() {
        return saveInBackground();
      }

      @Override
      public boolean onTaskFinished(Object result) {
        // saveInBackground returns false on every failure path, never null, so this unboxing
        // cannot throw.
        Boolean deleted = (Boolean) result;
        if (isActivityGone()) {
          return false;
        }
        if (deleted) {
          // The parent fragment takes precedence over the activity; if neither implements the
          // listener, nothing is notified.
          if (getParentFragment() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getParentFragment()).onItemSaved(activityType);
          } else if (getActivity() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getActivity()).onItemSaved(activityType);
          }
        } else {
          AppNavigator.sendSupportEmail(((BaseMtripActivity) getActivity()), getString(
              R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
              "support@app.example"));
        }
        // The delete outcome is handed back to WaitingButton unchanged.
        return deleted;
      }

      @Override
      public void onTaskStarted() {
      }

      private Boolean saveInBackground() {
        try {

          JSONObject voyageObject, activityObject;
          // A null bundle or a missing "activities" object throws here or below, and the catch
          // turns that into false.
          String dataStr = getArguments().getString("KY_DATA");

          if (!StringUtils.isEmpty(dataStr)) {
            voyageObject = new JSONObject(dataStr);
            // optInt yields 0 when "voyage_id" is absent, and that 0 is what gets sent.
            int voyageId = voyageObject.optInt("voyage_id");

            activityObject = voyageObject.optJSONObject("activities");
            int activityId = activityObject.optInt("id");

            // Any non-null response refetches the voyage; only a 2xx response counts as success.
            ApiResponse<String> response = GuideApi.deleteActivity(getContext(), voyageId, activityId);
            if (response != null) {
              VoyageSync.fetchVoyage(voyageId, ((BaseMtripActivity)getActivity()));
              return response.isSuccessful();
            }
          }
        } catch (Exception e) {
          AppUtils.logError(e,false);
        }
        return false;
      }
    });

    // Only a fragment visible to the user pushes its save state to the host at creation.
    if (getUserVisibleHint()) {
      updateSaveState();
    }
  }

  /**
   * Only the title is checked: a non-empty title enables the host's save action. Dates are
   * validated later in SaveTravelItemTask.canStart.
   */
  void updateSaveState() {
    String title = this.titleField.getText().toString();
    if (StringUtils.isEmpty(title)) {
      setHostLoading(false);
    } else {
      setHostLoading(true);
    }
  }

  private void setHostLoading(boolean isLoading) {
    // The flag is passed unchanged as the argument to setValidateEnabled.
    if (getParentFragment() instanceof TransportParentListener) {
      ((TransportParentListener) getParentFragment()).setValidateEnabled(isLoading);
    } else if (getActivity() instanceof TransportParentListener) {
      ((TransportParentListener) getActivity()).setValidateEnabled(isLoading);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Created once the activity exists and later passed to ActivityRequestBuilder when saving.
    geocoder = new Geocoder(getActivity(), Locale.getDefault());
    if (getParentFragment() instanceof TransportParentListener) {
      ((TransportParentListener) getParentFragment()).refreshSaveState();
    } else if (getActivity() instanceof TransportParentListener) {
      ((TransportParentListener) getActivity()).refreshSaveState();
    }
  }

  @Override
  public TowDateTravelWithTimeFragment.TimeRange getTimeRange() {
    // In edit mode the stored start and end are used; any parse or lookup failure is logged and
    // falls through to the default range below.
    if (isEditMode) {
      String dataStr = null;
      if (getArguments() != null) {
        dataStr = getArguments().getString("KY_DATA");
      }

      if (!StringUtils.isEmpty(dataStr)) {
        try {
          SimpleDateFormat dateFormat = DateFormats.getServerDateFormat();
          JSONObject voyageObject = new JSONObject(dataStr);

          JSONObject activityObject = voyageObject.optJSONObject("activities");

          TowDateTravelWithTimeFragment.TimeRange timeRange = new TowDateTravelWithTimeFragment.TimeRange();
          // Both dates use the server format; a missing field makes parse fail, which lands in the
          // catch.
          timeRange.arrivalMillis = dateFormat.parse(activityObject.optString("start_date")).getTime();
          timeRange.departureMillis = dateFormat.parse(activityObject.optString("end_date")).getTime();

          Date[] traveltimeRange = VoyageQueries.getMainVoyageDetails(
              SharePostDao.getInstance(getContext())).dates;

          // Without trip dates, minMillis and maxMillis keep whatever TimeRange defaults to.
          if (traveltimeRange != null) {
            // The lower bound is whichever is earlier: the item's own start or the trip's first day.
            timeRange.minMillis = Math.min(timeRange.arrivalMillis, traveltimeRange[0].getTime());

            // The upper bound is always the trip's last day and is not widened to the item's own
            // end.
            timeRange.maxMillis = traveltimeRange[1].getTime();
          }

          return timeRange;
        } catch (Exception e) {
          AppUtils.logError(e,false);
        }
      }
    }

    // Default range: a noon-to-13:00 slot on today or on the trip's first day, whichever is later.
    Date[] traveltimeRange = VoyageQueries.getMainVoyageDetails(
        SharePostDao.getInstance(getContext())).dates;

    Calendar calendar = Calendar.getInstance();

    if (traveltimeRange != null) {
      // Example: now is the 3rd and the trip starts on the 10th, so the calendar jumps to the
      // 10th; if the trip started on the 1st, it stays on the 3rd.
      calendar.setTimeInMillis(Math.max(calendar.getTimeInMillis(), traveltimeRange[0].getTime()));
    }

    TowDateTravelWithTimeFragment.TimeRange timeRange = new TowDateTravelWithTimeFragment.TimeRange();
    // Example: a calendar at 09:41:27 becomes 12:00:00.000 for arrival and 13:00:00.000 the same
    // day for departure, a one-hour slot.
    calendar.set(Calendar.HOUR_OF_DAY, 12);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    timeRange.arrivalMillis = calendar.getTime().getTime();

    calendar.set(Calendar.HOUR_OF_DAY, 13);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    timeRange.departureMillis = calendar.getTime().getTime();

    if (traveltimeRange != null) {
      // The lower bound equals the proposed noon arrival on that day.
      timeRange.minMillis = timeRange.arrivalMillis;

      timeRange.maxMillis = traveltimeRange[1].getTime();
    }
    return timeRange;
  }

  @Override
  public void onDateChosen(long dateMillis, boolean isStartDate) {
    // Picking either the start or the end only re-evaluates the title-based save state.
    updateSaveState();
  }

  /**
   * Asks the host to close its dialog; SaveTravelItemTask calls this after a successful save.
   */
  final void notifyHostReset() {
    if (getParentFragment() instanceof TransportParentListener) {
      ((TransportParentListener) getParentFragment()).closeDialog();
    } else if (getActivity() instanceof TransportParentListener) {
      ((TransportParentListener) getActivity()).closeDialog();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    if (isActivityGone()) {
      return;
    }
    updateSaveState();
  }

  // A cleared venue drops its stored UTC offset.
  private void onVenueTextChanged(Editable editable) {
    // Non-blank text keeps the tag, so an offset set by a place pick survives further typing.
    if (AppUtils.isBlank(editable)) {
      venueField.setTag(null);
    }
    updateSaveState();
  }

  /**
   * Shared by the venue and address autocomplete fields, so a pick from either fills the same set
   * of fields.
   */
  private PlaceSearch.PlaceListener placeListener = new PlaceSearch.PlaceListener() {
    @Override
    public void onPlaceSelected(Place place) {
      CharSequence address = place.getAddress();
      // A blank place address leaves whatever the user already typed.
      if (!AppUtils.isBlank(address)) {
        addressField.setText(address.toString());
      }
      LatLng latLng = place.getLatLng();
      if (latLng != null) {
        // A place with no coordinates keeps the previous LatLng tag.
        addressField.setTag(latLng);
      }

      // The venue tag holds the UTC offset in hours.
      Integer utcOffsetMinutes = place.getUtcOffsetMinutes();
      if (utcOffsetMinutes != null) {
        // Floating division keeps fractional zones: -300 minutes gives -5.0, 330 gives 5.5.
        venueField.setTag((utcOffsetMinutes / 60.0d));
      }

      // Only an empty title is filled, so a title the user typed is kept.
      if (titleField.isBlank()) {
        titleField.setText(StringUtils.nullToEmpty(place.getName()));
      }

      // The phone is always overwritten, with an empty string when the place has none, while the
      // website changes only when the place has one.
      phoneField.setText(StringUtils.nullToEmpty(place.getPhoneNumber()));

      Uri website = place.getWebsiteUri();
      if (website != null) {
        websiteField.setText(website.toString());
      }

      updateSaveState();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public boolean isPlaceSearchDisabled() {
      return false;
    }
  };

  @Override
  public void onTimeRangeReady() {
    // The argument JSON is parsed in the background, and the views are filled in onPostExecute on
    // the main thread.
    new AsyncTask() {

      @Override
      protected Object doInBackground(Object[] os) {
        return loadFromArguments();
      }

      private JSONObject loadFromArguments() {
        Bundle args = getArguments();
        if (args != null) {
          String dataStr = args.getString("KY_DATA");
          if (!StringUtils.isEmpty(dataStr)) {
            try {

              return new JSONObject(dataStr);
            } catch (Exception e) {
              AppUtils.logError(e,false);
            }
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Object res) {
        JSONObject json = (JSONObject) res;
        super.onPostExecute(json);
        if (isActivityGone()) {
          return;
        }
        // No stored data means a new item: only the listeners are attached, and the delete button
        // stays hidden.
        if (json == null) {
          titleField.addTextWatcher(new TitleChangeListener(AddTravelItemFragment.this));
          venueField.setOnTextChange(editable -> onVenueTextChanged(editable));

          return;
        }
        JSONObject activity = json.optJSONObject("activities");
        titleField.setText(StringUtils.nullToEmpty(activity.optString("name")));

        addressField.setText(StringUtils.nullToEmpty(activity.optString("address")));
        // The LatLng tag is set only when both coordinates exist; otherwise it stays null for the
        // request builder.
        if (activity.has("latitude") && activity.has("longitude")) {
          addressField.setTag(new LatLng(activity.optDouble("latitude"),
              activity.optDouble("longitude")));
        }
        venueField.setText(StringUtils.nullToEmpty(activity.optString("venue")));
        if (activity.has("utc_offset") && activity.opt("utc_offset") != null) {
          // A present but non-numeric offset falls back to 0.
          venueField.setTag(activity.optDouble("utc_offset", 0));
        }

        websiteField.setText(StringUtils.nullToEmpty(activity.optString("website")));
        noteField.setText(StringUtils.nullToEmpty(activity.optString("comment")));
        emailField.setText(StringUtils.nullToEmpty(activity.optString("email")));
        phoneField.setText(StringUtils.nullToEmpty(activity.optString("phone")));
        deleteButton.setVisibility(View.VISIBLE);
        // The title and venue listeners are attached only after the fields are filled, so the
        // setText calls above do not fire them. The save state is therefore refreshed directly
        // here.
        updateSaveState();

        titleField.addTextWatcher(new TitleChangeListener(AddTravelItemFragment.this));

        venueField.setOnTextChange(editable -> onVenueTextChanged(editable));
      }
    }.execute();
  }

  /**
   * onItemAdded follows a successful create, onItemUpdated follows an edit-mode save, and
   * onItemSaved follows a successful delete.
   */
  public interface AddTravelItemListener {
    void onItemAdded();

    void onItemUpdated(String activityType);

    void onItemSaved(String activityType);
  }
}
