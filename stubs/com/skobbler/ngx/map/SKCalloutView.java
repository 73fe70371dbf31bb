/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKCalloutView, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.widget.FrameLayout;

public class SKCalloutView extends FrameLayout {
    public SKCalloutView(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
