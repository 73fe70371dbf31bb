package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.tools.FontUtils;

/**
 * An action of a place's page (favourite, in the itinerary, visited, map, directions): an
 * icon-font glyph over a label, the glyph and colour following the on/off state.
 */
public class PoiButtonIconTextViewToggle extends LinearLayout {

    /**
     * Whether the toggle is on.
     */
    public boolean checked;

    private final TextView iconView;
    private final TextView labelView;
    private String checkedIcon = "";
    private String uncheckedIcon = "";

    public PoiButtonIconTextViewToggle(Context context) {
        this(context, null);
    }

    public PoiButtonIconTextViewToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new TextView(context);
        iconView.setGravity(Gravity.CENTER);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        if (!isInEditMode()) {
            iconView.setTypeface(FontUtils.getIconTypeface(context));
        }
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelView.setSingleLine();
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    /**
     * The label and the glyphs shown when on and when off.
     */
    public void setup(String label, String checkedIcon, String uncheckedIcon) {
        labelView.setText(label);
        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;
        refresh();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Lets go of the click listener when the page goes away.
     */
    public void onDestroy() {
        setOnClickListener(null);
    }

    private void refresh() {
        iconView.setText(checked ? checkedIcon : uncheckedIcon);
        int color = ContextCompat.getColor(getContext(), checked ? R.color.component_accent : R.color.component_text);
        iconView.setTextColor(color);
        labelView.setTextColor(color);
    }
}
