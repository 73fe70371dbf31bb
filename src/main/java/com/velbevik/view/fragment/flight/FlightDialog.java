/*
 * Full-screen dialog that searches a scheduled flight by airline code, flight number and departure
 * day. show closes any instance under the class-name tag before it shows a new one under that tag.
 * onViewCreated wires back to dismiss and gives the waiting button a task in three phases.
 * canStart checks the inputs on the main thread and stores them in the task's own fields.
 * doInBackground sends those stored values to TransportApi.searchFlight. onTaskFinished then
 * either passes the response body to SearchFlightResultDialog and closes, or shows a toast, so
 * canStart must run before the request.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velbevik.api.TransportApi;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Search of a new flight: the traveller types the airline code, the flight number and the
 * departure date ("yyyy-MM-dd"); the server answers the scheduled flight with both airports, which
 * SearchFlightResultDialog shows and adds to the voyage.
 */
public class FlightDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm) {
        // Uses the same tag that the new dialog is shown under, so the dialog it closes is an
        // earlier instance of this search.
        dismissDialog(fm, FlightDialog.class.toString());
        FlightDialog dialog = new FlightDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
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
        ((WaitingButton) view.findViewById(R.id.waitingValidationBtn)).setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>() {
            private String airline, number, date;

            @Override
            public boolean canStart() {
                // Uppercases with Locale.US so the device locale cannot change letters; a Turkish
                // locale, for example, would turn "i" into a dotted capital.
                airline = text(view, R.id.airlineET).toUpperCase(Locale.US);
                number = text(view, R.id.flightNumberET);
                date = text(view, R.id.departureDateET);
                // A strict parse: with leniency off, month 13 or day 31 of a 30-day month gives
                // null instead of rolling over, and parse with a ParsePosition returns null rather
                // than throwing.
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                day.setLenient(false);
                // An empty field or an unparseable date stops here, before the connection check,
                // so the missing-fields toast shows instead of the offline error.
                if (StringUtils.isEmpty(airline) || StringUtils.isEmpty(number) || day.parse(date, new ParsePosition(0)) == null) {
                    GuideUtils.showShortToastRes(getActivity(), R.string.Please_fill_every_fields);
                    return false;
                }
                // This boolean alone decides whether doInBackground runs once the inputs have
                // passed.
                return ((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
            }

            @Override
            public ApiResponse<String> doInBackground() {
                // Runs off the main thread on the values canStart stored, so the request uses
                // exactly what was checked.
                return TransportApi.searchFlight(getContext(), airline, number, date);
            }

            @Override
            public boolean onTaskFinished(ApiResponse<String> resp) {
                // The response can arrive after the activity is gone; returning false then skips
                // every UI call below.
                if (isActivityUnavailable()) {
                    return false;
                }
                if (resp != null && resp.isSuccessful()) {
                    // Only on success does the raw body go to the result dialog and this dialog
                    // close; this is the only branch that returns true.
                    SearchFlightResultDialog.showFlightResult(getFragmentManager(), resp.body, false);
                    dismiss();
                    return true;
                } else if (resp != null && resp.statusCode == 404) {
                    GuideUtils.showShortToastRes(getActivity(), R.string.Cannot_find_flight);
                } else {
                    GuideUtils.showShortToast(getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
                }
                return false;
            }
        });
    }

    /**
     * Returns the trimmed text of one of the dialog's EditTexts; all three inputs pass through it,
     * so surrounding spaces never reach the check or the request.
     */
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
