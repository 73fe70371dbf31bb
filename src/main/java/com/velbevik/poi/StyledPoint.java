package com.velbevik.poi;

import android.text.Spanned;

/**
 * A PoiLocation carrying a label and a styled text.
 */
public final class StyledPoint extends PoiLocation {

    /**
     * Both fields start null and are set by callers after construction.
     */
    public String label;
    public Spanned styledText;

    public StyledPoint(double latitude, double longitude) { super(latitude, longitude); }
}
