/*
 * Stand-in for androidx.renderscript.Allocation, which no registry serves.
 * androidx.renderscript (support-mode RenderScript, made by the build tools, not a Maven artifact).
 * The blur is done in plain Java.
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
