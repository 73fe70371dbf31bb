/*
 * Hosts a pager of PdfPageFragment pages for one PDF file and serves their pages as the
 * PageProvider. onAttach reads the directory, file name and url from the arguments, and
 * onViewCreated wires the pager and the page counter label. onActivityCreated starts a background
 * task that downloads the file if it is missing or empty, opens a PdfRenderer, measures the first
 * page to size all page bitmaps, and sets a PdfPagerAdapter. The renderer and page size are shared
 * state read by the adapter and by each page through openPage, and onDestroy closes the renderer.
 */
package com.velbevik.view.fragment.pdf;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.api.FileDownloader;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.fragment.BaseMtripFragment;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PdfRendererParams;

import java.io.File;
import java.net.URI;

public final class PdfViewerFragment extends BaseMtripFragment implements PdfPageFragment.PageProvider {

    private PDFViewPager pager;

    /**
     * Multiplier from PDF points to bitmap pixels; at 2.0, a 595-point-wide page renders 1190
     * pixels wide.
     */
    protected float zoomFactor = 2.0f;
    private PdfRendererParams pageInfo;

    private TextView pageIndicator;

    private String directory, fileName, url;

    private PdfRenderer renderer;

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // With no argument bundle all three fields become empty strings, while a missing key
        // leaves that field null.
        try {
            Bundle args = getArguments();
            directory = args != null ? args.getString("path") : "";
            fileName = args != null ? args.getString("imageFileName") : "";
            url = args != null ? args.getString("url") : "";

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_viewpager, container, false);
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of pages it removes, so page fragments
     * and their bitmaps can be released as the user swipes.
     */
    public final class PdfPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public PdfPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            return PdfPageFragment.newInstance(position, pageInfo);
        }

        @Override public int getCount() {
            // The count stays 0 until openRenderer has set both the renderer and the page size.
            return renderer != null && pageInfo != null ? renderer.getPageCount() : 0;
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (PDFViewPager) view.findViewById(R.id.pdfViewPager);

        pageIndicator = (TextView) view.findViewById(R.id.currentPageTV);
        // The label stays hidden until an adapter with at least two pages exists; this first call
        // returns early because no adapter is set yet.
        pageIndicator.setVisibility(View.INVISIBLE);
        updatePageIndicator(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is 0-based, so the third page of 5 is shown with 3 and 5 filled into
                // the format string.
                updatePageIndicator(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // File checks, download and renderer setup run off the main thread. The adapter is applied
        // on the main thread only if the activity is still present.
        new AsyncTask<Void, Void, PagerAdapter>() {
            @Override
            protected PagerAdapter doInBackground(Void... voids) {
                return loadAdapter(voids);
            }

            @Override
            protected void onPostExecute(PagerAdapter adapter) {
                super.onPostExecute(adapter);

                if (isActivityGone() || adapter == null) {
                    return;
                }

                pager.setAdapter(adapter);
            }

            private PagerAdapter loadAdapter(Void[] voids) {

                try {
                    String fullPath = directory + "/" + fileName;
                    File file = new File(fullPath);
                    // A download is tried only when the file is missing or has length 0. If it is
                    // needed and fails, no adapter is created.
                    if ((!file.exists() || file.length() <= 0) && !FileDownloader.download(url, fullPath, getContext())) {
                        return null;
                    }

                    openRenderer(PdfViewerFragment.this, fullPath);

                    // renderer is still null when opening failed or the view was gone, and then no
                    // adapter is returned.
                    if (voids != null && PdfViewerFragment.this.renderer != null) {
                        return new PdfPagerAdapter(getChildFragmentManager());
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
        }.execute();

    }

    @Override
    public PdfRenderer.Page openPage(int pageIndex) {

        // Returns null before the renderer is set or after onDestroy clears it; callers close the
        // page they receive.
        return renderer != null ? renderer.openPage(pageIndex) : null;
    }

    @Override
    public String getFileName() {

        return fileName;
    }

    private void updatePageIndicator(int position) {
        if(isActivityGone() || pageIndicator == null || pager == null) {
            return;
        }

        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }

        int pageCount = adapter.getCount();

        // For 0 or 1 pages the counter stays hidden.
        if (pageCount < 2) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.setText(getString(R.string._1_DECIMAL_of__2_DECIMAL, position+1, pageCount));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        fileName =  null;
        this.url = null;
        directory = null;
        pager = null;
        pageIndicator = null;
        pageInfo = null;

        // Closing the PdfRenderer also closes the file descriptor it was created with. Errors are
        // logged and the field is cleared either way.
        if(this.renderer != null) {
            try {
                this.renderer.close();

            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        this.renderer = null;
    }

    /**
     * Runs on the background thread. It stores the renderer and page size on the fragment only
     * after confirming the pager still exists.
     */
    private static void openRenderer(final PdfViewerFragment viewerFragment, final String fullPath)  {

        new Diagnostics();

        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            Context context = viewerFragment.getContext();
            File file = new File(fullPath);

            if (file.exists()) {

                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            } else if (!fullPath.startsWith("/")) {
                File cacheDir = context.getCacheDir();

                parcelFileDescriptor = ParcelFileDescriptor.open(new File(cacheDir, fullPath), ParcelFileDescriptor.MODE_READ_ONLY);

            } else {

                URI fileUri = URI.create(String.format("file://%s", fullPath));
                Uri uri = Uri.parse(fileUri.toString());
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
            }

            PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            PDFViewPager viewPager = viewerFragment.pager;
            if (viewPager == null) {
                // The fragment was destroyed while loading, so the renderer is not kept.
                pdfRenderer.close();
                return;
            }
            viewerFragment.renderer = pdfRenderer;

            float zoomFactor = viewerFragment.zoomFactor;
            // The pager's offscreen page limit is stored as the off-screen size in the page
            // parameters.
            int renderingMode = viewPager.getOffscreenPageLimit();

            // Every page bitmap is sized from page 0. For example, a 595 by 842 point page at zoom
            // 2.0 gives 1190 by 1684 pixels.
            PdfRenderer.Page page = viewerFragment.openPage(0);

            PdfRendererParams pageSize = new PdfRendererParams();
            pageSize.setRenderQuality(zoomFactor);
            pageSize.setOffScreenSize(renderingMode);
            pageSize.setWidth((int) (page.getWidth() * zoomFactor));
            pageSize.setHeight((int) (page.getHeight() * zoomFactor));

            // Page 0 must be closed before any page fragment can open a page through this
            // renderer.
            page.close();
            viewerFragment.pageInfo = pageSize;

        } catch (Throwable e) {
            // The descriptor is closed here only when no renderer has been stored on the fragment;
            // otherwise onDestroy closes it through the renderer.
            if (parcelFileDescriptor != null && viewerFragment.renderer == null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception ignored) {
                }
            }
            // The file could not be opened as a PDF, so it is removed
            new File(fullPath).delete();
        }
    }
}
