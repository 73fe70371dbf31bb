/*
 * Background task that builds a support email, with the guide id in the subject and the device
 * report from AppNavigator.buildDeviceInfo in the body, and starts it on the main thread if the
 * activity is still alive.
 */
package com.velbevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;

public final class SupportEmailTask extends AsyncTask<Void, Long, Intent> {
    /**
     * Kept for the life of the task: its application context is used in the background step and
     * the activity itself starts the email.
     */
    final Activity activity;

    public SupportEmailTask(Activity activity) {
        super();
        this.activity = activity;
    }

    protected final Intent doInBackground(Void[] params) {
        return buildEmailIntent();
    }

    final protected void onPostExecute(Intent result) {
        super.onPostExecute(result);
        if (result != null) {
            try {
                // A finishing activity gets no email; an exception from startActivity is logged
                // and ignored.
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(result);
                    return;
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
                return;
            }
        }
    }

    private Intent buildEmailIntent() {
        try {
            Context context = activity.getApplicationContext();
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@guide.example", null));
            String subject = context.getString(R.string.Guide);
            AppConfig.load(context);
            email.putExtra(Intent.EXTRA_SUBJECT, subject + " " + AppConfig.guideId);
            // Unlike sendSupportEmail, the body has no error text, only blank lines followed by
            // the device report.
            String msg = "  \n\n\n\n" + AppNavigator.buildDeviceInfo(context);
            email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + String.valueOf(msg));
            return email;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
