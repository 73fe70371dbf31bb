/*
 * Shows the tour-leader tracking page. onPreExecute checks the connection and shows a waiting
 * dialog. The background step asks the guide API for tracking data and uses the response body
 * itself as the URL. onPostExecute shows that URL in a web dialog and logs an event only when it
 * is non-empty, and it always dismisses the waiting dialog. Any failure produces an empty string,
 * so the user sees only the dialog being dismissed.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.GuideApi;
import com.velbevik.AppNavigator;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

public final class TourLeaderTask extends AsyncTask {

    final BaseMtripActivity host;

    public TourLeaderTask(BaseMtripActivity baseMtripActivity) {
        host = baseMtripActivity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchTrackingUrl();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String url = (String) result;
        super.onPostExecute(url);
        if (host != null) {
            if (!host.isFinishing()) {
                try {
                    // An empty URL skips both the analytics event and the dialog; the finally
                    // block still dismisses the waiting dialog.
                    if (!StringUtils.isEmpty(url)) {
                        Analytics.logEvent("Tour-leader");
                        AppNavigator.showWebDialogSimple(host.getSupportFragmentManager(), "", url, false);
                    }

                } finally {
                    WaitingDialog.dismiss(host.getSupportFragmentManager());
                }
            }
        }
    }

    private String fetchTrackingUrl() {


        try {
            Context appContext = host.getApplicationContext();
            SharePostDao db = SharePostDao.getInstance(appContext);
            AppSettings.getInstance();

            ApiResponse response = GuideApi.getTracking(host.getApplicationContext());

            if (response != null) {
                // Only a successful response with a non-empty body is used, and that body is
                // returned as the URL.
                if (response.isSuccessful() && !StringUtils.isEmpty((String) response.body)) {

                    return (String) response.body;

                }
            }

        } catch (Exception e) {
            // Exceptions are logged and fall through to the empty-string result.
            AppUtils.logError(e, false);
        }

        // The empty string is the failure signal that onPostExecute checks.
        return "";
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // When offline, the error is shown and no waiting dialog is put up.
        if (!host.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        WaitingDialog.show(host.getSupportFragmentManager(), 145);
    }
}
