/*
 * Shares a link to the trip dashboard as a styled HTML card. Message 143 is posted to the activity
 * before work starts. Off the UI thread, the template is filled with the guide's web URL, a
 * localized dashboard title and the download-link footer. On completion, postArg(143) is sent and
 * the chooser opens. The activity must be non-null when the task runs, since onPreExecute calls it
 * before any check.
 */
package com.velbevik.share;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

public final class SyncPageTask extends AsyncTask {
    final Database database;
    final BaseMtripActivity baseActivity;

    public SyncPageTask(final Database database, final BaseMtripActivity baseActivity) {
        this.database = database;
        this.baseActivity = baseActivity;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Sent before the background work; the matching postArg(143) is skipped if the activity is
        // finishing by the end.
        baseActivity.postEmptyMessage(143);
    }

    @Override
    protected final Object doInBackground(Object[] none) {
        return buildDashboardIntent();
    }

    @Override
    protected final void onPostExecute(Object shoutIntent) {
        super.onPostExecute(((Intent) shoutIntent));
        // A destroyed or finishing activity gets neither the postArg call nor a chooser.
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        baseActivity.postArg(143);
        ShareUtils.startChooser(baseActivity, (Intent) shoutIntent);
    }

    private Intent buildDashboardIntent() {
        try {
            final Intent journalIntent = new Intent(Intent.ACTION_SEND);
            journalIntent.setType("text/html");

            // All three copies of TRIP_JOURNAL_LINK_TAG, two hrefs and the visible link, get the
            // same URL from one replaceAll.
            String uiHtml = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
            uiHtml = uiHtml.replaceAll("TRIP_JOURNAL_LINK_TAG", ("https://" + GuideUtils.getGuideWebUrl(database)));
            uiHtml = uiHtml.replaceAll("TRIP_NAME_TAG", baseActivity.getString(R.string.My_trip_dashboard));
            uiHtml = uiHtml.replaceAll("SEND_VIA_TAG", GuideUtils.buildDownloadLinkHtml(database));

            final CharSequence text = AppUtils.fromHtml(uiHtml);
            journalIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The subject is a separate localized string from the card title, so the two can
            // differ.
            journalIntent.putExtra(Intent.EXTRA_SUBJECT, baseActivity.getString(R.string.Check_out_my_trip_dashboard__));

            return journalIntent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Any error, including a failed database lookup, is logged and yields null, so no
            // chooser is shown.
            return null;
        }
    }
}
