/*
 * Lists three ways to share a single transport booking, passed in as a JSON string, and formats
 * that booking into readable text. showTransportDialog stores the JSON under "mess". buildDialog
 * wires the list to TransportShareClickListener and button styling to TransportShareShowListener.
 * buildTransportText produces the body that the click listener sends by email, message or calendar
 * event, in HTML or plain form.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TransportShareDialog extends MessageDialog {

    public static void showTransportDialog(FragmentManager manager, String mess) {
        dismissDialog(manager, TransportShareDialog.class.toString());
        TransportShareDialog dialog = new TransportShareDialog();
        Bundle bundle = new Bundle();
        // UserPageShareDialog stores the same fixed code under this key.
        bundle.putInt("facebook-session", -111);
        bundle.putString("mess", mess);
        dialog.setArguments(bundle);
        dialog.show(manager, TransportShareDialog.class.toString());
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The order of these labels defines the item indexes 0, 1 and 2 handled in
        // TransportShareClickListener.onClick.
        builder.setItems(new CharSequence[]{getString(R.string.Email), getString(R.string.Message),
                getString(R.string.Add_to_calendar)}, new TransportShareClickListener(this));
        AlertDialog dialog = builder.create();
        // Styling is deferred to the show listener, which calls styleButtons once the dialog
        // appears.
        dialog.setOnShowListener(new TransportShareShowListener(this, dialog));
        return dialog;
    }

    /**
     * Builds a departure section and then an arrival section, each with city, optional airport,
     * terminal, gate and date-time, followed by a footer. Missing fields read as empty strings
     * through optString and are skipped. With plainText true, values are not wrapped in strong
     * tags and every br becomes a newline, so "<br><br>" turns into a blank line.
     */
    String buildTransportText(JSONObject jTransport, boolean plainText) {
        String transportType = jTransport.optString("transport_type");
        // Airline and number are joined by a space even when either one is empty.
        String airlineAndTransportNumber = jTransport.optString("airline_company") + " " + jTransport.optString("transport_number");
        // For cruises the label is bold and followed by a line break, so the city sits on its own
        // line; other types use the plain From label inline.
        String fromTxt = "cruise_type".equalsIgnoreCase(transportType) ? (wrapInStrong(getString(R.string.Embarkation), plainText)+"<br>") : getString(R.string.From);
        String mailText = airlineAndTransportNumber + "<br>" + fromTxt+ " " +wrapInStrong(jTransport.optString("departure_city").toUpperCase(), plainText);
        String depAirport = jTransport.optString("departure_airport");
        if (!StringUtils.isEmpty(depAirport)) {
            mailText += "<br>" + depAirport;
        }
        String depTerminal = jTransport.optString("departure_terminal");
        // The terminal prefix depends only on the transport type, so it is computed once and
        // reused for the arrival terminal.
        String ter = GuideUtils.getTerminalSuffix(transportType, getContext());
        if (!StringUtils.isEmpty(depTerminal)) {
            mailText += " - " + ter + depTerminal;
        }
        String depGateId = jTransport.optString("estimated_departure_gate");
        if (!StringUtils.isEmpty(depGateId)) {
            mailText += " - " + getString(R.string.Gate) +" "+ depGateId;
        }

        String departure = jTransport.optString("departure");
        String arrival = jTransport.optString("arrival");
        SimpleDateFormat sdf = DateFormats.getServerDateFormat();
        // Dates print in the device locale's long date style and times in its short style, joined
        // by the "at" string.
        DateFormat df1 = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT);

        try {
            if (!StringUtils.isEmpty(departure)) {
                long timeInMills = sdf.parse(departure).getTime();
                // A time of 1 ms or less adds no line; parse errors are logged and the rest of the
                // text is still built.
                if (timeInMills > 1) {
                    mailText += "<br>"+wrapInStrong(df1.format(timeInMills), plainText)+" " +getString(R.string.at)+" "+wrapInStrong(df2.format(timeInMills), plainText);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }

        String direction = "cruise_type".equalsIgnoreCase(transportType) ? (wrapInStrong(getString(R.string.Disembarkation), plainText)+"<br>") : getString(R.string.To);
        mailText += "<br><br>" + direction + " "+wrapInStrong(jTransport.optString("arrival_city").toUpperCase(), plainText);
        String arrAirport = jTransport.optString("arrival_airport");
        if (!StringUtils.isEmpty(arrAirport)) {
            mailText += "<br>" + arrAirport;
        }

        String arrTerminal = jTransport.optString("arrival_terminal");
        if (!StringUtils.isEmpty(arrTerminal)) {
            mailText += " - " + ter + arrTerminal;
        }

        String arrGateId = jTransport.optString("estimated_arrival_gate");
        if (!StringUtils.isEmpty(arrGateId)) {
            mailText += " - "+getString(R.string.Gate)+" " + arrGateId;
        }

        try {
            // As in the click listener, arrival is parsed without an emptiness check, so an empty
            // value is logged by the catch and no arrival time line is added.
            long timeInMills = sdf.parse(arrival).getTime();
            if (timeInMills > 1) {
                mailText += "<br>"+wrapInStrong(df1.format(timeInMills), plainText)+" " +getString(R.string.at)+" "+wrapInStrong(df2.format(timeInMills), plainText);

            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }

        // Appends a footer naming the sending service and then its web address, each only if
        // non-empty.
        String via = "Voyagely";
        if (!StringUtils.isEmpty(via)) {
            mailText += "<br><br>"+getString(R.string.Sent_via)+" " + via;
        }

        String link = "http://www.voyagely.example/";
        if (!StringUtils.isEmpty(link)) {
            mailText += "<br>" + link;
        }

        // wrapInStrong added no tags in this mode, so replacing br leaves no markup inserted by
        // this method.
        if (plainText) {
            mailText = mailText.replaceAll("<br>", "\n");
        }
        return mailText;
    }

    /**
     * Returns the value unchanged when wraoOff is true; otherwise it wraps the value in strong
     * tags.
     */
    private static String wrapInStrong(String value, boolean wraoOff) {
        if (wraoOff) {
            return value;
        }
        return "<strong>" + value + "</strong>";

    }
}
