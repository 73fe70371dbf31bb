/*
 * Inflates the airline field layout straight into this LinearLayout, so its views become this
 * layout's children when it is built from XML with attributes.
 */
package com.velbevik.view.fragment.flight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velbevik.guides.R;

public class AirlineFieldView extends LinearLayout {

    public AirlineFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.airline_field_view_layout, this, true);
    }
}
