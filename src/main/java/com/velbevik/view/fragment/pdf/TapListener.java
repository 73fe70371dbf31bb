/*
 * A shared tap listener for PDF page views that receives view taps and ignores them, holding no
 * state.
 */
package com.velbevik.view.fragment.pdf;

import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

final class TapListener implements PhotoViewAttacher.OnViewTapListener {
    public static final TapListener INSTANCE = new TapListener();

    public TapListener() {
    }

    @Override public void onViewTap(View view, float x, float y) {
        // Taps on the page are ignored.
    }
}
