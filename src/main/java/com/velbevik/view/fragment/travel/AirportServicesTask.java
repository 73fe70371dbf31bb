/*
 * Loads the ancillary services offered for the departure city and flight off the main thread, as a
 * map keyed by service type. It then reveals and wires the matching rows of the flight dialog:
 * airport transfer, baggage protection, parking rental, lounge and two ride services.
 * FlightInfoDialog.bindFlightInfo hides every row view before passing it in, so a missing key just
 * leaves that row hidden. Click listeners are built from this task plus the row's data. The static
 * open* methods take the task first and forward to FlightInfoDialog, which builds the final URL in
 * a further background task.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.ride.UberLinks;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

import org.json.JSONObject;

import java.util.HashMap;

final class AirportServicesTask extends AsyncTask {
    final FlightInfoDialog dialog;
    /**
     * The title-cased departure city from the flight JSON, used as the lookup key of the ancillary
     * query.
     */
    final String mfDepartureCity;
    final JSONObject fi;
    final String fidEstimated;
    final String fidDeparture;
    final JSONObject tda;
    final View airportLink;
    final View rootView;
    /**
     * Receives the dialog's combined transport number (airline code, a space, flight number), not
     * the bare flight number.
     */
    final String flight_number;
    final String reservationNumber;
    final View purchaseBaggageProtection;
    final View parkingRental;
    /**
     * Receives the dialog's departure lounge row.
     */
    final View chit;
    /**
     * Computed by the dialog from the departure airport coordinates; both ride-service rows
     * require it.
     */
    final boolean hasValidAirportLocation;
    final View uberRB;
    final Context context;
    final View mapRouteView;
    final View lyftLink;

    AirportServicesTask(FlightInfoDialog dialog, String mfDepartureCity, JSONObject fi, String fidEstimated, String fidDeparture, JSONObject tda, View airportLink, View rootView,
                        String flight_number, String reservationNumber, View purchaseBaggageProtection, View parkingRental, View chit,
                        boolean hasValidAirportLocation, View uberRB, Context context, View mapRouteView, View lyftLink) {
        super();
        this.dialog = dialog;
        this.mfDepartureCity = mfDepartureCity;
        this.fi = fi;
        this.fidEstimated = fidEstimated;
        this.fidDeparture = fidDeparture;
        this.tda = tda;
        this.airportLink = airportLink;
        this.rootView = rootView;
        this.flight_number = flight_number;
        this.reservationNumber = reservationNumber;
        this.purchaseBaggageProtection = purchaseBaggageProtection;
        this.parkingRental = parkingRental;
        this.chit = chit;
        this.hasValidAirportLocation = hasValidAirportLocation;
        this.uberRB = uberRB;
        this.context = context;
        this.mapRouteView = mapRouteView;
        this.lyftLink = lyftLink;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return loadAccommodationServices();
    }
    @Override
    protected void onPostExecute(Object result) {

        HashMap<String, AccommodationInfo> map = (HashMap <String, AccommodationInfo>) result;

        super.onPostExecute(map);

        // Only a non-empty map drives the rows; a null map (query failure) or an empty one leaves
        // every row hidden.
        if (!dialog.isViewDestroyed() && map != null && !map.isEmpty()) {

            // A yyyy-MM-dd date taken from the scheduled departure; it is null when the flight has
            // none, even if an estimate exists.
            final String departureDate = FlightInfoDialog.formatIsoDate(fidEstimated,
                    fidDeparture);

            final String departureAirportIata = tda != null ? tda.optString("iata") : null;
            // The title-cased ICAO code of transport_airline, or an empty string when that object
            // is absent.
            String airlineCode = FlightInfoDialog.getAirlineIcao(fi);

            if (map.containsKey("airport_transfer")) {

                airportLink.setVisibility(View.VISIBLE);
                final AccommodationInfo airportTransfer = map.get("airport_transfer");
                ((TextView) rootView.findViewById(R.id.title_aiport_transfer))
                        .setText(airportTransfer.name);
                // The transfer, insurance and lounge rows all receive the same six values, so
                // their URLs are filled by FlightStatusUrlTask in the same way.
                airportLink.setOnClickListener(new ActionClickWithFourFields(this, airportTransfer,
                        departureAirportIata, flight_number, departureDate, reservationNumber, airlineCode));
            } else {
                airportLink.setVisibility(View.GONE);
            }

            if (dialog.isViewDestroyed()) return;

            if (map.containsKey("baggage_insurance")) {

                purchaseBaggageProtection.setVisibility(View.VISIBLE);
                final AccommodationInfo insuranceAccomodation = map.get("baggage_insurance");
                ((TextView) rootView.findViewById(R.id.title_purchase_baggage_protection))
                        .setText(insuranceAccomodation.name);
                purchaseBaggageProtection.setOnClickListener(
                        new ActionClickWithFourFieldsAlt(this, insuranceAccomodation,
                                departureAirportIata, flight_number, departureDate, reservationNumber, airlineCode));
            } else {
                purchaseBaggageProtection.setVisibility(View.GONE);
            }

            if (map.containsKey("airport_parking_rental")) {

                parkingRental.setVisibility(View.VISIBLE);
                final AccommodationInfo parkingRentalInfo = map.get("airport_parking_rental");
                ((TextView) rootView.findViewById(R.id.title_parking_rental_tv))
                        .setText(parkingRentalInfo.name);
                // The time three hours before the scheduled departure, for example 10:15 gives
                // 07:15; only the parking link uses it.
                String pd = FlightInfoDialog.formatTimeMinusHours(
                        fidEstimated, fidDeparture);
                parkingRental.setOnClickListener(new ActionClickWithThreeFields(this, parkingRentalInfo,
                        departureAirportIata, departureDate, pd));
            } else {
                parkingRental.setVisibility(View.GONE);
            }

            if (dialog.isViewDestroyed()) return;

            if (map.containsKey("airport_lounge")) {

                AccommodationInfo lounge =  map.get("airport_lounge");
                // The lounge row is shown only when the departure IATA is known; nothing here
                // hides it again, so it relies on the dialog having hidden it first.
                if (!StringUtils.isEmpty(departureAirportIata)) {

                    chit.setVisibility(View.VISIBLE);
                    chit.setOnClickListener(new ActionClickWithFourFieldsBeta(
                            this,
                            lounge,
                            departureAirportIata,
                            flight_number,
                            departureDate,
                            reservationNumber,
                            airlineCode));
                }
            }

            if (dialog.isViewDestroyed()) return;

            // Needs the departure airport object and valid coordinates, because openUber builds
            // the pickup address from the object and the location from the dialog's
            // airportLocation.
            if (map.containsKey("car_service_uber") && tda != null && hasValidAirportLocation) {
                // The ride key is joined from three string resources. An empty key keeps the ride
                // button hidden, but the route button below is still wired.
                String uberSk = GuideUtils.joinStringResources(dialog.getContext(), R.string.ua_sk, R.string.ua_em, R.string.ua_ss);

                if (!StringUtils.isEmpty(uberSk)) {

                    uberRB.setVisibility(View.VISIBLE);

                    uberRB.setOnClickListener(new ActionClickWithContext(this, uberSk, tda, context));
                }

                // Replaces the listener the dialog put on the map route button when coordinates
                // were valid.
                mapRouteView.setOnClickListener(new ActionClickFourth(this));
                mapRouteView.setVisibility(View.VISIBLE);
            }

            // This row also requires the ride app's package to be installed, checked through
            // AppUtils.isPackageInstalled on the passed context.
            if (!dialog.isViewDestroyed() && (map.containsKey("car_service_lyft") && AppUtils.isPackageInstalled("me.lyft.android", context) && hasValidAirportLocation)) {

                lyftLink.setVisibility(View.VISIBLE);
                lyftLink.setOnClickListener(new ActionClickFifth(this));
            }
        }
    }

    /**
     * Returns the map from AncillaryQueries, keyed by strings such as "airport_transfer" or
     * "car_service_uber", for the flight id (0 when the JSON has none). Any exception is logged
     * and gives null.
     */
    private HashMap <String, AccommodationInfo> loadAccommodationServices() {
        try {

            return AncillaryQueries.getTransferAncillaries(mfDepartureCity, fi.optInt("id"), SharePostDao.getInstance(dialog.getContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * openTransferService, openInsuranceService and openLoungeService all delegate to
     * FlightInfoDialog.openFlightService with the same arguments, so they differ only by the
     * service passed.
     */
    static void openTransferService(AirportServicesTask task, AccommodationInfo service, String departureAirportIata,
                                    String flightNumber, String departureDate, String reservationNumber, String airlineCode) {
        FlightInfoDialog dialog = task.dialog;
        FlightInfoDialog.openFlightService(dialog, dialog.getContext(), service, departureAirportIata, flightNumber,
                departureDate, reservationNumber, airlineCode);
    }

    static void openInsuranceService(AirportServicesTask task, AccommodationInfo service, String departureAirportIata,
                                     String flightNumber, String departureDate, String reservationNumber, String airlineCode) {
        FlightInfoDialog dialog = task.dialog;
        FlightInfoDialog.openFlightService(dialog, dialog.getContext(), service, departureAirportIata, flightNumber,
                departureDate, reservationNumber, airlineCode);
    }

    /**
     * Parking uses the three-hour-earlier time instead of flight number, reservation and airline,
     * and builds its URL in AirportTransferUrlTask.
     */
    static void openParkingService(AirportServicesTask task, AccommodationInfo service, String departureAirportIata,
                                   String departureDate, String departureTime) {
        FlightInfoDialog dialog = task.dialog;
        FlightInfoDialog.openParkingService(dialog, dialog.getContext(), service, departureAirportIata, departureDate,
                departureTime);
    }

    static void openLoungeService(AirportServicesTask task, AccommodationInfo service, String departureAirportIata,
                                  String flightNumber, String departureDate, String reservationNumber, String airlineCode) {
        FlightInfoDialog dialog = task.dialog;
        FlightInfoDialog.openFlightService(dialog, dialog.getContext(), service, departureAirportIata, flightNumber,
                departureDate, reservationNumber, airlineCode);
    }

    /**
     * The pickup address is street1, or the title-cased airport name when street1 is empty,
     * followed by ", city" when a city exists. For example, street "Main Rd" and city "Rivertown"
     * give "Main Rd, Rivertown", and with no city just "Main Rd".
     */
    static void openUber(AirportServicesTask task, String uberSk, JSONObject airport, Context context) {
        if (!StringUtils.isEmpty(uberSk)) {
            String street = airport.optString("street1");
            if (StringUtils.isEmpty(street)) {
                street = StringUtils.toTitleCase(airport.optString("name"));
            }
            String city = airport.optString("city");
            String address = !StringUtils.isEmpty(city) ? street + ", " + city : street;
            UberLinks.openUberPickup(task.dialog.airportLocation, address, uberSk, airport.optString("name"), context);
        }
    }

    static void requestRouteLocation(AirportServicesTask task) {
        FlightInfoDialog.requestRouteLocation(task.dialog);
    }

    static void openLyft(AirportServicesTask task) {
        FlightInfoDialog.openLyft(task.dialog);
    }
}
