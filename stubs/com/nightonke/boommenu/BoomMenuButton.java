/*
 * Stand-in for com.nightonke.boommenu.BoomMenuButton, which no registry serves.
 * BoomMenu (com.nightonke:boommenu), as changed by the app. Plain stand-in: the menu keeps its
 * buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;

public class BoomMenuButton extends FrameLayout {
    public final ArrayList<BoomButtonBuilder> builders = new ArrayList<>();
    private PiecePlaceEnum piecePlaceEnum;
    private ButtonPlaceEnum buttonPlaceEnum;
    private OnBoomListener onBoomListener;
    private ViewGroup parent;
    private boolean autoBoom;

    public BoomMenuButton(Context context) {
        super(context);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
    }

    public void clearBuilders() {
        builders.clear();
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public void setOnBoomListener(OnBoomListener onBoomListener) {
        this.onBoomListener = onBoomListener;
    }

    /** Whether the menu opens by itself once shown. */
    public void setAutoBoom(boolean autoBoom) {
        this.autoBoom = autoBoom;
    }

    /** The view the open menu is laid over. */
    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }
}
