/*
 * Opens a partner site through single sign-on from a deep link. onPreExecute checks the connection
 * and shows a waiting dialog. The background step reads "username" and "url" from the deep link
 * query and requests an SSO link. onPostExecute logs an event, shows the resulting URL in a web
 * dialog, and dismisses the waiting dialog. fetchSsoUrl always returns a URL: the SSO link, the
 * partner base URL plus the destination path, or the bare base URL after an exception.
 */
package com.velbevik.view.navigation;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.api.PartnerSso;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

import java.util.HashMap;

public final class PartnerSsoTask extends AsyncTask {


    final DeepLink deepLink;
    final BaseMtripActivity host;

    public PartnerSsoTask(DeepLink deepLink, BaseMtripActivity activity) {
        this.deepLink = deepLink;
        host = activity;

    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchSsoUrl();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String url = (String) result;
        super.onPostExecute(url);
        if (host != null) {
            if (!host.isFinishing()) {

                // The finally block dismisses the waiting dialog even if logging or showing the
                // dialog throws.
                try {
                    Analytics.logEvent("Schipol-sso");

                    AppNavigator.showWebDialogSimple(host.getSupportFragmentManager(), "", url, false);
                } finally {
                    WaitingDialog.dismiss(host.getSupportFragmentManager());
                }
            }
        }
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

    private String fetchSsoUrl() {


        String siPostFixUrl;
        try {

            // The deep link's query string supplies both the user name sent to the partner request
            // and the destination path.
            HashMap queryParams = AppUtils.parseQueryParams(deepLink.url);
            String username = (String) queryParams.get("username");
            String destinationUrl = (String) queryParams.get("url");
            // The fallback is built before the request, so each early return below can reuse it.
            siPostFixUrl = "https://www.partner-trips.example/" + destinationUrl;

            ApiResponse response = PartnerSso.requestPartnerSso(host.getApplicationContext(), username, destinationUrl);
            // A null, unsuccessful or empty response falls back to the base URL plus the
            // destination path.
            if (response == null || !response.isSuccessful() || StringUtils.isEmpty((String) response.body)) {
                return siPostFixUrl;
            }

            org.json.JSONObject jsonObject = new org.json.JSONObject((String) response.body);
            // optString returns "" when "sso_link" is absent, and that case also takes the
            // fallback.
            String ssoLink = jsonObject.optString("sso_link");
            if (StringUtils.isEmpty(ssoLink)) {
                return siPostFixUrl;
            }
            return ssoLink;

        } catch (Exception e) {
            // Any exception, including malformed JSON, is logged and falls through.
            AppUtils.logError(e, false);

        }

        // This fallback drops the destination path, because the failure may have happened before
        // the path was read.
        return "https://www.partner-trips.example/";
    }


}
