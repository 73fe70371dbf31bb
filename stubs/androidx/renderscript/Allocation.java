/*
 * Stand-in for androidx.renderscript.Allocation of support-mode RenderScript, which the build tools make and
 * no registry serves. The blur is done in plain Java.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

/** Pixels of a bitmap, as ARGB ints. */
public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
