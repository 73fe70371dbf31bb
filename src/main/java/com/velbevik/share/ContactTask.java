/*
 * Builds an email-style share intent off the UI thread, then opens the system chooser with it.
 * doInBackground loads the stored subject and HTML body through EmailContent. onPostExecute then
 * runs on the UI thread and hands the result to ShareUtils.startChooser, unless the activity is
 * gone or finishing. If the build fails, the null result still reaches startChooser, which ignores
 * it.
 */
package com.velbevik.share;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.EmailContent;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final public class ContactTask extends AsyncTask {
    final BaseMtripActivity baseActivity;
    /**
     * True picks a mailto SENDTO intent, which limits the chooser to email apps; false picks a
     * generic SEND intent with an HTML type.
     */
    final boolean useMailto;

    public ContactTask(final BaseMtripActivity baseActivity, final boolean useMailto) {
        this.baseActivity = baseActivity;
        this.useMailto = useMailto;
    }


    @Override protected final void onPostExecute(Object shoutIntent) {
        super.onPostExecute(((Intent) shoutIntent));
        if ((baseActivity == null) || baseActivity.isFinishing()) {
            return;
        }
        ShareUtils.startChooser(baseActivity, (Intent) shoutIntent);
    }

    @Override protected final Object doInBackground(Object[] none) {
        return buildContactIntent();
    }

    private Intent buildContactIntent() {
        try {
            final Database database = SharePostDao.getInstance(baseActivity.getApplicationContext());
            final EmailContent emailContent = EmailContent.fromDatabase(database);

            final Intent shoutIntent;

            if (useMailto) {
                shoutIntent = new Intent(Intent.ACTION_SENDTO);
                // An empty address leaves the recipient for the user to fill in.
                shoutIntent.setData(Uri.fromParts("mailto", "", null));
            } else {
                shoutIntent = new Intent(Intent.ACTION_SEND);
                shoutIntent.setType("text/html");
            }

            shoutIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(emailContent.body));
            shoutIntent.putExtra(Intent.EXTRA_SUBJECT, emailContent.subject);


            return shoutIntent;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
