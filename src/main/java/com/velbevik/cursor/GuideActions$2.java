package com.velbevik.cursor;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

public final class GuideActions$2 extends AsyncTask<Void, Void, ApiResult> {

    /**
     * mode is always -1 and is passed to both OfflineStorageUtils calls; index is stored but not
     * read here.
     */
    public GuideActions$2(BaseMtripActivity activity, String guideId, int index) {
        this.activity = activity;
        this.guideId = guideId;
        this.mode = -1;
        this.index = index;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final ApiResult doInBackground(Void[] voids) {
        return loadVoyage();
    }

    @Override
    protected final void onPostExecute(ApiResult result) {
        super.onPostExecute(result);
        try {
            if (this.activity != null && !this.activity.isFinishing()) {
                // A success, or any result without content, resets scroll state, sets the flag and
                // opens the exploration map.
                if (result != null && (result.isSuccess() || !result.hasContent())) {
                    GuideActions.resetScrollState(this.activity);
                    AppConfig.setFlag(true, this.activity.getApplicationContext());
                    AppNavigator.openExplorationMap(this.activity);
                }
                // Any non-success result also opens the guide with its errorMessage, so a
                // non-success result without content does both. A null result does nothing.
                if (result != null && !result.isSuccess()) {
                    OfflineStorageUtils.openGuide(this.activity, result.errorMessage, false, this.mode, false);
                }
            }
        } catch (Exception error) {
            AppUtils.logError(error, false);
            return;
        }
    }

    private ApiResult loadVoyage() {
        try {
            // Exceptions are logged and return null, which leaves the UI untouched.
            return OfflineStorageUtils.buildDownloadState(this.activity.getApplicationContext(), this.guideId, false, this.mode, false, false, true);
        } catch (Exception error) {
            AppUtils.logError(error, false);
            return null;
        }
    }

	final BaseMtripActivity activity;
	final String guideId;
	final int mode;
    final int index;
}
