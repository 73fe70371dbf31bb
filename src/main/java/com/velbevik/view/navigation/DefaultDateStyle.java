/*
 * A day-number column that DateWheel drives through setCurrentIndex. It only adds colors, using
 * the same rule as the wheel: white primary text when the task's highlight flag is set, dark grey
 * otherwise, and a light grey secondary color.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.view.component.column.ScrollableColumn;

import java.util.ArrayList;

final class DefaultDateStyle extends ScrollableColumn<String> {

    /**
     * Held only to read the highlight flag.
     */
    final DateLoadTask loadTask;

    DefaultDateStyle(DateLoadTask loadTask, ArrayList<String> values, View previous, View next, int startIndex, TextView label) {
        super(values, previous, next, startIndex, label);
        this.loadTask = loadTask;
    }

    @Override
    public final int getPrimaryColor(Context context) {
        if (loadTask.highlight) {
            return ContextCompat.getColor(context, R.color.white);
        }
        return ContextCompat.getColor(context, R.color.darkGreyColor);
    }

    @Override
    public final int getSecondaryColor(Context context) {
        if (loadTask.highlight) {
            return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
        }
        return ContextCompat.getColor(context, R.color.ultraLightGreyColor);
    }
}
