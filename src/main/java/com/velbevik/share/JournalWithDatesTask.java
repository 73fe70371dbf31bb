/*
 * Shares the main trip journal as an HTML card showing the journal's name, the trip's date range
 * and a link to the guide's web page. The task posts message 143 before starting. It then builds
 * the intent off the UI thread from the database given at construction. Finally it sends
 * postArg(143) and opens the chooser if the activity is still alive. The date range comes from the
 * first and last entries of the journal list, formatted with a pattern read from string resources.
 */
package com.velbevik.share;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.TaggedDate;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class JournalWithDatesTask extends AsyncTask {
    final BaseMtripActivity baseActivity;
    final Database database;

    public JournalWithDatesTask(final BaseMtripActivity baseActivity, final Database database) {
        this.baseActivity = baseActivity;
        this.database = database;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        baseActivity.postEmptyMessage(143);
    }

    @Override
    protected final Object doInBackground(Object[] shoutIntent) {
        return buildJournalWithDatesIntent();
    }

    @Override
    protected final void onPostExecute(Object journalIntent) {
        // Casting null to Intent is allowed, so a failed build still reaches this point and
        // startChooser drops it.
        super.onPostExecute((Intent) journalIntent);
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        baseActivity.postArg(143);
        ShareUtils.startChooser(baseActivity, (Intent) journalIntent);
    }

    private Intent buildJournalWithDatesIntent() {
        try {
            final Context applicationContext = baseActivity.getApplicationContext();
            final String tripPermalink = GuideUtils.getGuideWebUrl(database);
            final String subject = applicationContext.getString(R.string.My_Trip_Journal);
            // The pattern comes from resources, so each locale can order and spell the date its
            // own way. A new SimpleDateFormat is made per run, so this non-thread-safe class is
            // not shared between tasks.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(applicationContext.getString(R.string.dd_MMMM_yyyy));
            final ArrayList<TaggedDate> journalList = JournalStore.loadJournalList(database);
            Date beginTripDate = null;
            Date endTripDate = null;
            // With an empty list both dates stay null and the date part is left empty below.
            if (!journalList.isEmpty()) {
                // The first entry is taken as the start and the last as the end, which relies on
                // loadJournalList returning entries in date order. For example, a list of three
                // entries gives get(0) as begin and get(2) as end. With one entry both point to
                // the same date.
                beginTripDate = journalList.get(0);
                endTripDate = journalList.get(journalList.size() - 1);
            }
            String uiHtml = "<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"><div class=\"td\" style=\"float:left;\" ><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\">TRIP_NAME_TAG</a></div><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">TRIP_DATE_TAG</div> </div> <div class=\"tr\" style=\"clear:both;\"><div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"TRIP_JOURNAL_LINK_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">TRIP_JOURNAL_LINK_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG  </p>";
            uiHtml = uiHtml.replaceAll("TRIP_JOURNAL_LINK_TAG", "https://".concat(String.valueOf(tripPermalink)));
            // Literal replacement: a trip name may contain '$' or '\'
            uiHtml = uiHtml.replace("TRIP_NAME_TAG", JournalStore.loadMainJournal(false, database).name);
            // The dates are compared by value. Equal begin and end print one date, different
            // ones print "begin | end".
            uiHtml = uiHtml.replaceAll(
                    "TRIP_DATE_TAG",
                    ((beginTripDate == null)
                            ? ""
                            : (!beginTripDate.equals(endTripDate))
                            ? (dateFormat.format(beginTripDate) + " | " + dateFormat.format(endTripDate))
                            : dateFormat.format(beginTripDate)));

            // The footer HTML from GuideUtils goes into the small grey paragraph at the end of the
            // card.
            uiHtml = uiHtml.replaceAll("SEND_VIA_TAG", GuideUtils.buildDownloadLinkHtml(database));

            final CharSequence text = AppUtils.fromHtml(uiHtml);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The subject is the localized journal title, independent of the journal's own name
            // shown in the card.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return shareIntent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Any failure yields null, and no chooser opens.
            return null;
        }
    }
}
