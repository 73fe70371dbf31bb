/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKAnnotationView, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

import android.view.View;

/** The custom view an annotation is drawn with. */
public class SKAnnotationView {
    private View view;

    public void setView(View view) {
        this.view = view;
    }
}
