/*
 * Shows one travel activity as a full-screen dialog, parsing it from the JSON string stored under
 * "mess" and filling the title, date, route, contact and note sections. Each section and row is
 * hidden when its JSON value is empty. Edit and delete controls appear only when
 * "hk_and_creator_id" matches the stored user id. A successful delete goes through onItemSaved,
 * which notifies the host and dismisses. The route button asks for a location, and
 * onLocationResult then combines it with the location and eventName fields set in onViewCreated.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.MapDao;
import com.velbevik.guides.R;
import com.velbevik.geo.GeoUtils;
import com.velbevik.util.UrlUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.map.MapLocationDialog;
import com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment.AddTravelItemListener;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Display travel activities details.
 */
public class ActivityDetailDialog extends BaseTravelFragment implements AddTravelItemListener {

    /**
     * Label for the map dialog and the directions URL; set only when the coordinates are valid and
     * cleared in onDestroy.
     */
    String eventName;
    /**
     * Route destination, read by onLocationResult; it stays null unless onViewCreated found valid
     * coordinates.
     */
    private Location location;

    protected final boolean isDetailDialog() {
        return true;
    }

    /**
     * The class name string is the tag for both dismissDialog and show, so an earlier dialog under
     * that tag is the one targeted. The dialog is already shown when returned. "mess" must hold a
     * JSON object with an "activities" object, or onViewCreated logs the error and fills nothing
     * further.
     */
    public static ActivityDetailDialog newInstance(FragmentManager fragmentManager, String mess) {
        dismissDialog(fragmentManager, ActivityDetailDialog.class.toString());
        ActivityDetailDialog dialog = new ActivityDetailDialog();
        // Set before show so the full-screen theme applies when the dialog is created.
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle bundle = new Bundle();
        bundle.putString("mess", mess);
        bundle.putBoolean("from_edit", false);

        dialog.setArguments(bundle);
        dialog.show(fragmentManager, ActivityDetailDialog.class.toString());
        return dialog;

    }

    @Override
    public final void onItemAdded() {
        // do nothing
    }

