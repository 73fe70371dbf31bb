package com.velbevik.view.component;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Two toggle buttons acting as one switch (e.g. kilometres / miles): exactly one is checked.
 */
public class ToggleSwitchPair {

    /**
     * Asked when its toggle is tapped while not checked.
     */
    public interface OnToggleClickListener {
        /**
         * @return true to move the switch to this toggle, false to leave it as it was
         */
        boolean onToggleClick();
    }

    public final ToggleButton firstToggle;
    public final ToggleButton secondToggle;
    private OnToggleClickListener onFirstClickListener;
    private OnToggleClickListener onSecondClickListener;

    public ToggleSwitchPair(ToggleButton firstToggle, ToggleButton secondToggle) {
        this.firstToggle = firstToggle;
        this.secondToggle = secondToggle;
        firstToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleClicked(true);
            }
        });
        secondToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleClicked(false);
            }
        });
        setFirstChecked(true);
    }

    public void setOnFirstClickListener(OnToggleClickListener listener) {
        this.onFirstClickListener = listener;
    }

    public void setOnSecondClickListener(OnToggleClickListener listener) {
        this.onSecondClickListener = listener;
    }

    /**
     * Checks the first toggle (true) or the second (false), without asking the listeners.
     */
    public void setFirstChecked(boolean firstChecked) {
        firstToggle.setChecked(firstChecked);
        secondToggle.setChecked(!firstChecked);
    }

    public boolean isFirstChecked() {
        return firstToggle.isChecked();
    }

    /**
     * Label of the first toggle in both states.
     */
    public void setFirstText(CharSequence text) {
        setText(firstToggle, text);
    }

    public void setSecondText(CharSequence text) {
        setText(secondToggle, text);
    }

    private static void setText(ToggleButton toggle, CharSequence text) {
        toggle.setTextOn(text);
        toggle.setTextOff(text);
        toggle.setText(text);
    }

    /**
     * The tap has already flipped the tapped toggle; the pair is then set to one checked toggle.
     */
    private void onToggleClicked(boolean first) {
        ToggleButton tapped = first ? firstToggle : secondToggle;
        // unchecked by the tap: it was the checked one, and a tap on it changes nothing
        if (!tapped.isChecked()) {
            setFirstChecked(first);
            return;
        }
        OnToggleClickListener listener = first ? onFirstClickListener : onSecondClickListener;
        boolean accepted = listener == null || listener.onToggleClick();
        setFirstChecked(accepted == first);
    }
}
