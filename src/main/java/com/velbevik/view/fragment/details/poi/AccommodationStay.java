package com.velbevik.view.fragment.details.poi;

import java.util.Date;

/**
 * One stay at an accommodation: its start and end dates and the UTC offset of the place, or null
 * when it is not known.
 */
public final class AccommodationStay {
    public final Date[] dates;
    public final Double utcOffset;

    public AccommodationStay(Date[] dates, Double utcOffset) {
        this.dates = dates;
        this.utcOffset = utcOffset;
    }
}
