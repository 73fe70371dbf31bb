/*
 * Stand-in for the Indicator (obfuscated as speedviewlib.a.a.f) of SpeedView (com.github.anastr:speedviewlib),
 * which no registry serves. Plain stand-in: the gauge keeps its speed and indicator and draws nothing.
 */
package com.github.anastr.speedviewlib.components.Indicators;

import android.content.Context;

public abstract class Indicator {
    /** The speed the indicator points at. */
    protected float speed;
    private final Context context;

    protected Indicator(Context context) {
        this.context = context;
    }

    /** Prepares the indicator after construction. */
    protected void initIndicator() {
    }

    public abstract int getIndicatorColor();

    /** The text shown for a speed. */
    public String getSpeedText(float speed) {
        return String.valueOf((int) speed);
    }
}
