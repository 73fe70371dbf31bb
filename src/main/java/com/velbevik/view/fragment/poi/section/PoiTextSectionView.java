/*
 * Fills the POI section with text rather than a flag. onResult writes the value into the section's
 * text view and shows the section only when that text is not empty.
 */
package com.velbevik.view.fragment.poi.section;

import android.view.View;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;

/**
 * The section of a POI page showing a text; it hides without one.
 */
public final class PoiTextSectionView extends PoiSectionView {

    public PoiTextSectionView(View root, Object owner) {
        super(root, owner);
    }

    @Override
    public void onResult(Object value) {
        // Once onFinished has cleared the section, later results are ignored.
        if (section == null) {
            return;
        }
        // A value that is not text counts as none, so the text view is cleared.
        CharSequence text = value instanceof CharSequence ? (CharSequence) value : null;
        TextView textView = (TextView) section.findViewById(R.id.poiSectionTV);
        if (textView != null) {
            textView.setText(text);
        }
        section.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
