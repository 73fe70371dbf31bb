/*
 * Builds a flight leg from server JSON on top of the fields the TransportLeg constructor reads,
 * adding cities, a departure time-of-day flag, tracking state and a list of alert invitees. The
 * departure string is parsed twice: once with the caller's format into departureTime, and once in
 * the departure airport's time zone to decide whether the flight is hidden. Invitees are mapped
 * from JSON with Jackson, copied deeply by copyAll and written back out by toJsonArray. equals
 * compares color and invitees, which is what ListDiffCallback relies on to detect content changes.
 */
package com.velbevik.view.fragment.travel.itinerary;

import android.content.Context;

import com.velbevik.database.JsonMapper;
import com.velbevik.deeplink.TransportLeg;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

public final class FlightDetails extends TransportLeg {

    public boolean departureHasTime = false;
    public String arrivalCity;
    public String departureCity;
    public LinkedList<Invitee> invitees = new LinkedList<>();
    /**
     * Epoch millis parsed with the caller's format; stays 0 when the departure is missing or
     * either parse fails.
     */
    public long departureTime;
    private long localDepartureTime;
    /** The flight has left: its departure, read in the departure airport's time zone, is past. */
    public boolean hidden;


    public FlightDetails() {
    }

    public FlightDetails(int position, JSONObject jFlightDetails, SimpleDateFormat disposeDateFormat, Context context) {
        super(position, jFlightDetails, disposeDateFormat, context);

        departureHasTime = jFlightDetails.optBoolean("departure_has_time");
        arrivalCity = jFlightDetails.optString("arrival_city");
        departureCity = jFlightDetails.optString("departure_city");
        // The estimated departure wins, and the scheduled one is used only when the estimate is
        // absent or empty.
        String departure = jFlightDetails.optString("estimated_departure");
        if (StringUtils.isEmpty(departure))
            departure = jFlightDetails.optString("departure");

        String timeZoneId = null;
        JSONObject airport = jFlightDetails.optJSONObject("transport_departure_airport");
        if (airport != null)
            timeZoneId = airport.optString("time_zone_region_name");

        // Local departure time uses the departure airport's time zone, GMT when unknown
        SimpleDateFormat dateFormat = DateFormats.createFormat();
        if (!StringUtils.isEmpty(timeZoneId))
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        else
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (!StringUtils.isEmpty(departure))
            try {
                // The local parse runs first, so if it throws, departureTime is left at 0 as well.
                localDepartureTime = dateFormat.parse(departure).getTime();
                departureTime = disposeDateFormat.parse(departure).getTime();
            } catch (ParseException e) {
                AppUtils.logError(e, false);
            }
        // A zero local time means nothing was parsed, so such a flight is never hidden.
        hidden = localDepartureTime > 0 && localDepartureTime < System.currentTimeMillis();

        loadInvitees(jFlightDetails.optJSONArray("flight_alert_invitees"));

        this.tracked = jFlightDetails.optBoolean("is_tracked");
    }


    private void loadInvitees(JSONArray jInvitees) {
        invitees.clear();
        // A null array leaves the list empty; each element is read as a JSON string, and one that
        // fails to map is logged and skipped while the rest still load.
        for (int i = 0; jInvitees != null && i < jInvitees.length(); i++)
            try {
                invitees.add(JsonMapper.getMapper().readValue(jInvitees.optString(i, ""), Invitee.class));
            } catch (IOException e) {
                AppUtils.logError(e, false);
            }
    }

    /**
     * A null input gives an empty list; each flight is copied through the private constructor,
     * which also copies its invitees.
     */
    public static ArrayList<FlightDetails> copyAll(ArrayList<FlightDetails> list) {
        if (list == null)
            return new ArrayList<>();
        ArrayList<FlightDetails> copy = new ArrayList<>(list.size());
        for (FlightDetails item : list)
            copy.add(new FlightDetails(item));
        return copy;
    }

    private FlightDetails(FlightDetails flightDetails) {
        super(flightDetails);
        departureHasTime = flightDetails.departureHasTime;
        arrivalCity = flightDetails.arrivalCity;
        departureCity = flightDetails.departureCity;
        invitees = Invitee.copyAll(flightDetails.invitees);
        departureTime = flightDetails.departureTime;
        localDepartureTime = flightDetails.localDepartureTime;
        hidden = flightDetails.hidden;
    }

    /**
     * Each invitee contributes only its email and names; a null list yields an empty array.
     */
    public final JSONArray toJsonArray() {
        JSONArray jInvitees = new JSONArray();
        if (invitees == null)
            return jInvitees;
        for (Invitee invitee : invitees)
            jInvitees.put(invitee.toJson());
        return jInvitees;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null)
            return false;

        FlightDetails flightDetails = (FlightDetails) obj;
        if (color != flightDetails.color)
            return false;

        // Two empty invitee lists count as equal
        if ((invitees == null || invitees.size() == 0)
                && (flightDetails.invitees == null || flightDetails.invitees.size() == 0))
            return true;

        // Lists of equal size are compared in order with Invitee.equals, so the same invitees in a
        // different order do not match.
        if (invitees != null && flightDetails.invitees != null && invitees.size() == flightDetails.invitees.size())
            return invitees.equals(flightDetails.invitees);
        return false;
    }

    public final void addInvitee(Invitee invitee) {
        if (invitee == null)
            return;

        // Null invitees and ones equal under Invitee.equals (same id, and same names, email and
        // status ignoring case) are not added.
        if (!invitees.contains(invitee))
            invitees.add(invitee);
    }
}
