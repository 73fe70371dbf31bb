/*
 * A scrollable column of day names that keeps a second column, the day numbers, on the same index
 * and reports moves to the selector's listener. Each override first lets the base class move. Once
 * the selector is loaded, it then copies the new index to the number column and calls the matching
 * listener method; before that, only the base class acts. Text colors follow the task's highlight
 * flag.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.view.component.column.ScrollableColumn;

import java.util.ArrayList;

final class DateWheel extends ScrollableColumn<String> {

    final DateLoadTask loadTask;

    /**
     * The day-number column, built just before this wheel.
     */
    final ScrollableColumn labelStyle;

    DateWheel(DateLoadTask loadTask, ArrayList<String> values, View previous, View next, int startIndex, TextView label, ScrollableColumn labelStyle) {
        super(values, previous, next, startIndex, label);
        this.loadTask = loadTask;
        this.labelStyle = labelStyle;
    }

    @Override
    public final void setCurrentIndex(int position) {
        super.setCurrentIndex(position);
        if (!loadTask.dateSelector.loaded) {
            // Do nothing if the view is not loaded
            return;
        }
        // setCurrentIndex does not call the listener; only next, previous and setValues do.
        labelStyle.setCurrentIndex(position);
    }

    @Override
    public final void next() {
        super.next();
        if (!loadTask.dateSelector.loaded) {
            // Do nothing if the view is not loaded
            return;
        }
        labelStyle.setCurrentIndex(getCurrentIndex());
        if (loadTask.listener != null) {
            loadTask.listener.onNext(getCurrentIndex());
        }
    }

    @Override
    public final void previous() {
        super.previous();
        if (!loadTask.dateSelector.loaded) {
            // Do nothing if the view is not loaded
            return;
        }
        labelStyle.setCurrentIndex(getCurrentIndex());
        if (loadTask.listener != null) {
            loadTask.listener.onPrevious(getCurrentIndex());
        }
    }

    @Override
    public final void updateButton(View view, boolean visible) {
        super.updateButton(view, visible);
    }

    @Override
    public final void setValues(ArrayList<String> values, int currentItem) {
        super.setValues(values, currentItem);
        if (!loadTask.dateSelector.loaded) {
            // Do nothing if the view is not loaded
            return;
        }
        // The number column is set to the requested item, while the listener receives the index
        // the base class actually settled on.
        labelStyle.setCurrentIndex(currentItem);
        if (loadTask.listener != null) {
            loadTask.listener.onSelectionChanged(getCurrentIndex());
        }
    }

    @Override
    public final int getPrimaryColor(Context context) {
        // White on highlighted backgrounds and dark grey otherwise. The secondary color is light
        // grey in both cases.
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
