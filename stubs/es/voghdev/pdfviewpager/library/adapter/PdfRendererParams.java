/*
 * Stand-in for es.voghdev.pdfviewpager.library.adapter.PdfRendererParams (obfuscated as library.a.d_2) of
 * PdfViewPager (es.voghdev.pdfviewpager:library), which no registry serves.
 */
package es.voghdev.pdfviewpager.library.adapter;

import android.graphics.Bitmap;

/**
 * Value holder with unchecked setters; the bitmap config stays ARGB_8888, as it has no setter.
 */
public class PdfRendererParams {
    private int width;
    private int height;
    private float renderQuality;
    private int offScreenSize;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getRenderQuality() {
        return renderQuality;
    }

    public void setRenderQuality(float renderQuality) {
        this.renderQuality = renderQuality;
    }

    public int getOffScreenSize() {
        return offScreenSize;
    }

    public void setOffScreenSize(int offScreenSize) {
        this.offScreenSize = offScreenSize;
    }

    public Bitmap.Config getConfig() {
        return config;
    }
}
