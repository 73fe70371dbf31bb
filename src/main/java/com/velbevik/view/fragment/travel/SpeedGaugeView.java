/*
 * A gauge indicator that colours itself from the speed field, which setSpeedValue writes. Unlike
 * SpeedGaugeLabelView, it leaves the speed text to the library's default.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

public final class SpeedGaugeView extends com.github.anastr.speedviewlib.components.Indicators.Indicator {
    private final int closedTomorrowColor;
    private final int closedTodayColor;
    private final int greenColor;

    public SpeedGaugeView(Context context) {
        super(context);
        initIndicator();
        closedTomorrowColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);
        closedTodayColor = ContextCompat.getColor(context, R.color.closedTodayColor);
        greenColor = Color.parseColor("#33AA64");
    }

    public SpeedGaugeView setSpeedValue(float f) {
        // The same field is read by getIndicatorColor() to pick the colour.
        this.speed = f;
        return this;
    }

    @Override
    public int getIndicatorColor() {
        // There are three bands: under 40 is green, 40 to 69.99… is closedTomorrowColor, and 70
        // and above is closedTodayColor. A NaN speed fails both tests and ends up green.
        if (speed >= 40 && speed < 70)
            return closedTomorrowColor;
        else if (speed >= 70)
            return closedTodayColor;
        else return greenColor;
    }
}