    /**
     * Prefers the parent fragment over the activity; also reached from a successful delete.
     */
    @Override
    public final void onItemSaved(String activityType) {
        if (getParentFragment() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getParentFragment()).onItemSaved(activityType);
        } else if (getActivity() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getActivity()).onItemSaved(activityType);
        }
        // Runs even when neither host implements the listener.
        dismiss();
    }

    /**
     * Unlike onItemSaved, this leaves the dialog open.
     */
    @Override
    public final void onItemUpdated(String activityType) {
        // The host reloads its rows; the save then opens the updated detail in place of this one.
        if (getParentFragment() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getParentFragment()).onItemUpdated(activityType);
        } else if (getActivity() instanceof AddTravelItemListener) {
            ((AddTravelItemListener) getActivity()).onItemUpdated(activityType);
        }
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_travel_activity_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception, including a missing argument, bad JSON or a missing "activities" object,
        // is logged at the end; sections not reached keep their inflated state.
        try {
            final String mess = getArguments().getString("mess");
            JSONObject jsonObject = new JSONObject(mess);
            final JSONObject jActivity = jsonObject.optJSONObject(
                    "activities");
            final Context context = getContext();

            // Hidden by default; only the creator check below shows them again.
            editButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            WaitingButton deleteBtn = view.findViewById(R.id.waitingDeleteBtn);
            deleteBtn.setVisibility(View.GONE);

            final String activityType = jActivity.optString("activity_type");

            // When the key is absent, the controls stay hidden.
            if (jsonObject.has("hk_and_creator_id")) {
                final int creatorID = jsonObject.optInt("hk_and_creator_id");
                int userId = AppPreferences.getInstance(context).loadUserInfo(context).userId;
                if (creatorID == userId) {
                    editButton.setVisibility(View.VISIBLE);
                    secondaryButton.setVisibility(View.VISIBLE);
                    deleteBtn.setVisibility(View.VISIBLE);

                    editButton.setOnClickListener(
                            new EditActivityClickListener(this, activityType, mess));

                    deleteBtn
                            .setWaitingTask(new WaitingButton.WaitingTask() {
                                @Override
                                public final void onTaskStarted() {
                                    // Stays disabled until the task fails; the success path keeps
                                    // it disabled.
                                    secondaryButton.setEnabled(false);
                                }

                                @Override
                                public final Object doInBackground() {
                                    // Errors are only logged and the result is then null. The
                                    // voyage is refetched only when the call returns something.
                                    Object deleted = null;
                                    try {
                                        // The voyage id comes from the top-level object and the
                                        // activity id from "activities"; optInt gives 0 for a
                                        // missing key.
                                        final int voyageId = jsonObject.optInt("voyage_id");
                                        deleted =
                                                GuideApi.deleteActivity(context, voyageId, jActivity
                                                        .optInt("id"));

                                        // The refetch depends only on a non-null result, so it
                                        // also runs for an unsuccessful response; isSuccessful is
                                        // checked only in onTaskFinished.
                                        if (deleted != null) {
                                            // then refresh voyage
                                            VoyageSync.fetchVoyage(voyageId,
                                                    (BaseMtripActivity) getActivity());
                                        }
                                    } catch (Exception e) {
                                        AppUtils.logError(e, true);
                                    }
                                    return deleted;
                                }

                                @Override
                                public final boolean onTaskFinished(Object result) {
                                    // Stops before touching views when isActivityUnavailable
                                    // reports true.
                                    if (isActivityUnavailable()) {
                                        return false;
                                    }
                                    // A null result or an unsuccessful ApiResponse re-enables the
                                    // button and keeps the dialog open for another try.
                                    if (result == null || !((ApiResponse<?>) result).isSuccessful()) {
                                        secondaryButton.setEnabled(true);
                                        return false;
                                    }
                                    secondaryButton.setEnabled(false);
                                    // Reuses the save path, so the host is notified and the dialog
                                    // is dismissed.
                                    onItemSaved(activityType);
                                    return false;
                                }

                                @Override
                                public final boolean allowCancel() {
                                    return true;
                                }
                            });
                }
            }

            // Falls back to the New_event string when the name is missing or empty.
            String activityName = jActivity.optString("name");
            ((TextView) view.findViewById(R.id.titleTV)).setText(
                    StringUtils.defaultIfEmpty(activityName, getString(R.string.New_event)));

            // Records whether any row in the current section was shown; it is used for the route
            // section and then reset for the contact section.
            boolean hasTitle = false;
            TextView dateTv = view.findViewById(R.id.dateTV);

            // -1 marks a date that failed to parse; a missing or empty string throws
            // ParseException, which is ignored.
            long startTime = -1;
            long endTime = -1;

            try {
                SimpleDateFormat simpleDateFormat = DateFormats.createFormat();

                // If this parse fails, endTime is never parsed and both stay -1.
                startTime = simpleDateFormat.parse(jActivity.optString("start_date")).getTime();
                endTime = simpleDateFormat.parse(jActivity.optString("end_date")).getTime();

            } catch (ParseException ignored) {
            }

            DateFormat dayMonthFormat = AppUtils.getDayMonthFormat(context);

            DateFormat mTimeFormat =
                    DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));

            // Example: start 10:00 and end 12:00 give a range; equal times or an unparsed end
            // leave only startTime > 0 and give "day, time " with a trailing space; an unparsed
            // start leaves the date text unchanged.
            if (startTime > 0 && endTime > 0 && startTime != endTime) {
                GuideVoyageAdapter
                        .setDateRangeText(dateTv, startTime, endTime, dayMonthFormat, true,
                                mTimeFormat);
            } else if (startTime > 0) {
                dateTv.setText(String.format("%s, %s ", GuideVoyageAdapter.formatDate(startTime,
                        dayMonthFormat), mTimeFormat.format(startTime)));
            }
            String jsonString = jActivity.optString("venue");

            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.venueTV)).setText(jsonString);
                hasTitle = true;

            } else {
                // No venue: its row is hidden.
                view.findViewById(R.id.venueLL).setVisibility(View.GONE);
            }

            jsonString = jActivity.optString("address");
            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.contactInfo)).setText(jsonString);
                hasTitle = true;

            } else {
                // No address: the contact info row is hidden.
                view.findViewById(R.id.contactInfoInc).setVisibility(View.GONE);
            }
            // optDouble returns NaN for a missing key.
            final double latitude = jActivity.optDouble("latitude");
            final double longitude = jActivity.optDouble("longitude");

            boolean isLatLngValid = GeoUtils.isValidCoordinate(latitude, longitude);
            if (isLatLngValid) {
                // The only place location and eventName are set.
                location = org.mapsforge.core.GeoPoint.toLocation(latitude, longitude);
                eventName = jActivity.optString("name");

                // The click only requests a location; the route opens later in onLocationResult.
                view.findViewById(R.id.mapRouteBtn)
                        .setOnClickListener(new ActivityMapRouteClickListener(this));

                view.findViewById(R.id.mapBtn)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Coordinates are captured values; eventName is read from the
                                // field at click time.
                                MapLocationDialog
                                        .show(getActivity().getSupportFragmentManager(), latitude,
                                                longitude, eventName, activityType);
                            }
                        });

                hasTitle = true;
            } else {
                view.findViewById(R.id.mapLL).setVisibility(View.GONE);
            }

            // Shown if at least one of venue, address or valid coordinates was present.
            view.findViewById(R.id.routeSectionLL)
                    .setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            // Reset so the contact section is judged only by phone, website and email.
            hasTitle = false;

            jsonString = jActivity.optString("phone");
            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.visitCallTitleTV)).setText(jsonString);
                // The listener keeps the raw phone string and adds the tel: scheme on click.
                view.findViewById(R.id.callBtn)
                        .setOnClickListener(new PhoneClickListener(this, jsonString));

                hasTitle = true;
            } else {
                view.findViewById(R.id.callBtn).setVisibility(View.GONE);
            }

            jsonString = jActivity.optString("website");
            // Normalized before the empty check, so the display text and the listener both use the
            // normalized form.
            jsonString = UrlUtils.normalizeUrl(jsonString);

            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.visitWebsiteTitleTV))
                        .setText(UrlUtils.getDisplayUrl(jsonString));
                // An invalid URL still shows its text and button, but the button gets no click
                // listener.
                if (UrlUtils.isValidUrl(jsonString)) {
                    view.findViewById(R.id.visitWebSiteBtn)
                            .setOnClickListener(new WebsiteClickListener(this, jsonString));
                }
                hasTitle = true;
            } else {
                view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.GONE);
            }

            jsonString = jActivity.optString("email");
            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.visitEmailTitleTV)).setText(jsonString);
                view.findViewById(R.id.sendMailBtn)
                        .setOnClickListener(new EmailClickListener(this, jsonString));

                hasTitle = true;

            } else {
                view.findViewById(R.id.sendMailBtn).setVisibility(View.GONE);
            }

            // Shown if at least one of phone, website or email was present.
            view.findViewById(R.id.contactSectionLL)
                    .setVisibility(hasTitle ? View.VISIBLE : View.GONE);

            jsonString = jActivity.optString("comment");

            if (!StringUtils.isEmpty(jsonString)) {
                ((TextView) view.findViewById(R.id.noteTV)).setText(jsonString);
            } else {
                // With no comment, the note row is hidden.
                view.findViewById(R.id.noteLL).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Clears the route fields so they outlive neither the view nor a later lookup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        eventName = null;
        location = null;

    }

    /**
     * Only the second id is compared; viewID is ignored. The URL runs from currentLoc to the
     * stored location, labelled with eventName.
     */
    @Override
    public final void onLocationResult(int viewID, int viewId, Location currentLoc) {
        if (viewId == R.id.mapRouteBtn) {
            AppNavigator.openUrlInBrowser(MapDao.buildDirectionsUrlWithLabel(currentLoc, location, eventName),
                    (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 51 and 5151 both retry the route location request; 12 and any other code do
        // nothing beyond the super call.
        switch (requestCode) {
            case 51:
            case 5151:
                // Only the first result is checked before
                // retrying the route request.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same request the route button makes, so a granted permission continues in
                    // onLocationResult.
                    startLocationService(R.id.mapRouteBtn, true);
                }
                break;
            case 12:
                break;
        }
    }
}
