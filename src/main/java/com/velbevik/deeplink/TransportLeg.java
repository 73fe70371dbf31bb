/*
 * Models one transport segment parsed from a link JSON object: its flight or transport number,
 * departure times and delay, terminal text, time zone, logo and check-in cutoff. The JSON
 * constructor reads the fields and derives values, the copy constructor duplicates them, and the
 * no-argument constructor only sets a default colour. CruiseLeg extends this and adjusts some
 * fields after the parent has run.
 */
package com.velbevik.deeplink;

import android.content.Context;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;

import java.text.SimpleDateFormat;

public class TransportLeg {
    public int color;
    /**
     * Stays 24 when no link is given, and in copies, since the copy constructor does not take it
     * over.
     */
    public int cutoffHours = 24;
    public String departureAirport;
    public String timeZone;
    public boolean fromLayover;
    public String companyLogo;
    public String flightNumber;
    public boolean tracked;
    public String guideName;
    public boolean cancelled;
    public String estimatedDeparture;
    public String departure;
    public boolean toLayover;
    public boolean arrivalHasTime;
    public String transportType;
    public boolean delayed;
    public String terminal;

    public TransportLeg() {
        color = 0xFD9CFFE5;
    }

    public TransportLeg(int color, org.json.JSONObject link, SimpleDateFormat timeFormat, Context context) {
        this.color = color;

        // With a null link every other field keeps its default: null strings, false flags and
        // cutoffHours 24.
        if (link != null) {
            fromLayover = link.optBoolean("from_layover");
            companyLogo = link.optString("company_logo_small");
            departureAirport = link.optString("departure_airport");

            org.json.JSONObject airport = link.optJSONObject("transport_departure_airport");

            // timeZone is never null after this branch: it is empty when the airport object or its
            // key is absent.
            if (airport != null && airport.has("time_zone_region_name")) {
                timeZone = airport.optString("time_zone_region_name");
            } else {
                timeZone = "";
            }

            String airline = link.optString("airline_code");
            String number = link.optString("flight_number");

            // Airline "AB" and number "123" give "AB 123"; if either is empty, transport_number is
            // used instead.
            if (!StringUtils.isEmpty(airline) && !StringUtils.isEmpty(number)) {
                flightNumber = airline + " " + number;
            } else {
                flightNumber = link.optString("transport_number");
            }

            tracked = link.optBoolean("is_tracked");
            cancelled = link.optBoolean("cancelled");
            estimatedDeparture = link.optString("estimated_departure");
            departure = link.optString("departure");
            guideName = link.optString("guide_name");
            toLayover = link.optBoolean("to_layover");
            transportType = link.optString("transport_type");

            // Delay is only computed when both times exist and differ ignoring case; otherwise
            // delayed stays false.
            if (!StringUtils.isEmpty(estimatedDeparture) && !StringUtils.isEmpty(departure) && !estimatedDeparture.equalsIgnoreCase(departure)) {
                try {
                    // original time is after new time so it is delayed
                    delayed = timeFormat.parse(departure).getTime() > timeFormat.parse(estimatedDeparture).getTime();
                } catch (Exception exception) {
                    // A parse failure is logged and treated as on time.
                    delayed = false;
                    AppUtils.logError(exception, false);
                }
            }

            String departureTerminal = link.optString("departure_terminal");

            // terminal stays null without a departure terminal; otherwise it is the type-specific
            // prefix followed by the terminal value.
            if (!StringUtils.isEmpty(departureTerminal)) {
                terminal = GuideUtils.getTerminalSuffix(transportType, context) + departureTerminal;
            }

            // The cutoff comes from the check-in helper reading the same link, replacing the
            // default 24.
            cutoffHours = AirlineCheckInLinks.getPreCheckInHours(link);
            arrivalHasTime = link.optBoolean("arrival_has_time");
        }
    }

    public TransportLeg(TransportLeg leg) {
        // super() is Object's; fields are copied one by one, with cutoffHours the only one left
        // out.
        super();
        color = leg.color;
        fromLayover = leg.fromLayover;
        companyLogo = leg.companyLogo;
        departureAirport = leg.departureAirport;
        timeZone = leg.timeZone;
        flightNumber = leg.flightNumber;
        tracked = leg.tracked;
        cancelled = leg.cancelled;
        estimatedDeparture = leg.estimatedDeparture;
        departure = leg.departure;
        guideName = leg.guideName;
        toLayover = leg.toLayover;
        transportType = leg.transportType;
        delayed = leg.delayed;
        terminal = leg.terminal;
        arrivalHasTime = leg.arrivalHasTime;
    }
}
