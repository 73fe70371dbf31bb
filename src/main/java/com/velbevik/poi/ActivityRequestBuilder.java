package com.velbevik.poi;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The body of a create/update activity request: an "activities" object with the keys the edit form
 * reads back (AddTravelItemFragment): activity_type, name, start_date, end_date, address,
 * latitude/longitude, venue, utc_offset, website, comment, email, phone.
 */
public final class ActivityRequestBuilder {

    private ActivityRequestBuilder() {
    }

    /**
     * Without a picked location, the address is looked up with the geocoder (when there is one);
     * an address it cannot place is sent without coordinates.
     */
    public static JSONObject build(String activityType, String name, LatLng location, Double utcOffset,
                                   long start, long end, String address, String website, String comment,
                                   String email, String phone, String venue, Geocoder geocoder)
            throws JSONException, IOException {
        JSONObject activity = new JSONObject();
        activity.put("activity_type", activityType);
        activity.put("name", name);
        activity.put("start_date", DateFormats.getServerDateFormat().format(new Date(start)));
        activity.put("end_date", DateFormats.getServerDateFormat().format(new Date(end)));
        activity.put("address", address);
        if (location == null && geocoder != null && !StringUtils.isBlank(address)) {
            List<Address> found = geocoder.getFromLocationName(address, 1);
            if (found != null && !found.isEmpty()) {
                location = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
            }
        }
        if (location != null) {
            activity.put("latitude", location.latitude);
            activity.put("longitude", location.longitude);
        }
        activity.put("venue", venue);
        if (utcOffset != null) {
            activity.put("utc_offset", utcOffset.doubleValue());
        }
        activity.put("website", website);
        activity.put("comment", comment);
        activity.put("email", email);
        activity.put("phone", phone);
        JSONObject data = new JSONObject();
        data.put("activities", activity);
        return data;
    }
}
