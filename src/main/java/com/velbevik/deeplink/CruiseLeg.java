package com.velbevik.deeplink;

import android.content.Context;

import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;

public final class CruiseLeg extends TransportLeg {
    public String shoreTripId = "";
    public String shipName = "";
    public String imageUrl;
    public String imageFileName;

    /**
     * link must not be null here, because it is read directly after the base constructor.
     */
    public CruiseLeg(int color, org.a.c_2 link, SimpleDateFormat timeFormat, Context context) {
        super(color, link, timeFormat, context);

        org.a.c_2 ship = link.optJSONObject("ship");

        if (ship != null) {
            shipName = ship.optString("name");
        }

        imageUrl = link.optString("cruise_image_url");
        imageFileName = StringUtils.getFileNameFromUrl(imageUrl);

        org.a.c_2 supplier = link.optJSONObject("supplier");

        if (supplier != null) {
            int id = supplier.optInt("external_id");

            if (id > 0) {
                // Replaces the base logo only when the supplier has a positive external id.
                companyLogo = "https://cdn.travel.example/assets/images/manage/cruises-tours/" + id + ".jpg";
            }
        }

        org.a.a_2 shoreTrips = link.optJSONArray("shore_trips_ids");

        // Only the first shore trip id is kept; hasShoreTrips depends on it being non-empty.
        if (shoreTrips != null && shoreTrips.a.size() > 0) {
            shoreTripId = StringUtils.nullToEmpty(shoreTrips.a(0, ""));
        }
    }

    public final boolean hasShoreTrips() {
        return !StringUtils.isEmpty(shoreTripId);
    }
}
