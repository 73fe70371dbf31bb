/*
 * Stand-in for es.voghdev.pdfviewpager.library.PDFViewPager of PdfViewPager
 * (es.voghdev.pdfviewpager:library), which no registry serves.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class PDFViewPager extends ViewPager {
    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
