/*
 * Handles a tap on one of the three items in TransportShareDialog's list: index 0 shares the trip
 * by email as HTML, 1 shares plain text through any sending app, and 2 opens a calendar event
 * editor prefilled with the trip. Each tap reparses the JSON string stored under "mess" in the
 * dialog's arguments. The body text comes from TransportShareDialog.buildTransportText, in HTML
 * for email and plain for the other two. Any failure is logged and leaves the dialog open.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.velbevik.guides.R;
import com.velbevik.share.ShareUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

final class TransportShareClickListener implements android.content.DialogInterface.OnClickListener {

    /**
     * The owning dialog supplies the arguments, string resources, the activity for the chooser and
     * the text builder.
     */
    private final TransportShareDialog transportDialog;

    public TransportShareClickListener(TransportShareDialog transportDialog) {
        this.transportDialog = transportDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        try {
            // Malformed JSON or a missing "mess" jumps to the outer catch, which logs the error
            // and skips dismissal.
            JSONObject jTransport = new JSONObject(transportDialog.getArguments().getString("mess"));
            String transportType = jTransport.optString("transport_type");
            // Item indexes match the label order built in TransportShareDialog.buildDialog: Email,
            // Message, Add to calendar.
            switch (item) {
                case 0: {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/html");
                    // This greeting serves the flight and generic cases; the cruise branch
                    // replaces it entirely with an opening that uses the "name" field instead of
                    // the arrival city.
                    String mailText = transportDialog.getString(R.string.Hello) + ",<br><br>" + transportDialog.getString(R.string.Please_find_below_my_flight_details_to) + " " + StringUtils.normalize(jTransport.optString("arrival_city"));

                    // Type matching ignores case, so "plane" also takes the flight branch; any
                    // type other than plane or cruise_type falls to the generic transportation
                    // wording.
                    if ("Plane".equalsIgnoreCase(transportType)) {
                        mailText += "<br><br>" + transportDialog.buildTransportText(jTransport, false);
                        // fromHtml turns the br and strong tags into styled text, so the receiving
                        // app gets formatting rather than raw tags.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(mailText));
                        // Example subject: arrival_city "Oslo" and transport_number "SK123" give
                        // the Flight_to text followed by " Oslo: SK123".
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, transportDialog.getString(R.string.Flight_to) + " " + jTransport.optString("arrival_city") + ": " + jTransport.optString("transport_number"));
                    } else if ("cruise_type".equalsIgnoreCase(transportType)) {
                        mailText=transportDialog.getString(R.string.Hello) + ",<br><br>" + transportDialog.getString(R.string.Please_find_below_my_cruise_details__) + " <br> " + StringUtils.normalize(jTransport.optString("name"))+"<br><br>"+transportDialog.buildTransportText(jTransport, false);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(mailText));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, jTransport.optString("name") +" "+jTransport.optString("arrival_city") + ": " + jTransport.optString("transport_number"));
                    } else {
                        mailText += "<br><br>" + transportDialog.buildTransportText(jTransport, false);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(mailText));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, transportDialog.getString(R.string.Transportation_to) + " " + jTransport.optString("arrival_city") + ": " + jTransport.optString("transport_number"));
                    }
                    ShareUtils.startChooser(transportDialog.getActivity(), emailIntent);
                    // the email choice leaves the dialog undismissed
                    return;
                }
                case 1: {
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                    smsIntent.setType("text/plain");
                    // plainText true gives newline-separated text with no strong tags, suited to
                    // message apps.
                    smsIntent.putExtra(Intent.EXTRA_TEXT, transportDialog.buildTransportText(jTransport, true));
                    ShareUtils.startChooser(transportDialog.getActivity(), smsIntent);
                    break;
                }
                case 2: {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    String departure = jTransport.optString("departure");
                    String arrival = jTransport.optString("arrival");
                    SimpleDateFormat sdf = DateFormats.getServerDateFormat();
                    // The begin time is set only for a non-empty departure; a parse error is
                    // logged, and the event then opens without a begin time or time zone.
                    if (!StringUtils.isEmpty(departure)) {
                        try {
                            long timeInMills = sdf.parse(departure).getTime();
                            // A time of 1 ms or less, such as a date parsed as the epoch, is not
                            // passed to the calendar.
                            if (timeInMills > 1) {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeInMills);
                            }
                            JSONObject dAirport = jTransport.optJSONObject("transport_departure_airport");
                            if (dAirport != null) {
                                // The departure airport's region name is passed as the event's
                                // time zone.
                                String timezone = dAirport.optString("time_zone_region_name");
                                if (!StringUtils.isEmpty(timezone)) {
                                 intent.putExtra(Events.EVENT_TIMEZONE, timezone);
                                }
                            }
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                        }
                    }

                    try {
                        // Unlike departure, arrival is parsed without an emptiness check, so an
                        // empty value goes straight to the catch and the event opens with no end
                        // time.
                        long timeInMills = sdf.parse(arrival).getTime();
                        if (timeInMills > 1) {
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timeInMills);
                        }
                        JSONObject dAirport = jTransport.optJSONObject("transport_arrival_airport");
                        if (dAirport != null) {
                            String timezone = dAirport.optString("time_zone_region_name");
                            if (!StringUtils.isEmpty(timezone)) {
                                intent.putExtra(Events.EVENT_END_TIMEZONE, timezone);
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.logError(ex, false);
                    }


                    // The title follows the same three-way type split as the email subject, except
                    // that cruises use only the "name" field.
                    if ("Plane".equalsIgnoreCase(transportType)) {
                        intent.putExtra(Events.TITLE, transportDialog.getString(R.string.Flight_to) + " " + jTransport.optString("arrival_city") + ": " + jTransport.optString("transport_number"));
                    } else if ("cruise_type".equalsIgnoreCase(transportType)){
                        intent.putExtra(Events.TITLE, jTransport.optString("name"));
                    } else {
                        intent.putExtra(Events.TITLE, transportDialog.getString(R.string.Transportation_to) + " " + jTransport.optString("arrival_city") + ": " + jTransport.optString("transport_number"));
                    }
                    // The description reuses the plain-text body, the location is the departure
                    // airport field, and availability is marked busy before the intent goes to
                    // whichever app handles editing calendar events.
                    intent.setData(Events.CONTENT_URI).putExtra(Events.DESCRIPTION, transportDialog.buildTransportText(jTransport, true)).putExtra(Events.EVENT_LOCATION, jTransport.optString("departure_airport")).putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
                    transportDialog.startActivity(intent);
                    break;
                }
            }
            // Reached after the message and calendar branches.
            transportDialog.dismiss();
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }
}
