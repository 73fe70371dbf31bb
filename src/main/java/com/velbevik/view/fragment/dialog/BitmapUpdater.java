/*
 * Wraps a PoiDetailFragment and a Bitmap so that a later run() passes both to the static
 * PoiDetailFragment.applyBitmap.
 */
package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;

final class BitmapUpdater implements Runnable {
    private final PoiDetailFragment owner;
    private final Bitmap bitmap;

    public BitmapUpdater(PoiDetailFragment owner, Bitmap result) {
        this.owner = owner;
        this.bitmap = result;
    }

    @Override
    public final void run() {
        PoiDetailFragment.applyBitmap(this.owner, this.bitmap);
    }
}
