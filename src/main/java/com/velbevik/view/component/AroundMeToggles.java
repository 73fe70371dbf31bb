/*
 * Keeps two toggle buttons mutually exclusive by installing its own click listeners on them, so
 * callers hook in through the setters instead of setting click listeners on the buttons, which
 * would replace that logic. Both may be off at once.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.CompoundButton;

/**
 * The "around me" and "near my gate" toggles of the airport guide: at most one is on.
 */
public class AroundMeToggles {

    public final CompoundButton aroundMeButton;
    public final CompoundButton nearGateButton;
    private View.OnClickListener aroundMeListener;
    private View.OnClickListener nearGateListener;

    public AroundMeToggles(CompoundButton aroundMeButton, CompoundButton nearGateButton) {
        this.aroundMeButton = aroundMeButton;
        this.nearGateButton = nearGateButton;
        aroundMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton has already toggled itself when onClick runs, so isChecked is
                // the new state; only turning one on clears the other.
                if (AroundMeToggles.this.aroundMeButton.isChecked()) {
                    AroundMeToggles.this.nearGateButton.setChecked(false);
                }
                // The caller's listener runs after the other toggle is cleared, so it sees the
                // final pair of states.
                if (aroundMeListener != null) {
                    aroundMeListener.onClick(v);
                }
            }
        });
        nearGateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AroundMeToggles.this.nearGateButton.isChecked()) {
                    AroundMeToggles.this.aroundMeButton.setChecked(false);
                }
                if (nearGateListener != null) {
                    nearGateListener.onClick(v);
                }
            }
        });
    }

    /**
     * Runs after a tap on "around me" has set the toggles.
     */
    public void setAroundMeListener(View.OnClickListener listener) {
        this.aroundMeListener = listener;
    }

    public void setNearGateListener(View.OnClickListener listener) {
        this.nearGateListener = listener;
    }

    /**
     * Sets the state from code without running either listener; unchecking leaves near-gate as it
     * is.
     */
    public void setAroundMeChecked(boolean checked) {
        aroundMeButton.setChecked(checked);
        if (checked) {
            nearGateButton.setChecked(false);
        }
    }
}
