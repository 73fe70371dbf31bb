/*
 * Saves the transport form as a WaitingButton task. canStart checks the inputs and onTaskStarted
 * locks the main fields. doInBackground builds a JSON payload from field text and from view tags
 * set by the fragment's place listeners or by LoadTransportTask. It then updates the stored record
 * when the arguments carry one, or creates a new one, and triggers a voyage fetch. onTaskFinished
 * hands the response to handleResult, which notifies the host, may reopen the saved item and
 * re-enables the fields.
 */
package com.velbevik.view.fragment.transport;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.transport.TransportFormFragment.TransportFormListener;
import com.velbevik.view.travel.TravelActions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class SaveTransportTask implements WaitingButton.WaitingTask {
    final TransportFormFragment fragment;

    SaveTransportTask(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Checks run in order and stop at the first failure with a snackbar: name, arrival date, date
     * order, then connectivity.
     */
    @Override
    public final boolean canStart() {
        if (StringUtils.isEmpty(fragment.nameField.getText().toString())) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }
        long arrivalMillis = fragment.dateFragment.getArrivalMillis();
        long departureMillis = fragment.dateFragment.getDepartureMillis();
        // Millisecond values under 2 count as no date picked, the same threshold notifyValidity
        // uses.
        if (arrivalMillis < 2L) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }
        // The departure date is optional and is compared only once set, so an arrival at 10:00
        // with a departure at 09:00 the same day is rejected.
        if (departureMillis > 2L && new Date(arrivalMillis).after(new Date(departureMillis))) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
            return false;
        }
        // The final answer is the activity's connectivity check, which is given the message to
        // show when offline.
        return ((BaseMtripActivity) fragment.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public final void onTaskStarted() {
        // These five inputs stay disabled until the finally block in handleResult turns them back
        // on.
        fragment.dateFragment.setDateViewsEnabled(false);
        fragment.addressField.setEnabled(false);
        fragment.addressArr.setEnabled(false);
        fragment.confirmationField.setEnabled(false);
        fragment.nameField.setEnabled(false);
    }

    @Override
    public final Object doInBackground() {
        // Yields the server response, or null when building or sending threw.
        return buildRequest();
    }

    @Override
    public final boolean onTaskFinished(Object result) {
        ApiResponse<String> apiResponse = (ApiResponse<String>) result;
        return handleResult(apiResponse);
    }

    /**
     * Returns false on every path. When the activity is gone it returns before the try, so the
     * fields are left as they are.
     */
    private boolean handleResult(ApiResponse<String> result) {
        if (fragment.isActivityGone())
            return false;
        try {
            // A null response from buildRequest is handled here as a failure.
            if (result != null && result.isSuccessful()) {
                // With a positive ID_POI_KEY the listener is notified and the response body is
                // read. For an update, the body holds the visit reloaded by buildRequest, and a
                // positive id in it reopens that item through TravelActions. Otherwise, or with an
                // empty body, the dialog is closed. optInt yields 0 for a missing id.
                if (fragment.getArguments().getInt("ID_POI_KEY") > 0) {
                    // The activity is asked first; the parent fragment is used only when the
                    // activity is not a TransportFormListener.
                    if (fragment.getActivity() instanceof TransportFormListener) {
                        TransportFormListener listener = (TransportFormListener) fragment.getActivity();
                        String oriTransportType = fragment.transportType;
                        listener.onSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormListener) {
                        TransportFormListener listener = (TransportFormListener) fragment.getParentFragment();
                        String oriTransportType = fragment.transportType;
                        listener.onSaved();
                    }
                    String resultData = result.body;
                    if (!StringUtils.isEmpty(resultData)) {
                        org.json.JSONObject json = new org.json.JSONObject(resultData);
                        if (json.optInt("id") > 0) {
                            TravelActions.openByTransportType(fragment.getFragmentManagerSafe(), resultData, json.optString("transport_type"), json.optInt("id"));
                        } else {
                            fragment.notifyTransportChanged();
                        }
                    } else {
                        fragment.notifyTransportChanged();
                    }
                } else {
                    // Without a positive ID_POI_KEY the host is notified and
                    // notifyTransportChanged runs with no reopening.
                    if (fragment.getActivity() instanceof TransportFormListener) {
                        ((TransportFormListener) fragment.getActivity()).onSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormListener) {
                        TransportFormListener listener = (TransportFormListener) fragment.getParentFragment();
                        String oriTransportType = fragment.transportType;
                        listener.onSaved();
                    }
                    fragment.notifyTransportChanged();
                }
            } else {
                AppNavigator.sendSupportEmail((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
            }
        } catch (Exception e) {
            // Reached by errors such as a malformed response body or missing arguments; the user
            // gets the same support prompt as for a failed response.
            AppNavigator.sendSupportEmail((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
            AppUtils.logError(e, false);
        } finally {
            // Each field is null-checked because onDestroy may already have cleared the fragment's
            // references.
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setDateViewsEnabled(true);
            }
            if (fragment.confirmationField != null) {
                fragment.confirmationField.setEnabled(true);
            }
            if (fragment.addressField != null) {
                fragment.addressField.setEnabled(true);
            }
            if (fragment.addressArr != null) {
                fragment.addressArr.setEnabled(true);
            }
            if (fragment.nameField != null) {
                fragment.nameField.setEnabled(true);
            }
        }
        return false;
    }

    /**
     * Builds the payload and sends it. The name text is sent as both airline_company and
     * departure_airport. Any Throwable is logged and yields null, which handleResult treats as a
     * failure.
     */
    private ApiResponse<String> buildRequest() {
        try {
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("active_for_every_traveler", false);
            data.put("transport_type", fragment.transportType);
            String nameText = StringUtils.asString(fragment.nameField.getText());
            data.put("airline_company", nameText);
            data.put("departure_airport", nameText);
            data.put("comments", StringUtils.asString(fragment.noteET.getText()));
            if ("Car".equalsIgnoreCase(fragment.transportType)) {
                data.put("transport_craft", StringUtils.asString(fragment.carCratf.getText()));
            }
            String confText = StringUtils.asString(fragment.confirmationField.getText());
            // For Train and Bus the confirmation text is the transport number; for other types it
            // goes into the traveler's reservation_reference further down.
            if ("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)) {
                data.put("transport_number", confText);
            }
            // The switch is bound only for Car and Private car, so every other type takes the
            // separate-addresses path.
            boolean sameDepAndArr = fragment.sameAsPickedUpSwitch != null && fragment.sameAsPickedUpSwitch.isChecked();
            // With the switch on, the departure text fills both addresses and the arrival field's
            // own text and tags are ignored.
            if (sameDepAndArr) {
                String depText = StringUtils.asString(fragment.addressField.getText());
                data.put("arrival_address", depText);
                data.put("departure_address", depText);
            } else {
                data.put("arrival_address", StringUtils.nullToEmpty(fragment.addressArr.getText().toString()));
                data.put("departure_address", StringUtils.nullToEmpty(fragment.addressField.getText().toString()));
            }
            // Departure coordinates come from the name field's tag, set by the departure place
            // listener or by LoadTransportTask. Without them, neither departure_location nor
            // departure_city is sent.
            LatLng depLoc = (LatLng) fragment.nameField.getTag();
            if (depLoc != null) {
                org.json.JSONObject latLngObj = new org.json.JSONObject();
                latLngObj.put("latitude", depLoc.latitude);
                latLngObj.put("longitude", depLoc.longitude);
                data.put("departure_location", latLngObj);
                // Same as pick-up: the arrival location and airport mirror the departure ones.
                if (sameDepAndArr) {
                    data.put("arrival_location", latLngObj);
                    data.put("arrival_airport", nameText);
                }
                // getFromLocation can throw on a network or service failure. Such a failure only
                // leaves departure_city out, like the arrival lookup below.
                List<Address> addresses = null;
                try {
                    addresses = fragment.geocoder.getFromLocation(depLoc.latitude, depLoc.longitude, 1);
                } catch (Exception e) {
                    AppUtils.logError(e, true);
                }
                if (addresses != null && addresses.size() > 0) {
                    Address addressData = addresses.get(0);
                    // The city falls back from locality to admin area to postal code. With an
                    // empty locality and an admin area set, the admin area is sent; if all three
                    // are empty, the key is left out.
                    String city = addressData.getLocality(), state = addressData.getAdminArea(), postal = addressData.getPostalCode();
                    if (!StringUtils.isEmpty(city)) {
                        data.put("departure_city", city);
                        if (sameDepAndArr) {
                            data.put("arrival_city", city);
                        }
                    } else {
                        if (!StringUtils.isEmpty(state)) {
                            data.put("departure_city", state);
                            if (sameDepAndArr) {
                                data.put("arrival_city", state);
                            }
                        } else {
                            if (!StringUtils.isEmpty(postal)) {
                                data.put("departure_city", postal);
                                if (sameDepAndArr) {
                                    data.put("arrival_city", postal);
                                }
                            }
                        }
                    }
                }
            }
            // With separate addresses, arrival data comes from addressArr's tags: the place name
            // under R.string.place_name and the coordinates on the plain tag.
            if (!sameDepAndArr) {
                data.put("arrival_airport", StringUtils.asString(fragment.addressArr.getTag(R.string.place_name)));
                LatLng arrLoc = (LatLng) fragment.addressArr.getTag();
                if (arrLoc != null) {
                    org.json.JSONObject latLngObj = new org.json.JSONObject();
                    latLngObj.put("latitude", arrLoc.latitude);
                    latLngObj.put("longitude", arrLoc.longitude);
                    data.put("arrival_location", latLngObj);
                    // One try covers both the lookup and the reading of its result; any failure
                    // only leaves arrival_city out.
                    try {
                        List<Address> addresses = fragment.geocoder.getFromLocation(arrLoc.latitude, arrLoc.longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address addressData = addresses.get(0);
                            String city = addressData.getLocality(), state = addressData.getAdminArea(), postal = addressData.getPostalCode();
                            if (!StringUtils.isEmpty(city)) {
                                data.put("arrival_city", city);
                            } else {
                                if (!StringUtils.isEmpty(state)) {
                                    data.put("arrival_city", state);
                                } else {
                                    if (!StringUtils.isEmpty(postal)) {
                                        data.put("arrival_city", postal);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, true);
                    }
                }
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Each date is sent only when positive, and a failure drops just that key.
            try {
                long arrivalMillis = fragment.dateFragment.getArrivalMillis();
                if (arrivalMillis > 0)
                    data.put("departure_date", formatter.format(arrivalMillis));
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            try {
                long departureMillis = fragment.dateFragment.getDepartureMillis();
                if (departureMillis > 0)
                    data.put("arrival_date", formatter.format(departureMillis));
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            // Offsets are hours as doubles, e.g. a place offset of 90 minutes is stored as 1.5;
            // each is sent only when its tag holds a value.
            Object depOffset = fragment.addressField.getTag();
            if (depOffset != null) {
                data.put("departure_utc_offset", depOffset);
            }
            Object arrOffset = fragment.addressArr.getTag(R.string.utc_offset);
            if (arrOffset != null) {
                data.put("arrival_utc_offset", arrOffset);
            }
            // travelers_details always holds exactly one traveler. It carries seat and class for
            // Train or Bus, and reservation_reference only for other types with non-empty
            // confirmation text.
            org.json.JSONArray array = new org.json.JSONArray();
            org.json.JSONObject traveler = new org.json.JSONObject();
            if ("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)) {
                traveler.put("seat_number", StringUtils.asString(fragment.seatNumberET.getText()));
                traveler.put("class", StringUtils.asString(fragment.classNumberET.getText()));
            }
            if (StringUtils.isEmpty(confText)) {
                array.put(traveler);
            } else {
                if (!"Train".equalsIgnoreCase(fragment.transportType) && !"Bus".equalsIgnoreCase(fragment.transportType)) {
                    traveler.put("reservation_reference", confText);
                }
                array.put(traveler);
            }
            data.put("travelers_details", array);
            SharePostDao.getInstance(fragment.getContext());
            AppSettings.reset();
            ApiResponse<String> result;
            // Stored data means an edit: the update uses voyage_id and id from that record, and
            // then the voyage is fetched. On success the body is replaced with the visit loaded by
            // that id, so handleResult can reopen it.
            String transportData = fragment.getTransportData();
            if (!StringUtils.isEmpty(transportData)) {
                org.json.JSONObject item = new org.json.JSONObject(transportData);
                result = TransportApi.updateTransport(fragment.getContext(), data, item.optInt("voyage_id"), item.optInt("id"));
                VoyageSync.fetchVoyage(item.optInt("voyage_id"), (BaseMtripActivity) fragment.getActivity());
                if (result != null && result.isSuccessful()) {
                    result.body = TripQueries.loadVisitsById(SharePostDao.getInstance(fragment.getContext()), item.optInt("id"));
                }
            } else {
                // Without stored data a new transport is created and the voyage fetch is called
                // with -1.
                result = TransportApi.createTransport(fragment.getContext(), data);
                VoyageSync.fetchVoyage(-1, (BaseMtripActivity) fragment.getActivity());
            }
            return result;
        } catch (Throwable e) {
            AppUtils.logError(e, true);
        }
        return null;
    }
}
