package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.ImageUtils;
import com.velbevik.guides.R;
import com.velbevik.http.ServerSetting;
import com.velbevik.image.ImageUrls;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts pictures into image views, off the main thread. A picture is looked up on the device
 * first; a downloaded one is kept under the given name, so it is there offline next time. An
 * {@link ImageViewWithCallBack} is told how the load ended. A view reused for another row only
 * gets the picture asked for last.
 */
public final class PictureLoader {

    private static final AtomicLong SEQUENCE = new AtomicLong();
    /** Three workers; more urgent loads first, then in order of asking. */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static OkHttpClient httpClient;

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private PictureLoader() {
    }

    /**
     * Shows <code>dir/key</code> when that file exists, else downloads <code>url</code>, keeps it
     * as <code>dir/key</code> and shows it.
     */
    public static void load(String key, String url, ImageView view, String dir) {
        load(key, url, view, dir, Priority.NORMAL);
    }

    public static void load(String key, String url, ImageView view, String dir, Priority priority) {
        if (view == null) {
            return;
        }
        final File file = StringUtils.isEmpty(key) || StringUtils.isEmpty(dir) ? null : new File(dir, key);
        if ((file == null || !file.isFile()) && StringUtils.isEmpty(url)) {
            load(view);
            return;
        }
        EXECUTOR.execute(new Job(view, file, url, priority));
    }

    /**
     * Shows a picture stored on the device: a journal photo of the user when
     * <code>isJournal</code>, else a picture of the guide.
     */
    public static void load(String fileName, ImageView view, boolean isJournal) {
        if (view == null) {
            return;
        }
        if (StringUtils.isEmpty(fileName)) {
            load(view);
            return;
        }
        final Context context = view.getContext();
        final File file = new File(isJournal ? ImageUtils.resolvePath(fileName, context)
                : StoragePaths.getInstance(context).getPicturesDir() + "/" + fileName);
        load(file.getName(), null, view, file.getParent());
    }

    /**
     * Shows a picture of the guide; when it is not on the device it is fetched from the picture
     * host by its sharing id (0 or less: none) and stored with the guide's pictures.
     */
    public static void load(ImageView view, String picture, int pictureId) {
        if (view == null) {
            return;
        }
        if (StringUtils.isEmpty(picture)) {
            load(view);
            return;
        }
        final File file = new File(StoragePaths.getInstance(view.getContext()).getPicturesDir(), picture);
        load(file.getName(), pictureId > 0 ? ImageUrls.buildImageUrl(pictureId, picture) : null, view, file.getParent());
    }

    /**
     * There is no picture for the view: an earlier load into it is dropped, the view is emptied
     * and its callback is told of the failure.
     */
    public static void load(ImageView view) {
        if (view == null) {
            return;
        }
        view.setTag(R.id.picture_loader_job, null);
        view.setImageDrawable(null);
        if (view instanceof ImageViewWithCallBack) {
            ((ImageViewWithCallBack) view).notifyFailed();
        }
    }

    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = ServerSetting.apply(new OkHttpClient.Builder())
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    private static final class Job implements Runnable, Comparable<Job> {
        private final ImageView view;
        private final File file;
        private final String url;
        private final int priority;
        private final long sequence = SEQUENCE.incrementAndGet();
        private final int targetSize;

        Job(ImageView view, File file, String url, Priority priority) {
            this.view = view;
            this.file = file;
            this.url = url;
            this.priority = priority.ordinal();
            // Decoded to about the screen's width at most.
            this.targetSize = Math.max(view.getWidth(), view.getResources().getDisplayMetrics().widthPixels);
            view.setTag(R.id.picture_loader_job, this);
        }

        @Override
        public int compareTo(Job other) {
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                File source = file;
                if (source == null || !source.isFile()) {
                    source = download();
                }
                if (source != null) {
                    bitmap = decode(source);
                    if (source != file) {
                        source.delete();
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                AppUtils.logError(e, false);
            }
            final Bitmap result = bitmap;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (view.getTag(R.id.picture_loader_job) != Job.this) {
                        // the view was given another picture meanwhile
                        return;
                    }
                    view.setTag(R.id.picture_loader_job, null);
                    if (result != null) {
                        view.setImageBitmap(result);
                        if (view instanceof ImageViewWithCallBack) {
                            ((ImageViewWithCallBack) view).notifyLoaded();
                        }
                    } else {
                        load(view);
                    }
                }
            });
        }

        /**
         * Downloads the URL into the kept file, or into a temporary one without a name to keep.
         */
        private File download() throws Exception {
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            File target = file;
            if (target == null) {
                target = File.createTempFile("picture", ".tmp", view.getContext().getCacheDir());
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return null;
                }
            }
            File partial = new File(target.getPath() + "." + sequence + ".part");
            try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    target.delete();
                    return null;
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } catch (Exception e) {
                partial.delete();
                if (target != file) {
                    target.delete();
                }
                throw e;
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                return null;
            }
            return target;
        }

        private Bitmap decode(File source) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= targetSize) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(source.getPath(), options);
        }
    }
}
