/*
 * Stand-in for com.github.anastr.speedviewlib.Speedometer of SpeedView (com.github.anastr:speedviewlib),
 * which no registry serves. Plain stand-in: the gauge keeps its speed and indicator and draws nothing.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Indicators.Indicator;

public class Speedometer extends View {
    private Indicator indicator;
    private float speed;

    public Speedometer(Context context) {
        super(context);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(Indicator indicator) {
        this.indicator = indicator;
    }

    public void setSpeedAt(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }
}
