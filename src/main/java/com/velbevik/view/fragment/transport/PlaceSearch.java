package com.velbevik.view.fragment.transport;

import com.google.android.libraries.places.api.model.Place;

/**
 * Place search of the address fields of the transport and travel item forms.
 */
public final class PlaceSearch {

    private PlaceSearch() {
    }

    /**
     * Told about the place picked in an address field and about the search running.
     */
    public interface PlaceListener {

        void onPlaceSelected(Place place);

        void onLoadingChanged(boolean loading);

        /**
         * True while the field must not search for places.
         */
        boolean isPlaceSearchDisabled();
    }
}
