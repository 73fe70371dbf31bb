/*
 * Shares user-written text as HTML, followed by the app's download-link footer. The text goes
 * through StringUtils.escapeHtml, and two line breaks separate it from the footer. The combined
 * HTML then passes through AppUtils.fromHtml into EXTRA_TEXT. The chooser opens from onPostExecute
 * if the activity is still alive.
 */
package com.velbevik.share;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

final public class WhereIWentTask extends AsyncTask {
    final BaseMtripActivity baseActivity;
    final String text;

    public WhereIWentTask(final String text, final BaseMtripActivity baseActivity) {
        this.text = text;
        this.baseActivity = baseActivity;
    }

    @Override protected final Object doInBackground(Object[] none) {
        return buildWhereIWentIntent();
    }

    @Override protected final void onPostExecute(Object shoutIntent) {
        super.onPostExecute(((Intent) shoutIntent));
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        ShareUtils.startChooser(baseActivity, (Intent) shoutIntent);
    }

    private Intent buildWhereIWentIntent() {
        try {
            final Intent shoutIntent = new Intent(Intent.ACTION_SEND);
            shoutIntent.setType("text/html");

            final String editorTextHtml = StringUtils.escapeHtml(text);
            final String emptyLine = "<br/><br/> ";

            String uiHtml = editorTextHtml + emptyLine;
            // The footer reads from the database obtained through SharePostDao, not from one
            // passed in as the link-sharing tasks do.
            uiHtml += GuideUtils.buildDownloadLinkHtml(SharePostDao.getInstance(baseActivity.getApplicationContext()));

            // This local shadows the text field; from here on, text means the converted HTML.
            final CharSequence text = AppUtils.fromHtml(uiHtml);
            shoutIntent.putExtra(Intent.EXTRA_TEXT, text);
            shoutIntent.putExtra(Intent.EXTRA_SUBJECT,
                                 baseActivity.getString(R.string.Check_out_where_I_went_during_my_trip));

            return shoutIntent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
