/*
 * Opens an Uber pickup toward the departure airport. It passes the cruise location, a destination
 * address built from the airport JSON, the joined string from ServicesTask and the airport name.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import com.velbevik.ride.UberLinks;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

final class UberRideClickListener implements View.OnClickListener {
    private final ServicesTask owner;

    private final String name;

    private final JSONObject airport;

    private final Context context;

    public UberRideClickListener(final ServicesTask owner,
                                 final String name,
                                 final JSONObject airport,
                                 final Context context) {
        super();

        this.owner = owner;
        this.name = name;
        this.airport = airport;
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        // A blank name makes the tap do nothing. Example: blank street1, name "Dock 4" and city
        // "Harbor City" give "Dock 4, Harbor City"; a blank city adds nothing.
        if (!StringUtils.isBlank(name)) {
            String end = airport.optString("street1");
            if (StringUtils.isBlank(end)) {
                end = StringUtils.normalize(airport.optString("name"));
            }

            final String city = airport.optString("city");
            if (!StringUtils.isBlank(city)) {
                end += ", " + city;
            }

            UberLinks.openUberPickup(owner.owner.location, end, name, airport.optString("name"), context);
        }
    }
}
