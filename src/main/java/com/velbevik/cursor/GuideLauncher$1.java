package com.velbevik.cursor;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppUtils;

/*
 * Load the tour id and open it.
 */
public final class GuideLauncher$1 extends AsyncTask<Void, Void, Integer> {

    public GuideLauncher$1(Context context) {
        this.context = context;
    }

    @Override
    protected final Integer doInBackground(Void[] voids) {
        return loadTourId();
    }

    @Override
    protected final void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Only positive ids open a guide. The -1 from a failed lookup and a null result are
        // ignored.
        if (result != null && result.intValue() > 0) {
            GuideLauncher.openGuide(result.intValue(), this.context);
        }
    }

    private Integer loadTourId() {
        try {
            // Looks up the subject of type "tour" off the main thread; any exception becomes -1.
            return SubjectItem.getSubjectIdByType(SharePostDao.getInstance(this.context), "tour");
        } catch (Exception error) {
            AppUtils.logError(error, false);
            return Integer.valueOf(-1);
        }
    }

	final Context context;

}
