/*
 * Wraps an EditTextMtrip in a frame and watches its text: every change goes to the text-change
 * listener, and after a typing pause a geocoder search for the trimmed text is posted. lookUp runs
 * the search in an AsyncTask and shows up to five address lines in a popup under the field;
 * picking one writes the line back through setValue and hands the listener an AddressPlace. The
 * settingValue flag, raised by setText and setValue, keeps text set from code from starting a
 * search.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.transport.PlaceSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * An address field: an {@link EditTextMtrip} whose typing is reported as it happens and that
 * proposes matching addresses (looked up with the device geocoder) under it; the address picked
 * goes to a {@link PlaceSearch.PlaceListener} as a place.
 */
public class EditTextAutoCompleteTVMtrip extends FrameLayout {

    /**
     * Told of each change of the typed text.
     */
    public interface OnTextChangeListener {
        void onTextChanged(Editable text);
    }

    /** Letters typed before addresses are looked up. */
    private static final int MIN_QUERY_LENGTH = 3;
    /** Pause in typing before the look-up starts. */
    private static final long QUERY_DELAY_MS = 400;

    public final EditTextMtrip inputField;
    private OnTextChangeListener onTextChange;
    private PlaceSearch.PlaceListener placeListener;
    private ListPopupWindow suggestions;
    private boolean settingValue;
    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            // The text is read when the delayed run fires, not when it was posted, so the latest
            // typing is searched.
            lookUp(inputField.getText() == null ? "" : inputField.getText().toString().trim());
        }
    };

    public EditTextAutoCompleteTVMtrip(Context context) {
        this(context, null);
    }

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same XML attributes reach the inner field; its id is cleared so it does not share
        // any id those attributes also give the outer view.
        inputField = new EditTextMtrip(context, attrs);
        inputField.setId(View.NO_ID);
        addView(inputField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onTextChange != null) {
                    onTextChange.onTextChanged(s);
                }
                // Each change cancels the pending search, so one starts only after 400 ms without
                // typing: typing a fourth letter 200 ms after the third gives a single search for
                // all four.
                removeCallbacks(search);
                // Searches need a user edit with focus, a listener that allows searching and at
                // least three letters after trimming.
                if (!settingValue && inputField.hasFocus() && placeListener != null
                        && !placeListener.isPlaceSearchDisabled() && s.toString().trim().length() >= MIN_QUERY_LENGTH) {
                    postDelayed(search, QUERY_DELAY_MS);
                }
            }
        });
    }

    public Editable getText() {
        return inputField.getText();
    }

    public void setText(CharSequence text) {
        // The watcher runs inside setText, so the flag is up while it checks.
        settingValue = true;
        inputField.setText(text);
        settingValue = false;
    }

    public void setValue(CharSequence value) {
        settingValue = true;
        inputField.setValue(value);
        settingValue = false;
    }

    public void setHint(CharSequence hint) {
        inputField.setHint(hint);
    }

    public void setCleanBtnOnClickListener(View.OnClickListener listener) {
        inputField.setCleanBtnOnClickListener(listener);
    }

    public void setOnTextChange(OnTextChangeListener listener) {
        this.onTextChange = listener;
    }

    /**
     * Who gets the place the user picks for the typed address.
     */
    public void setOnPlaceEvent(PlaceSearch.PlaceListener listener) {
        this.placeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputField.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending search and any open popup once the view leaves the window.
        removeCallbacks(search);
        if (suggestions != null) {
            suggestions.dismiss();
        }
        super.onDetachedFromWindow();
    }

    private void lookUp(final String query) {
        // Rechecked here because the text may have changed during the delay; without a geocoder on
        // the device nothing happens and no loading is shown.
        if (placeListener == null || query.length() < MIN_QUERY_LENGTH || !Geocoder.isPresent()) {
            return;
        }
        placeListener.onLoadingChanged(true);
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    // Asks for at most five matches; failures such as no network are logged and
                    // give null.
                    return new Geocoder(getContext()).getFromLocationName(query, 5);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                // A listener cleared meanwhile means no loading-off call and no popup.
                if (placeListener == null) {
                    return;
                }
                placeListener.onLoadingChanged(false);
                // Loading is turned off even when nothing was found; the popup is only shown while
                // the view is attached, since it anchors to the field.
                if (addresses != null && !addresses.isEmpty() && isAttachedToWindow()) {
                    showSuggestions(addresses);
                }
            }
        }.execute();
    }

    private void showSuggestions(final List<Address> addresses) {
        List<String> lines = new ArrayList<>();
        for (Address address : addresses) {
            lines.add(addressLine(address));
        }
        // The popup is made once and reused; its adapter and click listener are replaced on each
        // result, as the listener captures this result's list, which is in the same order as the
        // lines.
        if (suggestions == null) {
            suggestions = new ListPopupWindow(getContext());
            suggestions.setAnchorView(inputField);
        }
        suggestions.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines));
        suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                suggestions.dismiss();
                Address address = addresses.get(position);
                // Set through setValue so the filled-in line does not start a new search.
                setValue(addressLine(address));
                if (placeListener != null) {
                    placeListener.onPlaceSelected(new AddressPlace(address));
                }
            }
        });
        suggestions.show();
    }

    private static String addressLine(Address address) {
        // An address with no lines has a max index of -1; then the feature name, else the
        // locality, is used, which may still be null.
        if (address.getMaxAddressLineIndex() >= 0) {
            return address.getAddressLine(0);
        }
        return address.getFeatureName() != null ? address.getFeatureName() : address.getLocality();
    }

    /**
     * A place made from a geocoder address.
     */
    private static final class AddressPlace extends Place {
        private final Address address;

        AddressPlace(Address address) {
            this.address = address;
        }

        @Override
        public String getName() {
            return address.getFeatureName();
        }

        @Override
        public String getAddress() {
            return addressLine(address);
        }

        @Override
        public LatLng getLatLng() {
            // Null unless both latitude and longitude are present.
            return address.hasLatitude() && address.hasLongitude() ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
        }

        @Override
        public Integer getUtcOffsetMinutes() {
            // The geocoder gives no UTC offset.
            return null;
        }

        @Override
        public String getPhoneNumber() {
            return address.getPhone();
        }

        @Override
        public android.net.Uri getWebsiteUri() {
            return address.getUrl() != null ? android.net.Uri.parse(address.getUrl()) : null;
        }
    }
}
