/*
 * Holds the helpers used by the share tasks: two chooser launchers, one for activities and one for
 * fragments, and a builder for image SEND intents that picks a content or file URI by platform
 * level. It also holds a ready-made background task for sharing a trip picture. Every task in this
 * package ends by passing its intent, possibly null, to startChooser. That is where null results
 * and missing receiver apps are absorbed.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.velbevik.database.ImageUtils;
import com.velbevik.guides.R;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

public final class ShareUtils {

    public static void startChooser(final FragmentActivity activity, final Intent intent) {
        // Null intents from failed tasks end here silently, and a finishing activity is skipped.
        if ((activity == null) || activity.isFinishing() || (intent == null)) {
            return;
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Share)));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            GuideUtils.showLongToast(activity, "No app available for this action");
        }
    }

    public static void startChooser(final Fragment fragment, final Intent intent) {
        // Unlike the activity version, this one does not check whether the host is finishing; only
        // a null fragment or intent is skipped.
        if ((fragment == null) || (intent == null)) {
            return;
        }
        try {
            fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.Share)));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            GuideUtils.showLongToast(fragment.getActivity(), "No app available for this action");
        }
    }

    public static Intent createImageIntent(final String simplePictureName, final Context applicationContext) {
        final Intent contactIntent = new Intent(Intent.ACTION_SEND);
        try {
            contactIntent.setType("image/*");
            // The argument is used as a full file path as given, not resolved against any folder.
            final File file = new File(simplePictureName);
            // From Android N on, files must be shared through a content URI
            contactIntent.putExtra(Intent.EXTRA_STREAM,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(applicationContext, "com.velbevik.guides.provider", file)
                            : Uri.fromFile(file));
        } catch (Exception e) {
            // On failure the error is logged and the intent is still returned, with its image type
            // but no EXTRA_STREAM.
            AppUtils.logError(e, false);
        }
        return contactIntent;
    }

    public static void shareTripPicture(final BaseMtripActivity baseActivity, final String path) {
        // The anonymous task is created and executed at once, capturing the activity and path. It
        // follows the same steps as PictureTask but resolves the path through
        // ImageUtils.resolvePath instead of StoragePaths.
        new AsyncTask() {
            @Override protected final void onPreExecute() {
                super.onPreExecute();
                baseActivity.postEmptyMessage(143);
            }

            @Override protected final Object doInBackground(Object[] none) {
                return buildImageIntent();
            }

            @Override protected final void onPostExecute(Object attachIntent) {
                super.onPostExecute(((Intent) attachIntent));
                if ((baseActivity == null) || baseActivity.isFinishing()) {
                    return;
                }
                baseActivity.getApplicationContext();
                EventTracker.logEvent("picture", "email", -1);
                AnalyticsTracker.trackEvent("Picture", "Share", "Email", false, false, baseActivity.getApplicationContext());
                baseActivity.postArg(143);
                startChooser(baseActivity, (Intent) attachIntent);
            }

            private Intent buildImageIntent() {
                try {
                    final Context applicationContext = baseActivity.getApplicationContext();
                    final String simplePictureName = ImageUtils.resolvePath(path, applicationContext);
                    return createImageIntent(simplePictureName, applicationContext);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        }.execute();
    }
}
