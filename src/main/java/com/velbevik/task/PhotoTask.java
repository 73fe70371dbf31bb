package com.velbevik.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.InputStream;

/**
 * Adds a picture from the camera or the gallery to a POI off the main thread: execute(uri, poiId)
 * copies the image under the images directory and records it as a picture of the POI. The callback
 * gets the new file name, or a failure with the request code.
 */
public class PhotoTask extends AsyncTask<Object, Void, String> {

    /** Told the result of a PhotoTask. */
    public interface Callback {
        void onPhotoResult(Integer requestCode, Integer resultCode, String picture);

        void onPhotoFailed(int code);
    }

    /** A screen that shows pictures being added: told of the change, or that the wait ended. */
    public interface PhotoListener {
        boolean isFinishingActivity();

        void onPhotoChanged(Integer requestCode, Integer resultCode, String fileName);

        void cancelDialog(int requestCode);
    }

    private final int requestCode;
    private final Callback callback;
    private final Context context;

    public PhotoTask(final int requestCode, final Callback callback, final Context context) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(final Object... params) {
        try {
            final Uri uri = (Uri) params[0];
            final DatabaseMaintenance picture = new DatabaseMaintenance();
            picture.poiId = params.length > 1 && params[1] != null ? (Integer) params[1] : -1;
            picture.prepare();
            StringUtils.ensureDirectory(StoragePaths.getInstance(context).getImagesPath());
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null || !StringUtils.copyToFile(in, ImageUtils.resolvePath(picture.fileName, context))) {
                    return null;
                }
            }
            return DatabaseMaintenance.save(picture, true, SharePostDao.getInstance(context)) ? picture.fileName : null;
        } catch (final Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String fileName) {
        if (callback == null) {
            return;
        }
        if (fileName == null) {
            callback.onPhotoFailed(requestCode);
        } else {
            callback.onPhotoResult(requestCode, -1, fileName);
        }
    }
}
