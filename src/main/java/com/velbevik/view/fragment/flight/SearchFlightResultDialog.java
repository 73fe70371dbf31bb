/*
 * Shows a full-screen dialog for one flight, passed in as JSON, and lets the user either add it as
 * a new transport or save edits to an existing one. showFlightResult packs the JSON and an edit
 * flag into the fragment arguments. onCreateView parses that JSON once and reads it with one of
 * two key layouts: a flat stored-transport shape when editing, and a nested search-result shape
 * when adding. In both modes a WaitingButton task runs canStart, onTaskStarted, doInBackground,
 * then onTaskFinished. Together these check connectivity, lock the four input fields, send the API
 * request and refresh the voyage, then report the outcome to a listener or open a support email
 * and unlock the fields.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Full-screen dialog fragment that keeps no fields of its own; all its state lives in the
 * arguments bundle and in the views it inflates.
 */
public class SearchFlightResultDialog extends BaseDialogFragment {
	/**
	 * Dismisses any dialog already shown under the same class tag before showing a new one, so
	 * this entry point never stacks two of them. json is stored under "mess" and isEditing under
	 * "from_edit"; onCreateView reads both keys back, and json must be a JSON object string or no
	 * view is built.
	 */
	public static void showFlightResult(FragmentManager fragmentManager, String json, boolean isEditing) {
		dismissDialog(fragmentManager, SearchFlightResultDialog.class.toString());
		SearchFlightResultDialog dialog = new SearchFlightResultDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putString("mess", json);
		args.putBoolean("from_edit", isEditing);
		dialog.setArguments(args);
		dialog.show(fragmentManager, SearchFlightResultDialog.class.toString());
	}

