/*
 * Shares one stored picture as an image attachment. Off the UI thread, the short picture name
 * given at construction is resolved to a full path through StoragePaths, and
 * ShareUtils.createImageIntent wraps that file in a SEND intent. Back on the UI thread, the share
 * is logged to both trackers, postArg(143) is sent and the chooser opens.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.view.BaseMtripActivity;

public final class PictureTask extends AsyncTask {

    private final BaseMtripActivity baseActivity;
    private final String simplePictureName;

    public PictureTask(final BaseMtripActivity baseActivity, final String simplePictureName) {
        this.baseActivity = baseActivity;
        this.simplePictureName = simplePictureName;
    }

    @Override protected final void onPreExecute() {
        super.onPreExecute();
        baseActivity.postEmptyMessage(143);
    }

    @Override protected final Object doInBackground(Object[] none) {
        return buildPictureIntent();
    }

    @Override protected final void onPostExecute(Object pictureIntent) {
        super.onPostExecute(((Intent) pictureIntent));
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        baseActivity.getApplicationContext();
        // Tracking runs only when the activity is still alive, so shares abandoned by a closing
        // screen are not counted.
        EventTracker.logEvent("picture", "email", -1);
        AnalyticsTracker.trackEvent("Picture", "Share", "Email", false, false, baseActivity.getApplicationContext());
        baseActivity.postArg(143);
        ShareUtils.startChooser(baseActivity, (Intent) pictureIntent);
    }

    private Intent buildPictureIntent() {
        try {
            final Context applicationContext = baseActivity.getApplicationContext();
            final String pictureName = StoragePaths.getInstance(applicationContext).getPicturePath(simplePictureName);
            // createImageIntent returns an intent even when the file URI can't be built, so only a
            // failed path lookup yields null.
            return ShareUtils.createImageIntent(pictureName, applicationContext);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
