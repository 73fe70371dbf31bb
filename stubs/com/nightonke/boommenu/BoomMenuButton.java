/*
 * Stand-in for com.nightonke.boommenu.BoomMenuButton of BoomMenu (com.nightonke:boommenu) as changed by the
 * app, which no registry serves. Plain stand-in, no animation: the menu shows as a plain button (its layout
 * children, such as the icon view the app sets, or else its one button's word, or "+"); a tap shows the
 * buttons built from the builders in a plain dialog, and a tap on one hands it to the OnBoomListener.
 */
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;

public class BoomMenuButton extends FrameLayout {
    private static final int DEFAULT_COLOR = 0xFF1E6FA8, DEFAULT_PRESSED = 0xFF0F4A73;
    public final ArrayList<BoomButtonBuilder> builders = new ArrayList<>();
    private PiecePlaceEnum piecePlaceEnum;
    private ButtonPlaceEnum buttonPlaceEnum;
    private OnBoomListener onBoomListener;
    private ViewGroup parent;
    private boolean autoBoom;
    private TextView label;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(states(DEFAULT_COLOR, DEFAULT_PRESSED));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boom();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0) {
            label = new TextView(getContext());
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setPadding(24, 12, 24, 12);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            showLabel();
        }
    }

    private void showLabel() {
        if (label == null) return;
        BoomButtonBuilder only = builders.size() == 1 ? builders.get(0) : null;
        if (only != null && only.normalTextRes != 0) label.setText(only.normalTextRes);
        else label.setText("+");
    }

    /** Opens the menu: one button a builder, its text and colours; a tap closes it and hands that button on. */
    public void boom() {
        if (builders.isEmpty()) return;
        final Dialog dialog = new Dialog(getContext());
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (final BoomButtonBuilder builder : builders) {
            Button button = new Button(getContext());
            if (builder.normalTextRes != 0) button.setText(builder.normalTextRes);
            button.setTextColor(Color.WHITE);
            button.setBackground(states(builder.normalColor != 0 ? builder.normalColor : DEFAULT_COLOR,
                    builder.highlightedColor != 0 ? builder.highlightedColor : DEFAULT_PRESSED));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (onBoomListener != null) onBoomListener.onClicked(new BoomButton(getContext(), builder));
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(16, 8, 16, 8);
            column.addView(button, params);
        }
        dialog.setContentView(column);
        dialog.show();
    }

    private static StateListDrawable states(int normal, int pressed) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        states.addState(new int[0], new ColorDrawable(normal));
        return states;
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
        showLabel();
    }

    public void clearBuilders() {
        builders.clear();
        showLabel();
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
