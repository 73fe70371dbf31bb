package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The compass arrow of a POI page: its text is the arrow, turned towards the POI.
 */
public class CompassView extends AppCompatTextView {

    public CompassView(Context context) {
        super(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the arrow by the angle, in degrees clockwise from the top.
     */
    public void setNorthOrientation(float degrees) {
        setRotation(degrees);
    }
}
