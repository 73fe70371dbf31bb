package com.velbevik.view.component.column;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A one-value picker: a label shows the current value of a list, and previous / next buttons move
 * through it. The buttons are enabled only where there is a value to move to.
 *
 * @param <T> the values; the label shows their <code>toString()</code>
 */
public class ScrollableColumn<T> {

    private ArrayList<T> values;
    private final View previousView;
    private final View nextView;
    private final TextView label;
    private int currentIndex;

    public ScrollableColumn(ArrayList<T> values, View previousView, View nextView, int startIndex, TextView label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.previousView = previousView;
        this.nextView = nextView;
        this.label = label;
        if (previousView != null) {
            previousView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previous();
                }
            });
        }
        if (nextView != null) {
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }
        // Subclasses are not built yet, so their colours and hooks are not asked here.
        currentIndex = clamp(startIndex);
        if (label != null) {
            label.setText(currentText());
        }
        if (previousView != null) {
            previousView.setEnabled(currentIndex > 0);
        }
        if (nextView != null) {
            nextView.setEnabled(currentIndex < this.values.size() - 1);
        }
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, values.size() - 1));
    }

    private String currentText() {
        return values.isEmpty() ? "" : String.valueOf(values.get(currentIndex));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Shows the value at the index (kept within the list).
     */
    public void setCurrentIndex(int index) {
        currentIndex = clamp(index);
        if (label != null) {
            label.setText(currentText());
            label.setTextColor(getPrimaryColor(label.getContext()));
        }
        updateButton(previousView, currentIndex > 0);
        updateButton(nextView, currentIndex < values.size() - 1);
    }

    public void next() {
        if (currentIndex < values.size() - 1) {
            setCurrentIndex(currentIndex + 1);
        }
    }

    public void previous() {
        if (currentIndex > 0) {
            setCurrentIndex(currentIndex - 1);
        }
    }

    /**
     * Replaces the values and shows the one at the index.
     */
    public void setValues(ArrayList<T> values, int currentItem) {
        this.values = values != null ? values : new ArrayList<T>();
        setCurrentIndex(currentItem);
    }

    /**
     * Enables a button; a text button takes the primary colour, or the secondary one when it
     * cannot be used.
     */
    public void updateButton(View button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(enabled ? getPrimaryColor(button.getContext()) : getSecondaryColor(button.getContext()));
        }
    }

    /**
     * Colour of the value and of usable buttons.
     */
    public int getPrimaryColor(Context context) {
        return Color.DKGRAY;
    }

    /**
     * Colour of buttons that cannot be used.
     */
    public int getSecondaryColor(Context context) {
        return Color.LTGRAY;
    }
}
