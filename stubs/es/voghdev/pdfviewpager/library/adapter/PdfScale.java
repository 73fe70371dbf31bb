/*
 * Stand-in for es.voghdev.pdfviewpager.library.adapter.PdfScale (obfuscated as library.a.e_2) of PdfViewPager
 * (es.voghdev.pdfviewpager:library), which no registry serves.
 */
package es.voghdev.pdfviewpager.library.adapter;

public class PdfScale {
    private float scale = 1f;
    private float centerX;
    private float centerY;

    public float getScale() {
        return scale;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }
}