	/**
	 * Records an analytics screen view each time the host activity is created for this fragment,
	 * including after recreation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen("Search flight result");
	}

	/**
	 * When the JSON cannot be parsed or inflation fails, the outer catch logs the error, dismisses
	 * the dialog and returns null. Failures after inflation are caught inside each mode instead,
	 * leaving a partly filled view whose back button is still wired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// Parsed once here and captured by the task callbacks below, so every request is built
			// from the values the dialog was opened with.
			final org.json.JSONObject object = new org.json.JSONObject(getArguments().getString("mess"));
			
			view = inflater.inflate(R.layout.search_flight_result_dialog, container);
			
			// Edit mode: the object is an existing transport with flat keys such as
			// departure_city, departure, voyage_id and id.
			if (getArguments().getBoolean("from_edit")) {
				((TextView)view.findViewById(R.id.validateBtn)).setText(R.string.Save);
				
				try {
					getContext();
					// Declared final because the task callbacks capture them: they are read in
					// doInBackground, disabled in onTaskStarted and re-enabled in onTaskFinished.
					final EditTextMtrip reservationETM = (EditTextMtrip)view.findViewById(R.id.reservationETM),
							seatRefTV = (EditTextMtrip)view.findViewById(R.id.seatRefTV),
							classRefTV = (EditTextMtrip)view.findViewById(R.id.classRefTV),
							commentsTV = (EditTextMtrip)view.findViewById(R.id.commentsTV);
					
					((WaitingButton)view.findViewById(R.id.waitingValidationBtn)).setWaitingTask(new WaitingButton.WaitingTask() {
						@Override
						public Object doInBackground() {
							try {
								String flightFeatures = classRefTV.getText().toString(),
										seatNumber = seatRefTV.getText().toString();

								org.json.JSONArray travelers_details = new org.json.JSONArray();
								// travelers_details always holds exactly one element. It is an
								// empty object when class and seat are both blank; otherwise it
								// carries both keys, so a blank seat is sent as an empty string
								// beside a filled class.
								if (StringUtils.isEmpty(flightFeatures) && StringUtils.isEmpty(seatNumber)) {
									travelers_details.put(new org.json.JSONObject());
								} else {
									org.json.JSONObject cls = new org.json.JSONObject();
									cls.put("class", flightFeatures);
									cls.put("seat_number", seatNumber);
									travelers_details.put(cls);
								}

								String details = commentsTV.getText().toString();
								org.json.JSONObject param = new org.json.JSONObject();

								// Comments and the reservation reference are added only when
								// non-empty, while travelers_details is always sent.
								if (!StringUtils.isEmpty(details)) {
									param.put("comments", details);
								}
								if (!StringUtils.isEmpty(reservationETM.getText().toString())) {
									param.put("reservation_reference", reservationETM.getText().toString());
								}
								param.put("travelers_details", travelers_details);
								// voyage_id and id are read with optInt, which yields 0 when a key
								// is missing or not numeric.
								ApiResponse<String> resp = TransportApi.updateTransport(getContext(), param, object.optInt("voyage_id"), object.optInt("id"));
								// The voyage is refetched after the request whatever its status,
								// and only then is the response handed to onTaskFinished.
								VoyageSync.fetchVoyage(object.optInt("voyage_id"), (BaseMtripActivity)getActivity());
								return resp;
							} catch (Exception e) {
								// Any exception here makes the task result null, which
								// onTaskFinished reports with the connection-failure text.
								AppUtils.logError(e, true);
							}
							return null;
						}

						@Override
						public boolean canStart() {
							// Returning false stops the task before any field is locked; the
							// connection check shows its own error message.
							return ((BaseMtripActivity)getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
						}

						@Override
						public void onTaskStarted() {
							reservationETM.setEnabled(false);
							seatRefTV.setEnabled(false);
							classRefTV.setEnabled(false);
							commentsTV.setEnabled(false);
						}

						@Override
						@SuppressWarnings("unchecked")
						public boolean onTaskFinished(Object result) {
							// When the activity is no longer available nothing is reported and the
							// fields stay disabled.
							if (isActivityUnavailable()) {
								return false;
							}

							ApiResponse<String> resp = (ApiResponse<String>)result;
							try {
								// Three outcomes are possible. A successful response notifies
								// listeners and closes the dialog. A response that is not
								// successful opens the support email with the cannot-find-flight
								// text, and a null result opens it with the connection-failure
								// text.
								if (resp != null && resp.isSuccessful()) {
									// The host activity and the parent fragment can both be
									// notified, each only if it implements its own listener type.
									if (getActivity() instanceof FlightDialog.FlightListener) {
										((FlightDialog.FlightListener)getActivity()).onFlightUpdated();
									}
									// The flight dialog that opened this edit reloads its flight.
									if (getParentFragment() instanceof FlightLocationHelper.LocationListener) {
										((FlightLocationHelper.LocationListener)getParentFragment()).onFlightUpdated();
									}
									dismiss();
								} else if (resp != null) {
									AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.Cannot_find_flight));
								} else {
									AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
								}
							} catch (Exception ex) {
								AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
								AppUtils.logError(ex, false);
							} finally {
								// Fields are re-enabled after every outcome, including the
								// exception path, so the user can correct the input and retry.
								if (reservationETM != null) {
									reservationETM.setEnabled(true);
								}
								if (seatRefTV != null) {
									seatRefTV.setEnabled(true);
								}
								if (classRefTV != null) {
									classRefTV.setEnabled(true);
								}
								if (commentsTV != null) {
									commentsTV.setEnabled(true);
								}
							}
							return false;
						}

					});
					String departure_city = object.optString("departure_city");
					String arrival_city = object.optString("arrival_city");
					boolean hasDepartureCity = !StringUtils.isEmpty(departure_city);
					boolean hasArrivalCity = !StringUtils.isEmpty(arrival_city);
		
					TextView departure = (TextView)view.findViewById(R.id.departureTitleTV);
					TextView arrival = (TextView)view.findViewById(R.id.arrivalTitleTV);
		
					// A missing side is cleared explicitly rather than left with the layout's
					// text. For example, departure_city "Oslo" with no arrival_city shows "Oslo"
					// and an empty arrival title.
					if (hasDepartureCity && hasArrivalCity) {
						departure.setText(departure_city);
						arrival.setText(arrival_city);
					} else if (hasDepartureCity) {
						departure.setText(departure_city);
						arrival.setText("");
					} else if (hasArrivalCity) {
						departure.setText("");
						arrival.setText(arrival_city);
					} else {
						arrival.setText("");
						departure.setText("");
					}
					
					// Code labels start hidden and are shown only when the airport object is
					// present and its iata value is non-empty.
					TextView departureCode = view.findViewById(R.id.codeDepartureTitleTV);
					departureCode.setVisibility(View.GONE);
					if (object.has("transport_departure_airport")) {
						String iata = object.optJSONObject("transport_departure_airport").optString("iata");
						if (!StringUtils.isEmpty(iata)) {
							departureCode.setVisibility(View.VISIBLE);
							departureCode.setText(iata);
						}
					}
					TextView arrivalCode = view.findViewById(R.id.codeArrivalTitleTV);
					arrivalCode.setVisibility(View.GONE);
					if (object.has("transport_arrival_airport")) {
						String iata = object.optJSONObject("transport_arrival_airport").optString("iata");
						if (!StringUtils.isEmpty(iata)) {
							arrivalCode.setVisibility(View.VISIBLE);
							arrivalCode.setText(iata);
						}
					}
					// Server timestamps are parsed in GMT, then shown with the app's date format
					// and the locale's short time, joined by one space.
					SimpleDateFormat dateFormat = DateFormats.getServerDateFormat();
					DateFormats.getServerDateFormat().setTimeZone(TimeZone.getTimeZone("GMT"));
		
					DateFormat formatDate = AppUtils.getDateFormat(getContext());
					DateFormat hourFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
					// A missing "departure" gives an empty string, whose parse throws. Control
					// then jumps to the catch below, so the logo, company row and prefilled fields
					// that follow stay unset.
					Date date = dateFormat.parse(object.optString("departure"));
					String dayhour = String.format("%s %s", formatDate.format(date), hourFormat.format(date));
		
					((TextView)view.findViewById(R.id.dateDepartureTV)).setText(dayhour);
		
					date = dateFormat.parse(object.optString("arrival"));
					dayhour = String.format("%s %s", formatDate.format(date), hourFormat.format(date));
					((TextView)view.findViewById(R.id.dateArrivalTV)).setText(dayhour);
		
					// The logo URL ends in airline_code plus ".png". The cache name is the text
					// between the last slash and the last dot, lowercased: airline_code "XY" gives
					// "picture_company_logo_img_xy.png".
					String logoUrl = "https://cdn.app.example/assets/images/manage/airline-logos-small/" + object.optString("airline_code") + ".png";
					if (!StringUtils.isEmpty(logoUrl)) {
						PictureLoader.load("picture_company_logo_img_" + logoUrl.substring(logoUrl.lastIndexOf("/") + 1, logoUrl.lastIndexOf(".")).toLowerCase() + ".png", logoUrl, (ImageView)view.findViewById(R.id.hearderTransportLogoIV), StoragePaths.getInstance(getContext()).getCachePath());
					} else {
						view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}
		
					String airline_company = object.optString("airline_company");
					boolean hasCompany = !StringUtils.isEmpty(airline_company);
					String airline_code = object.optString("airline_code");
					String flight_number = object.optString("flight_number");
					// The code prefixes the number only when both are present: "XY" and "123" give
					// "XY 123". A code without a number leaves flight_number empty, so it does not
					// count as a flight reference.
					if (!StringUtils.isEmpty(airline_code) && !StringUtils.isEmpty(flight_number)) {
						flight_number = airline_code + " " + flight_number;
					}
					boolean hasFlightRef = !StringUtils.isEmpty(flight_number);
					// The compNumberTL row has four cases. With both values, both are shown; with
					// neither, the whole row is hidden. With only a company, the number view is
					// hidden; with only a number, the company view is hidden.
					if (hasCompany && hasFlightRef) {
						((TextView)view.findViewById(R.id.transporNumberValueTV)).setText(flight_number);
						((TextView)view.findViewById(R.id.companyValueTV)).setText(airline_company);
					} else if (StringUtils.isEmpty(airline_company) && StringUtils.isEmpty(flight_number)) {
						view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else if (hasCompany) {
						view.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.companyValueTV)).setText(airline_company);
					} else if (hasFlightRef) {
						view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.transporNumberValueTV)).setText(flight_number);
					}
		
					if (getArguments().getBoolean("from_edit")) {
						// The reservation field first takes the top-level reservation_reference,
						// then a non-empty user_infos value overrides it. Seat and class come only
						// from user_infos, with class read from transport_class while
						// doInBackground sends it under "class".
						reservationETM.setValue(StringUtils.normalize(object.optString("reservation_reference")));
						org.json.JSONObject travelers_details = null;
						if (object.has("user_infos")) {
							travelers_details = object.optJSONObject("user_infos");
							String ref = travelers_details.optString("reservation_reference");
							if (!StringUtils.isEmpty(ref)) {
								reservationETM.setValue(ref);
							}
							seatRefTV.setValue(StringUtils.normalize(travelers_details.optString("seat_number")));
							classRefTV.setValue(StringUtils.normalize(travelers_details.optString("transport_class")));
						}
						commentsTV.setValue(StringUtils.normalize(object.optString("comments")));
					}
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
			} else {
				((TextView)view.findViewById(R.id.validateBtn)).setText(R.string.Add);
				// Add mode: the object is a flight search result with nested departureAirport,
				// arrivalAirport and carrier objects. If one of these is absent, optJSONObject
				// gives null and the first read on it ends this block in the catch below.
				try {
					final EditTextMtrip reservationETM = (EditTextMtrip)view.findViewById(R.id.reservationETM),
							seatRefTV = (EditTextMtrip)view.findViewById(R.id.seatRefTV),
							classRefTV = (EditTextMtrip)view.findViewById(R.id.classRefTV),
							commentsTV = (EditTextMtrip)view.findViewById(R.id.commentsTV);
		
					((WaitingButton)view.findViewById(R.id.waitingValidationBtn)).setWaitingTask(new WaitingButton.WaitingTask() {
						@Override
						public Object doInBackground() {
							try {
								String flightFeatures = classRefTV.getText().toString(),
										seatNumber = seatRefTV.getText().toString();
								org.json.JSONArray travelers_details = new org.json.JSONArray();
								if (StringUtils.isEmpty(flightFeatures) && StringUtils.isEmpty(seatNumber)) {
									travelers_details.put(new org.json.JSONObject());
								} else {
									org.json.JSONObject json = new org.json.JSONObject();
									json.put("class", flightFeatures);
									json.put("seat_number", seatNumber);
									travelers_details.put(json);
								}
								
								SharePostDao.getInstance(getContext());
								AppSettings.getInstance();
								// VoyageSync.buildFlightPayload assembles the request from the
								// search result, the comments, the reservation reference and the
								// same one-element travelers_details as in edit mode.
								ApiResponse<String> resp = TransportApi.createTransport(getContext(), VoyageSync.buildFlightPayload(object, commentsTV.getText().toString(), reservationETM.getText().toString(), travelers_details));
								// No voyage id is read from the object in this mode; -1 is passed
								// instead.
								VoyageSync.fetchVoyage(-1, (BaseMtripActivity)getActivity());
								
								return resp;
							} catch (Exception e) {
								AppUtils.logError(e, true);
							}
							return null;
						}
		
						@Override
						public boolean canStart() {
							return ((BaseMtripActivity)getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
						}
		
						@Override
						public void onTaskStarted() {
							reservationETM.setEnabled(false);
							seatRefTV.setEnabled(false);
							classRefTV.setEnabled(false);
							commentsTV.setEnabled(false);
						}
		
						@Override
						@SuppressWarnings("unchecked")
						public boolean onTaskFinished(Object result) {
							if (isActivityUnavailable()) {
								return false;
							}
							ApiResponse<String> resp = (ApiResponse<String>)result;
							try {
								if (resp != null && resp.isSuccessful()) {
									// Only one listener receives onFlightCreated: the parent
									// fragment when it implements FlightListener, otherwise the
									// activity.
									if (getParentFragment() instanceof FlightDialog.FlightListener) {
										((FlightDialog.FlightListener)getParentFragment()).onFlightCreated();
									} else if (getActivity() instanceof FlightDialog.FlightListener) {
										((FlightDialog.FlightListener)getActivity()).onFlightCreated();
									}
									dismiss();
								} else if (resp != null) {
									AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.Cannot_find_flight));
								} else {
									AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
								}
							} catch (Exception ex) {
								AppNavigator.sendSupportEmail((BaseMtripActivity)getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
								AppUtils.logError(ex, false);
							} finally {
								if (reservationETM != null) {
									reservationETM.setEnabled(true);
								}
								if (seatRefTV != null) {
									seatRefTV.setEnabled(true);
								}
								if (classRefTV != null) {
									classRefTV.setEnabled(true);
								}
								if (commentsTV != null) {
									commentsTV.setEnabled(true);
								}
							}
							return false;
						}
					});
		
					org.json.JSONObject departureAirport = object.optJSONObject("departureAirport");
					String departure_city = departureAirport.optString("city");
					org.json.JSONObject arrivalAirport = object.optJSONObject("arrivalAirport");
					String arrival_city = arrivalAirport.optString("city");
					boolean hasDepartureCity = !StringUtils.isEmpty(departure_city);
					boolean hasArrivalCity = !StringUtils.isEmpty(arrival_city);
		
					TextView departure = (TextView)view.findViewById(R.id.departureTitleTV);
					TextView arrival = (TextView)view.findViewById(R.id.arrivalTitleTV);
		
					if (hasDepartureCity && hasArrivalCity) {
						departure.setText(departure_city);
						arrival.setText(arrival_city);
					} else if (hasDepartureCity) {
						departure.setText(departure_city);
						arrival.setText("");
					} else if (hasArrivalCity) {
						departure.setText("");
						arrival.setText(arrival_city);
					} else {
						arrival.setText("");
						departure.setText("");
					}
		
					TextView departureCode = view.findViewById(R.id.codeDepartureTitleTV);
					departureCode.setVisibility(View.GONE);
					String iata = departureAirport.optString("iata");
					if (!StringUtils.isEmpty(iata)) {
						departureCode.setVisibility(View.VISIBLE);
						departureCode.setText(iata);
					}
		
					TextView arrivalCode = view.findViewById(R.id.codeArrivalTitleTV);
					arrivalCode.setVisibility(View.GONE);
					iata = arrivalAirport.optString("iata");
					if (!StringUtils.isEmpty(iata)) {
						arrivalCode.setVisibility(View.VISIBLE);
						arrivalCode.setText(iata);
					}
		
					// isoFormat has no time zone set, so departureTime and arrivalTime are read in
					// the device's default zone, unlike the server format set to GMT below. A
					// missing or malformed time throws and skips the logo and carrier rows.
					SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					SimpleDateFormat dateFormat = DateFormats.getServerDateFormat();
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
					DateFormat formatDate = AppUtils.getDateFormat(getContext());
					DateFormat hourFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
					String departureTime = object.optString("departureTime");
					// Each time string is parsed twice, once for the date part and once for the
					// short hour.
					String dayhour = String.format("%s %s", formatDate.format(isoFormat.parse(departureTime)), hourFormat.format(isoFormat.parse(departureTime)));
		
					((TextView)view.findViewById(R.id.dateDepartureTV)).setText(dayhour);
		
					String arrivalTime = object.optString("arrivalTime");
					dayhour = String.format("%s %s", formatDate.format(isoFormat.parse(arrivalTime)), hourFormat.format(isoFormat.parse(arrivalTime)));
					((TextView)view.findViewById(R.id.dateArrivalTV)).setText(dayhour);
		
					org.json.JSONObject carrier = object.optJSONObject("carrier");
					// Here the cache name keeps the carrier code's case: iata "XY" gives
					// "picture_company_logo_img_XY.png".
					String logoName = carrier.optString("iata") + ".png";
					String logoUrl = "https://cdn.app.example/assets/images/manage/airline-logos-small/" + logoName;
					if (!StringUtils.isEmpty(logoUrl)) {
						PictureLoader.load("picture_company_logo_img_" + logoName, logoUrl, (ImageView)view.findViewById(R.id.hearderTransportLogoIV), StoragePaths.getInstance(getContext()).getCachePath());
					} else {
						view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}
		
					// Company name and code both come from the carrier object; the number
					// formatting and the four-case row layout follow the same rules as edit mode.
					String airline_company = carrier.optString("name");
					boolean hasCompany = !StringUtils.isEmpty(airline_company);
					String airline_code = carrier.optString("iata");
					String flight_number = object.optString("flightNumber");
					if (!StringUtils.isEmpty(airline_code) && !StringUtils.isEmpty(flight_number)) {
						flight_number = airline_code + " " + flight_number;
					}
					boolean hasFlightRef = !StringUtils.isEmpty(flight_number);
					if (hasCompany && hasFlightRef) {
						((TextView)view.findViewById(R.id.transporNumberValueTV)).setText(flight_number);
						((TextView)view.findViewById(R.id.companyValueTV)).setText(airline_company);
					} else if (StringUtils.isEmpty(airline_company) && StringUtils.isEmpty(flight_number)) {
						view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else if (hasCompany) {
						view.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.companyValueTV)).setText(airline_company);
					} else if (hasFlightRef) {
						view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
						((TextView)view.findViewById(R.id.transporNumberValueTV)).setText(flight_number);
					}
		
					// A parsable "departure" value replaces the departure date text with the date only
					String departureValue = object.optString("departure");
					if (!StringUtils.isEmpty(departureValue)) {
						try {
							long time = dateFormat.parse(departureValue).getTime();
							// Only a time later than 1 ms after the epoch replaces the text;
							// otherwise the date and hour taken from departureTime stay.
							if (time > 1L) {
								((TextView)view.findViewById(R.id.dateDepartureTV)).setText(formatDate.format(Long.valueOf(time)));
							}
						} catch (Exception ex) {
							// A parse failure here is logged on its own, so the rest of the
							// already filled view is kept.
							AppUtils.logError(ex, false);
						}
					}
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
			}
			
			// The back button only closes the dialog; nothing typed into the fields is sent.
			view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
					
			});
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
			dismiss();
		}
		
		return view;
	}
}
