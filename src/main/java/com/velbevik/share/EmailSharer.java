/*
 * Builds an HTML share intent for a place off the main thread, then opens the share chooser once
 * the result comes back. doInBackground returns the intent, or null on failure, and onPostExecute
 * uses it only while the activity is still open.
 */
package com.velbevik.share;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * Shares a POI by e-mail: the arguments are its id, the "city | category" line, its description,
 * its name and its picture. The mail apps are offered in a chooser.
 */
public final class EmailSharer extends AsyncTask<Object, Void, Intent> {

    private final BaseMtripActivity activity;

    public EmailSharer(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Intent doInBackground(Object... values) {
        try {
            // Missing trailing arguments become empty text, so a call with only two values still
            // builds a mail with an empty description, name and picture.
            String place = values.length > 1 ? StringUtils.asString(values[1]) : "";
            String description = values.length > 2 ? StringUtils.asString(values[2]) : "";
            String name = values.length > 3 ? StringUtils.asString(values[3]) : "";
            String picture = values.length > 4 ? StringUtils.asString(values[4]) : "";
            StringBuilder body = new StringBuilder("<b>").append(name).append("</b><br/>").append(place)
                    .append("<br/><br/>").append(description);
            // The picture is added only when it starts with http, as a link below the description.
            if (!StringUtils.isEmpty(picture) && picture.startsWith("http")) {
                body.append("<br/><br/>").append(picture);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(body.toString()));
            return intent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        // A null intent means building failed; a finishing activity gets no chooser.
        if (intent != null && activity != null && !activity.isFinishing()) {
            ShareUtils.startChooser(activity, intent);
        }
    }
}
