/*
 * An indicator for the speed gauge library that shows the speed divided by 20 as a whole number
 * and colours itself by speed band. The band is read from the speed field, which setSpeedValue
 * writes.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

public final class SpeedGaugeLabelView extends com.github.anastr.speedviewlib.components.Indicators.Indicator {
    private final int closedTomorrowColor;
    private final int closedTodayColor;
    private final int greenColor;

    public SpeedGaugeLabelView(Context context) {
        super(context);
        initIndicator();
        closedTomorrowColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);
        closedTodayColor = ContextCompat.getColor(context, R.color.closedTodayColor);
        greenColor = Color.parseColor("#33AA64");
    }

    public SpeedGaugeLabelView setSpeedValue(float f) {
        // The same field is read by getIndicatorColor() to pick the colour.
        this.speed = f;
        return this;
    }

    @Override
    public String getSpeedText(float speedF) {
        // Casting to int truncates toward zero, so a speed of 150 gives 7.5, shown as "7", and -30
        // gives "-1".
        return String.valueOf((int) (speedF / 20));
    }

    @Override
    public int getIndicatorColor() {
        // Below 40 is green, from 40 up to but not including 70 is closedTomorrowColor, and 70 or
        // more is closedTodayColor. For example, 39.9 is green, 40 is closedTomorrowColor and 70
        // is closedTodayColor.
        if (speed >= 40 && speed < 70)
            return closedTomorrowColor;
        else if (speed >= 70)
            return closedTodayColor;
        else return greenColor;
    }
}
