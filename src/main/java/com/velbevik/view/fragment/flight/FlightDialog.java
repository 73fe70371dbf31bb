package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Form of a new flight: airline code, flight number, departure and arrival airports (IATA codes)
 * and times ("yyyy-MM-dd HH:mm"). The flight is shown in SearchFlightResultDialog, which adds it
 * to the voyage.
 */
public class FlightDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm) {
        dismissDialog(fm, FlightDialog.class.toString());
        FlightDialog dialog = new FlightDialog();
        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, FlightDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_search_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.validateBtn).setOnClickListener(v -> search(view));
    }

    private void search(View view) {
        String airline = text(view, R.id.airlineET).toUpperCase(Locale.US);
        String number = text(view, R.id.flightNumberET);
        String departure = text(view, R.id.departureAirportET).toUpperCase(Locale.US);
        String arrival = text(view, R.id.arrivalAirportET).toUpperCase(Locale.US);
        try {
            SimpleDateFormat typed = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            String departureTime = iso.format(typed.parse(text(view, R.id.departureTimeET)));
            String arrivalTime = iso.format(typed.parse(text(view, R.id.arrivalTimeET)));
            if (StringUtils.isEmpty(airline) || StringUtils.isEmpty(number)
                    || StringUtils.isEmpty(departure) || StringUtils.isEmpty(arrival)) {
                GuideUtils.showShortToastRes(getActivity(), R.string.Please_fill_every_fields);
                return;
            }
            JSONObject flight = new JSONObject();
            flight.put("carrier", new JSONObject().put("iata", airline).put("name", airline));
            flight.put("flightNumber", number);
            flight.put("departureAirport", new JSONObject().put("iata", departure).put("city", departure));
            flight.put("arrivalAirport", new JSONObject().put("iata", arrival).put("city", arrival));
            flight.put("departureTime", departureTime);
            flight.put("arrivalTime", arrivalTime);
            SearchFlightResultDialog.showFlightResult(getFragmentManager(), flight.toString(), false);
            dismiss();
        } catch (Exception e) {
            AppUtils.logError(e, false);
            GuideUtils.showShortToastRes(getActivity(), R.string.Please_fill_every_fields);
        }
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Told when a flight or an accommodation of the voyage was added or changed.
     */
    public interface FlightListener {

        void onFlightCreated();

        void onFlightUpdated();

        void onAccommodationCreated();

        void onAccommodationUpdated(int id);
    }
}
