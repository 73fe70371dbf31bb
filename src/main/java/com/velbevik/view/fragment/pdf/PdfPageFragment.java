/*
 * Displays one PDF page as a zoomable bitmap inside a pager. newInstance stores the page index and
 * the bitmap width, height and config in the arguments, and onCreate reads them back.
 * onViewCreated attaches a PhotoViewAttacher to the image and starts a PageRenderTask. That task
 * takes a PageProvider from the parent fragment or else the activity, opens and renders the page
 * on a background thread, closes it, and then sets the bitmap if the fragment is still alive.
 * onDestroy cancels the task and releases the image and attacher.
 */
package com.velbevik.view.fragment.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.fragment.BaseMtripFragment;

import es.voghdev.pdfviewpager.library.adapter.PdfScale;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class PdfPageFragment extends BaseMtripFragment implements PhotoViewAttacher.OnPhotoTapListener {

    private int pageWidth;
    private int pageHeight;
    private Bitmap.Config bitmapConfig;

    /**
     * Never set from the arguments; its scale and centre give the attacher its starting zoom.
     */
    private PdfScale pageSize = new PdfScale();

    private int pageIndex;

    private ImageView imageView;
    private PhotoViewAttacher photoView;

    private AsyncTask<Void, Void, Bitmap> renderTask;

    public interface PageProvider {
        PdfRenderer.Page openPage(int pageIndex);
        String getFileName();
    }

    public static PdfPageFragment newInstance(int pageIndex, es.voghdev.pdfviewpager.library.adapter.PdfRendererParams pageSize) {
        PdfPageFragment fragment = new PdfPageFragment();

        Bundle args = new Bundle();
        args.putInt("position", pageIndex);
        args.putInt("width", pageSize.getWidth());
        args.putInt("height", pageSize.getHeight());
        // The config is stored by enum name and turned back by Bitmap.Config.valueOf in onCreate,
        // so ARGB_8888 round-trips as "ARGB_8888".
        args.putString("config", pageSize.getConfig().name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment is created through newInstance, because missing arguments or
        // a missing config name would throw here.
        Bundle args = getArguments();
        pageWidth = args.getInt("width");
        pageHeight = args.getInt("height");
        bitmapConfig = Bitmap.Config.valueOf(args.getString("config"));

        pageIndex = args.getInt("position");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling before the views are released stops a late render from reaching them;
        // cancel(true) also interrupts the background thread if it is running.
        if(renderTask != null) {
            renderTask.cancel(true);
            renderTask = null;
        }
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }
        if(photoView != null) {
            photoView.cleanup();
        }
        photoView = null;
        pageSize = null;
        bitmapConfig = null;

        photoView = null;
    }

    /**
     * Taps on the page, like those around it (TapListener), do nothing.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        photoView = new PhotoViewAttacher(imageView);
        // The final false applies the starting zoom without animation.
        photoView.setScale(pageSize.getScale(), pageSize.getCenterX(), pageSize.getCenterY(), false);

        photoView.setOnPhotoTapListener(this);
        photoView.setOnViewTapListener(TapListener.INSTANCE);

        new Diagnostics();

        // The parent fragment takes precedence over the activity. With neither acting as a
        // provider, nothing is rendered and the image stays empty.
        PageProvider provider = null;
        if (getParentFragment() instanceof PageProvider) {
            provider = (PageProvider) getParentFragment();
        } else if (getActivity() instanceof PageProvider) {
            provider = (PageProvider) getActivity();
        }
        if (provider == null) {
            return;
        }

        // A task started for an earlier view of this fragment is cancelled, so only the newest
        // task delivers a bitmap.
        if (renderTask != null) {
            renderTask.cancel(true);
        }

        renderTask = new PageRenderTask(provider, pageIndex, this);
        renderTask.execute();
    }

    /**
     * The task is static and holds weak references, so a pending render does not keep the fragment
     * or its provider in memory.
     */
    static final class PageRenderTask extends AsyncTask<Void, Void, Bitmap> {

        PageRenderTask(PageProvider parent, int pageIndex, PdfPageFragment fragment) {
            helper = new Diagnostics();
            parentRef = new WeakReference<>(parent);
            fragmentRef = new WeakReference<>(fragment);
            this.pageIndex = pageIndex;
        }

        private final Diagnostics helper;

        private final WeakReference<PageProvider> parentRef;
        private final WeakReference<PdfPageFragment> fragmentRef;
        private final int pageIndex;

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return renderPage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            super.onPostExecute(bitmap);

            PdfPageFragment fragment = fragmentRef.get();

            // The update is skipped if the fragment was collected, the task was cancelled or the
            // activity is gone. A null bitmap from a failed render still reaches setImageBitmap
            // and clears the image.
            if (fragment == null || isCancelled() || fragment.isActivityGone()) {
                return;
            }
            // These views are set to null in onDestroy, so they are checked again here.
            if (fragment.imageView == null || fragment.photoView == null) {
                return;
            }

            fragment.imageView.setImageBitmap(bitmap);
            fragment.photoView.update();
        }

        private Bitmap renderPage() {

            PageProvider provider = null;
            try {
                provider = parentRef.get();

                PdfPageFragment fragment = fragmentRef.get();
                // Either reference may have been cleared while the task waited to run.
                if (fragment == null || provider == null) {
                    return null;
                }
                PdfRenderer.Page page = provider.openPage(pageIndex);
                if (page == null) {
                    return null;
                }
                Bitmap bitmap;
                try {
                    // The size comes from the arguments. For example, a 595 by 842 point first
                    // page at zoom 2 gives a 1190 by 1684 bitmap, as computed in
                    // PdfViewerFragment.
                    bitmap = Bitmap.createBitmap(fragment.pageWidth, fragment.pageHeight, fragment.bitmapConfig);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    // PdfRenderer allows only one open page at a time, so the page is closed as soon
                    // as it has been drawn or drawing has failed.
                    page.close();
                }

                return bitmap;

            } catch (final Exception er) {
                AppUtils.logError(er, false);
                return null;

            } catch (OutOfMemoryError er) {

                // The file name is reported only when a provider was obtained.
                if(provider != null) {
                    Analytics.logEvent("Memory issue while loading "+provider.getFileName());
                }
                AppUtils.logError(er, false);
                return null;
            }
        }
    }
}
