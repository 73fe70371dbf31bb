/*
 * Loads a stored transport record into the form when it opens. doInBackground parses the JSON
 * string from the fragment's arguments through fetchJson. onPostExecute then copies its fields
 * into the fragment's views. It keeps coordinates, UTC offsets and the arrival place name as view
 * tags, which SaveTransportTask and notifyValidity later read. Which fields are filled depends on
 * the fragment's transport type. On every path that reaches the views, listenToAddressChanges runs
 * last, after all values are set.
 */
package com.velbevik.view.fragment.transport;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

final class LoadTransportTask extends AsyncTask {
    final TransportFormFragment fragment;

    LoadTransportTask(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected final Object doInBackground(Object[] params) {
        return fetchJson();
    }

    @Override protected final void onPostExecute(Object object) {
        // fetchJson only ever returns a JSONObject or null, so this cast cannot fail.
        org.json.JSONObject result =  (org.json.JSONObject) object;
        super.onPostExecute(result);
        // Once the host activity is gone, no view is touched and no address listener is attached.
        if (!fragment.isActivityGone()) {
            if (result == null) {
                // Without a record (a new transport, or data that failed to parse), the form stays
                // blank but still starts tracking address edits.
                fragment.listenToAddressChanges();
                return;
            }
            fragment.nameField.setValue(StringUtils.nullToEmpty(result.optString("departure_airport")));
            // Departure coordinates live on the name field's tag. notifyValidity requires them
            // there, and SaveTransportTask sends them as departure_location.
            if (result.has("departure_lat") && result.has("departure_lng")) {
                fragment.nameField.setTag(new LatLng(result.optDouble("departure_lat"), result.optDouble("departure_lng")));
            }
            // Train and Bus show a transport number in the confirmation field; every other type
            // shows the reservation reference nested in user_infos.
            if ("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)) {
                fragment.confirmationField.setValue(StringUtils.nullToEmpty(result.optString("transport_number")));
                if (result.has("user_infos")) {
                    org.json.JSONObject userInfo = result.optJSONObject("user_infos");
                    if (userInfo != null) {
                        fragment.seatNumberET.setValue(StringUtils.nullToEmpty(userInfo.optString("seat_number")));
                        fragment.classNumberET.setValue(StringUtils.nullToEmpty(userInfo.optString("transport_class")));
                    }
                }
            } else {
                // If user_infos is missing, these fields are left as they were; if it is present
                // but not an object, optJSONObject gives null and they are cleared.
                if (result.has("user_infos")) {
                    org.json.JSONObject userInfo = result.optJSONObject("user_infos");
                    if (userInfo != null && userInfo.has("reservation_reference")) {
                        fragment.confirmationField.setValue(StringUtils.nullToEmpty(userInfo.optString("reservation_reference")));
                    } else {
                        fragment.confirmationField.setValue("");
                    }
                    if (userInfo != null) {
                        fragment.seatNumberET.setValue(StringUtils.nullToEmpty(userInfo.optString("seat_number")));
                        fragment.classNumberET.setValue(StringUtils.nullToEmpty(userInfo.optString("transport_class")));
                    } else {
                        fragment.seatNumberET.setValue("");
                        fragment.classNumberET.setValue("");
                    }
                }
            }
            fragment.addressArr.setValue(StringUtils.nullToEmpty(result.optString("arrival_address")));
            fragment.addressField.setValue(StringUtils.nullToEmpty(result.optString("departure_address")));
            // Offsets are stored only when present and non-null. The departure offset uses the
            // plain tag, but the arrival one is keyed because addressArr's plain tag holds the
            // arrival coordinates.
            if (result.has("departure_utc_offset") && !result.isNull("departure_utc_offset")) {
                fragment.addressField.setTag(result.optDouble("departure_utc_offset", 0));
            }
            if (result.has("arrival_utc_offset") && !result.isNull("arrival_utc_offset")) {
                fragment.addressArr.setTag(R.string.utc_offset, result.optDouble("arrival_utc_offset", 0));
            }
            fragment.addressArr.setTag(R.string.place_name, StringUtils.nullToEmpty(result.optString("arrival_airport")));
            if (result.has("arrival_lat") && result.has("arrival_lng"))
                fragment.addressArr.setTag(new LatLng(result.optDouble("arrival_lat"), result.optDouble("arrival_lng")));

            // The switch is bound only for these two types. It is checked when both arrival keys
            // exist and match the departure ones ignoring case, e.g. "Main St" against "main st"
            // with the same airport name.
            if ("Car".equalsIgnoreCase(fragment.transportType) || "Private car".equalsIgnoreCase(fragment.transportType)) {
                fragment.sameAsPickedUpSwitch.setChecked(
                        result.has("arrival_address") && result.has("arrival_airport") &&
                                result.optString("arrival_address").equalsIgnoreCase(result.optString("departure_address")) && result.optString("arrival_airport").equalsIgnoreCase(result.optString("departure_airport")));
            }
            fragment.noteET.setValue(StringUtils.nullToEmpty(result.optString("comments")));
            fragment.carCratf.setValue(StringUtils.nullToEmpty(result.optString("transport_craft")));
            fragment.notifyValidity();
            fragment.listenToAddressChanges();
        }
    }

    /**
     * Returns null when there are no arguments, no stored data, or data that is not valid JSON; a
     * parse error is logged.
     */
    private org.json.JSONObject fetchJson() {
        if (fragment.getArguments() == null) {
            return null;
        }
        String transportData = fragment.getTransportData();
        org.json.JSONObject json = null;
        if (!StringUtils.isEmpty(transportData)) {
            try {
                json = new org.json.JSONObject(transportData);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        return json;
    }
}
