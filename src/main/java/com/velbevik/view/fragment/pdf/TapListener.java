package com.velbevik.view.fragment.pdf;

import android.view.View;

import uk.co.senab.photoview.d_2;

/**
 * One shared, stateless instance is enough because taps do nothing.
 */
final class TapListener implements d_2.d_3 {
    public static final TapListener INSTANCE = new TapListener();

    public TapListener() {
    }

    @Override public void a(View view) {
        // Taps on the page are ignored.
    }
}
