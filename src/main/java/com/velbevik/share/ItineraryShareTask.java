/*
 * Shares a link to the user's itinerary as a styled HTML card. onPreExecute posts message 143 to
 * the activity. doInBackground fills an HTML template with the itinerary URL, a localized title
 * and a download-link footer. onPostExecute sends postArg(143) and opens the chooser. The database
 * and activity are captured at construction and read from both threads. The activity must be
 * non-null when the task runs, since onPreExecute calls it before any null check.
 */
package com.velbevik.share;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

public final class ItineraryShareTask extends AsyncTask {
    final Database database;
    final BaseMtripActivity baseActivity;

    public ItineraryShareTask(final Database database, final BaseMtripActivity baseActivity) {
        this.database = database;
        this.baseActivity = baseActivity;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Sent on the UI thread before the background work starts; onPostExecute sends the
        // matching postArg(143) only if the activity is still alive.
        baseActivity.postEmptyMessage(143);
    }

    @Override
    protected final Object doInBackground(Object[] none) {
        return buildItineraryIntent();
    }

    @Override
    protected final void onPostExecute(Object shoutIntent) {
        super.onPostExecute(((Intent) shoutIntent));
        // Skips the chooser if the activity began finishing while the intent was built, so no
        // activity is started from a closing screen.
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        baseActivity.postArg(143);
        ShareUtils.startChooser(baseActivity, (Intent) shoutIntent);
    }

    private Intent buildItineraryIntent() {
        try {
            final Intent journalIntent = new Intent(Intent.ACTION_SEND);
            journalIntent.setType("text/html");

            // The template holds three placeholders. TRIP_JOURNAL_LINK_TAG appears three times, as
            // two hrefs and as the visible link text, and one replaceAll swaps every occurrence.
            String uiHtml = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
            uiHtml = uiHtml.replaceAll("TRIP_JOURNAL_LINK_TAG", ("https://" + GuideUtils.getItineraryUrl(database)));
            uiHtml = uiHtml.replaceAll("TRIP_NAME_TAG", baseActivity.getString(R.string.My_itinerary));
            uiHtml = uiHtml.replaceAll("SEND_VIA_TAG", GuideUtils.buildDownloadLinkHtml(database));

            // The HTML is converted through AppUtils.fromHtml before going into EXTRA_TEXT; the
            // subject stays a plain localized string.
            final CharSequence text = AppUtils.fromHtml(uiHtml);
            journalIntent.putExtra(Intent.EXTRA_TEXT, text);
            journalIntent.putExtra(Intent.EXTRA_SUBJECT, baseActivity.getString(R.string.Check_out_my_itinerary__));

            return journalIntent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Any error, including a failed database lookup, is logged and yields null, so no
            // chooser is shown.
            return null;
        }
    }
}
