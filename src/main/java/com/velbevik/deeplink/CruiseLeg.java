/*
 * Builds a cruise leg from the same JSON link as its transport parent, then adds the ship name and
 * code, a cruise image with its cache key, a supplier-based logo and the first shore-trip id.
 */
package com.velbevik.deeplink;

import android.content.Context;

import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;

public final class CruiseLeg extends TransportLeg {
    public String shoreTripId = "";
    public String shipName = "";
    public String shipCode = "";
    public String imageUrl;
    public String imageFileName;

    public CruiseLeg(int color, org.json.JSONObject link, SimpleDateFormat timeFormat, Context context) {
        super(color, link, timeFormat, context);

        org.json.JSONObject ship = link.optJSONObject("ship");

        if (ship != null) {
            shipName = ship.optString("name");
            shipCode = ship.optString("code");
        }

        imageUrl = link.optString("cruise_image_url");
        // The key is derived from imageUrl, which optString leaves as an empty string when the
        // link has no cruise image.
        imageFileName = StringUtils.cacheKey(imageUrl);

        org.json.JSONObject supplier = link.optJSONObject("supplier");

        if (supplier != null) {
            int id = supplier.optInt("external_id");

            // optInt yields 0 for a missing id, so the logo read by the parent is only replaced
            // for a positive supplier id.
            if (id > 0) {
                companyLogo = "https://cdn.travel.example/assets/images/manage/cruises-tours/" + id + ".jpg";
            }
        }

        org.json.JSONArray shoreTrips = link.optJSONArray("shore_trips_ids");

        if (shoreTrips != null && shoreTrips.length() > 0) {
            // Only the first id is kept, and hasShoreTrips is true once it is non-empty.
            shoreTripId = StringUtils.nullToEmpty(shoreTrips.optString(0, ""));
        }
    }

    public final boolean hasShoreTrips() {
        return !StringUtils.isEmpty(shoreTripId);
    }
}
