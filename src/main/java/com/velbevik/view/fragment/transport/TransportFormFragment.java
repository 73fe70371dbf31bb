/*
 * Shows an add or edit form for one transport, shaped by the type string in its arguments.
 * onCreate reads the type, and onViewCreated binds views and sets hints and visible sections.
 * onActivityCreated creates the geocoder, and onTimeRangeReady starts LoadTransportTask to fill in
 * an existing record. Place listeners and, after loading, text-change listeners keep view tags for
 * coordinates, UTC offsets and the arrival place name in step with the text. notifyValidity
 * reports to a TransportParentListener whether saving is allowed, while the tasks read these
 * package-private fields directly.
 */
package com.velbevik.view.fragment.transport;

import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.libraries.places.api.model.Place;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.flight.TransportParentListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TransportFormFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, TowDateTravelWithTimeFragment.TimeRangeHost, DateRangeFragment.DateRangeListener {
    TowDateFragment      dateFragment;
    /**
     * Departure address; its plain tag holds the departure UTC offset in hours.
     */
    EditTextAutoCompleteTVMtrip addressField;
    /**
     * Arrival address. Its plain tag holds the arrival LatLng, with the UTC offset and place name
     * under the R.string.utc_offset and R.string.place_name keys.
     */
    EditTextAutoCompleteTVMtrip addressArr;
    EditTextMtrip        confirmationField;
    EditTextMtrip        noteET;
    EditTextMtrip        carCratf;
    /**
     * Its plain tag holds the departure LatLng, which notifyValidity requires.
     */
    EditTextMtrip        nameField;
    EditTextMtrip        seatNumberET;
    EditTextMtrip        classNumberET;
    View coordinatorLayout;
    Geocoder geocoder;
    /**
     * Bound only for Car and Private car and null for other types, so each use first checks the
     * type or null.
     */
    SwitchButton sameAsPickedUpSwitch;
    private WaitingButton  deleteButton;
    /**
     * Picks the hints, visible sections, validity rule and payload keys for the form and both
     * tasks.
     */
    String transportType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transportType = getArguments().getString("NETWORK_3G_PING_SPEED_ID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops view and listener references; SaveTransportTask's finally block null-checks
        // several of these fields.
        coordinatorLayout = null;
        addressField = null;
        confirmationField = null;
        geocoder = null;
        deleteButton = null;
        dateFragment = null;
        nameField = null;
        placeListener = null;
        addressListener = null;
        sameAsPickedUpSwitch = null;
        transportType = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_a_car_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        addressField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.addressDepETM);
        confirmationField = (EditTextMtrip) view.findViewById(R.id.confirmationNumberETM);
        noteET = (EditTextMtrip) view.findViewById(R.id.noteET);
        carCratf = (EditTextMtrip) view.findViewById(R.id.type_of_car_etm);
        View trainLL = view.findViewById(R.id.train_layout);
        nameField = (EditTextMtrip) view.findViewById(R.id.nameETM);
        addressArr = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.carRentalArrTV);
        // Place listeners are attached here; text-change listeners come later through
        // listenToAddressChanges once loading ends.
        addressArr.setOnPlaceEvent(placeListener);
        addressField.setOnPlaceEvent(addressListener);
        seatNumberET = (EditTextMtrip) view.findViewById(R.id.seat_number_ETM);
        classNumberET = (EditTextMtrip) view.findViewById(R.id.class_number_ETM);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        nameField.setCleanBtnOnClickListener(new NameCleanClickListener(this));
        addressArr.setCleanBtnOnClickListener(new ArrivalCleanClickListener(this));
        addressField.setCleanBtnOnClickListener(new DepartureCleanClickListener(this));
        ((TextView) view.findViewById(R.id.iconTypeTV)).setText(GuideUtils.getTransportIconCode(transportType));
        // Only Car and Train replace the layout's default hints for the name and address fields.
        if ("Car".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Car_rental_company));
            addressField.setHint(getString(R.string.Pick_up_address));
            addressArr.setHint(getString(R.string.Drop_off_address));
        } else if ("Train".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Railway_company));
            addressField.setHint(getString(R.string.Departure_station));
            addressArr.setHint(getString(R.string.Arrival_station));
        }
        View arrivalContainer = view.findViewById(R.id.arrivalContainerLL);
        // Train and Bus show the seat and class section, and their confirmation field holds the
        // transport number; other types use it for a reservation reference.
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            confirmationField.setHint(getString(R.string.Confirmation__));
            trainLL.setVisibility(View.VISIBLE);
        } else {
            trainLL.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Reservation__));
        }
        // For Car and Private car the arrival container starts hidden, and the same-as-pick-up
        // switch and row get listeners. Other types hide that row and always show the arrival
        // fields.
        if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
            carCratf.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.departureTitleTV)).setText(R.string.Pick_up);
            ((TextView) view.findViewById(R.id.arrivalTitleTV)).setText(R.string.Drop_off);
            arrivalContainer.setVisibility(View.GONE);
            sameAsPickedUpSwitch = (SwitchButton) view.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickedUpSwitch.setOnCheckedChangeListener(new SameAsPickUpCheckedListener(arrivalContainer));
            view.findViewById(R.id.sameAsPickUpLL).setOnClickListener(new SameAsPickUpClickListener(this));
        } else {
            carCratf.setVisibility(View.GONE);
            view.findViewById(R.id.sameAsPickUpLL).setVisibility(View.GONE);
            arrivalContainer.setVisibility(View.VISIBLE);
        }
        deleteButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        // The delete button starts hidden; when it is shown, it runs DeleteTransportTask.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setWaitingTask(new DeleteTransportTask());
        // Validity is pushed only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            notifyValidity();
        }
    }

    /**
     * Arrival place picked: address text, UTC offset, place name and coordinates go onto
     * addressArr. A blank address or empty name keeps the previous value, but the coordinates are
     * always overwritten.
     */
    private PlaceSearch.PlaceListener placeListener = new PlaceSearch.PlaceListener() {
        @Override
        public void onPlaceSelected(Place place) {
            CharSequence adrs = place.getAddress();
            if (!AppUtils.isBlank(adrs))
                addressArr.setValue(adrs.toString());
            Integer offSet = place.getUtcOffsetMinutes();
            if (offSet != null) {
                // Minutes become hours, e.g. an offset of 330 minutes is stored as 5.5.
                addressArr.setTag(R.string.utc_offset, ((double) offSet) / 60);
            }
            String name = place.getName();
            if (!StringUtils.isEmpty(name))
                addressArr.setTag(R.string.place_name, name);
            addressArr.setTag(place.getLatLng());
            notifyValidity();
        }

        @Override
        public void onLoadingChanged(boolean loading) {
        }

        @Override
        public boolean isPlaceSearchDisabled() {
            return false;
        }
    };
    /**
     * Departure place picked: address text and UTC offset go onto addressField, with the same
     * minute-to-hour conversion as the arrival listener.
     */
    private PlaceSearch.PlaceListener addressListener = new PlaceSearch.PlaceListener() {
        @Override public void onPlaceSelected(Place place) {
            CharSequence adrs = place.getAddress();
            if (!AppUtils.isBlank(adrs))
                addressField.setValue(adrs.toString());
            Integer offSet = place.getUtcOffsetMinutes();
            if (offSet != null) {
                addressField.setTag(((double) offSet) / 60);
            }
            // The departure coordinates are kept on the name field's tag.
            nameField.setTag(place.getLatLng());
            notifyValidity();
        }

        @Override public void onLoadingChanged(boolean loading) {}

        @Override public boolean isPlaceSearchDisabled() {
            return false;
        }
    };

    /**
     * The form is valid when the name has text, departure coordinates exist, and the arrival date
     * is at least 2 ms (unless there is no date fragment). The arrival also needs text plus
     * coordinates, but for Car and Private car a checked switch can stand in for it. Example: a
     * car with name, pick-up place and date but an empty drop-off is valid only with the switch
     * on. The switch is read only in the car branch, where it is bound.
     */
    final void notifyValidity() {
        boolean validity = !StringUtils.isEmpty(nameField.getText().toString())
                && nameField.getTag() != null
                && (dateFragment == null || dateFragment.getArrivalMillis() >= 2L)
                && (("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType))
                ? ((!StringUtils.isEmpty(addressArr.getText().toString()) && addressArr.getTag() != null) || sameAsPickedUpSwitch.isChecked()) :  (!StringUtils.isEmpty(addressArr.getText().toString()) && addressArr.getTag() != null));

        // The parent fragment is asked before the activity; only one of them receives the flag.
        if (getParentFragment() instanceof TransportParentListener) {
            ((TransportParentListener) getParentFragment()).setValidateEnabled(validity);
        } else if (getActivity() instanceof TransportParentListener) {
            ((TransportParentListener) getActivity()).setValidateEnabled(validity);
        }
    }

    /**
     * A non-empty result means an existing record is being edited. It is null when there are no
     * arguments or no stored data.
     */
    @Nullable final String getTransportData() {
        if (getArguments() != null) {
            return getArguments().getString("KY_DATA");
        }
        return null;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because SaveTransportTask.buildRequest reverse-geocodes with it, using the
        // device locale.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        if (getParentFragment() instanceof TransportParentListener) {
            ((TransportParentListener) getParentFragment()).refreshSaveState();
        } else if (getActivity() instanceof TransportParentListener) {
            ((TransportParentListener) getActivity()).refreshSaveState();
        }
    }

    /**
     * In stored data, "departure" fills arrivalMillis and "arrival" fills departureMillis, which
     * is the same crossing buildRequest uses when sending. The lower bound is the earlier of the
     * stored start and the trip start: a stored start on the 3rd with a trip start on the 1st
     * gives the 1st. Any parse error falls through to the default window below.
     */
    @Override public final TowDateTravelWithTimeFragment.TimeRange getTimeRange() {
        String transportData = getTransportData();
        if (!StringUtils.isEmpty(transportData)) {
            try {
                SimpleDateFormat   format = DateFormats.createFormat();
                org.json.JSONObject infos  = new org.json.JSONObject(transportData);
                TowDateTravelWithTimeFragment.TimeRange range  = new TowDateTravelWithTimeFragment.TimeRange();
                range.arrivalMillis = format.parse(infos.optString("departure")).getTime();
                range.departureMillis = format.parse(infos.optString("arrival")).getTime();
                // Main voyage dates: index 0 is the trip start and index 1 its end, which caps the
                // range.
                Date[] dates = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext())).dates;
                if (dates != null) {
                    range.minMillis = Math.min(range.arrivalMillis, dates[0].getTime());
                    range.maxMillis = dates[1].getTime();
                }
                return range;
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        // Default window for a new transport is noon to 13:00 on today's date. When trip dates
        // exist, the lower bound is that noon and the upper bound the trip end.
        Date[] dates = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext())).dates;
        Calendar calendar = Calendar.getInstance();
        if (dates != null) {
            Date currentDate = calendar.getTime();
            Date min = dates[0];
            Date max = dates[1];
            boolean isInRange = (currentDate.equals(min) || currentDate.after(min)) && currentDate.before(max);
            if (isInRange) {
                calendar.setTimeInMillis(Math.max(calendar.getTimeInMillis(), dates[0].getTime()));
            }
        }
        TowDateTravelWithTimeFragment.TimeRange range = new TowDateTravelWithTimeFragment.TimeRange();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        range.arrivalMillis = calendar.getTime().getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        range.departureMillis = calendar.getTime().getTime();
        if (dates != null) {
            range.minMillis = range.arrivalMillis;
            range.maxMillis = dates[1].getTime();
        }
        return range;
    }

    @Override
    public final void onDateChosen(long value, boolean arrivalDate) {
        notifyValidity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isActivityGone())
            return;
        notifyValidity();
    }

    @Override
    public final void onTimeRangeReady() {
        // Filling the form starts only once the date child reports that its range is ready.
        new LoadTransportTask(this).execute();
    }

    /**
     * Only one listener is told: the activity if it implements TransportFormListener, otherwise
     * the parent fragment.
     */
    void notifyTransportDeleted() {
        if (getActivity() instanceof TransportFormListener) {
            ((TransportFormListener) getActivity()).onDeleted();
            return;
        }
        if (getParentFragment() instanceof TransportFormListener) {
            ((TransportFormListener) getParentFragment()).onDeleted();
        }
    }

    /**
     * Closes the dialog through the parent fragment first, else the activity; nothing happens if
     * neither is a TransportParentListener.
     */
    void notifyTransportChanged() {
        if (getParentFragment() instanceof TransportParentListener) {
            ((TransportParentListener) getParentFragment()).closeDialog();
            return;
        }
        if (getActivity() instanceof TransportParentListener) {
            ((TransportParentListener) getActivity()).closeDialog();
        }
    }

    /**
     * Called by LoadTransportTask once the form is filled; each call passes new listener objects
     * to both address fields.
     */
    void listenToAddressChanges() {
        addressField.setOnTextChange(new DepartureTextChangeListener(this));
        addressArr.setOnTextChange(new ArrivalTextChangeListener(this));
    }

    /**
     * Drops all three arrival tags and the text, then revalidates, which fails unless a car form
     * has the switch on.
     */
    void clearArrivalAddress() {
        addressArr.setTag(null);
        addressArr.setTag(R.string.utc_offset, null);
        addressArr.setTag(R.string.place_name, null);
        if (addressArr.inputField != null) {
            addressArr.inputField.setValue("");
        }
        notifyValidity();
    }

    /**
     * addressField's tag holds only the departure UTC offset; the departure coordinates sit on
     * nameField's tag, so both are dropped.
     */
    void clearDepartureAddress() {
        addressField.setTag(null);
        nameField.setTag(null);
        notifyValidity();
    }

    /**
     * GONE also removes the container from layout, so the fields below move up.
     */
    static void setArrivalContainerHidden(View arrivalContainer, boolean hidden) {
        arrivalContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    void toggleSameAsPickUp() {
        sameAsPickedUpSwitch.setChecked(!sameAsPickedUpSwitch.isChecked());
    }

    /**
     * Blank departure text drops the departure coordinates, so the form stays invalid until a
     * place is picked again.
     */
    void onDepartureTextChanged(Editable editable) {
        if (AppUtils.isBlank(editable)) {
            nameField.setTag(null);
        }
        notifyValidity();
    }

    /**
     * Blank arrival text drops all three arrival tags, so stale coordinates or names are not sent
     * with an empty address.
     */
    void onArrivalTextChanged(Editable editable) {
        if (AppUtils.isBlank(editable)) {
            addressArr.setTag(null);
            addressArr.setTag(R.string.utc_offset, null);
            addressArr.setTag(R.string.place_name, null);
        }
        notifyValidity();
    }

    /**
     * Deletes the stored transport from the delete button; it can always start and changes no
     * views when it does.
     */
    private final class DeleteTransportTask implements WaitingButton.WaitingTask {
        @Override
        public final boolean canStart() {
            return true;
        }

        @Override
        public final void onTaskStarted() {
        }

        @Override
        public final Object doInBackground() {
            return saveTransport();
        }

        @Override
        public final boolean onTaskFinished(Object result) {
            // saveTransport only returns true or false, so unboxing here never meets null.
            Boolean success = (Boolean) result;
            if (isActivityGone())
                return false;
            if (success) {
                int state = -1;
                // An exact-case type match picks the toast: Train and Car have their own messages,
                // while Private car, Bus and any other type show Done. Example: "Bus" maps to 3,
                // which reaches the default message.
                switch (transportType) {
                    case "Train":
                        state = 0;
                        break;
                    case "Car":
                        state = 1;
                        break;
                    case "Private car":
                        state = 2;
                        break;
                    case "Bus":
                        state = 3;
                        break;
                }
                switch (state) {
                    case 0:
                        GuideUtils.showShortToast(getActivity(), getString(R.string.The_train_has_been_deleted));
                        break;
                    case 1:
                        GuideUtils.showShortToast(getActivity(), getString(R.string.The_car_rental_has_been_deleted));
                        break;
                    default:
                        GuideUtils.showShortToast(getActivity(), getString(R.string.Done));
                        break;
                }
                String oriTransportType = transportType;
                // The deletion listener is told first, then the dialog is closed.
                notifyTransportDeleted();
                notifyTransportChanged();
            } else {
                AppNavigator.sendSupportEmail((BaseMtripActivity) getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
            }
            return success;
        }

        /**
         * Deletes by the stored record's id and then fetches the voyage. Any non-null response
         * counts as success; no stored data or an exception gives false.
         */
        private Boolean saveTransport() {
            try {
                String transportData = getTransportData();
                if (!StringUtils.isEmpty(transportData)) {
                    org.json.JSONObject infos = new org.json.JSONObject(transportData);
                    SharePostDao.getInstance(getContext());
                    AppSettings.reset();
                    if (TransportApi.deleteTransport(getContext(), -1, infos.optInt("id")) != null) {
                        VoyageSync.fetchVoyage(-1, (BaseMtripActivity) getActivity());
                        return true;
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            return false;
        }

    }

    /**
     * Implemented by the activity or parent fragment that hosts the form; the save and delete
     * paths look for it on the activity first.
     */
    public interface TransportFormListener {
        void onSaved();
        void onDismissed();
        void onDeleted();
    }
}
