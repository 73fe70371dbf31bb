/*
 * Opens the partner account site through single sign-on tied to the signed-in user. onPreExecute
 * checks the connection and shows a waiting dialog. The background step sends the stored user's
 * authentication token to the app backend and reads "sso_link" from the JSON reply. onPostExecute
 * logs an event, shows the URL in a web dialog, and dismisses the waiting dialog. Every failure
 * path returns the same fixed partner login URL, so a URL is always shown.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.guides.R;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

public final class PartnerStiTask extends AsyncTask {


    final BaseMtripActivity host;

    public PartnerStiTask(BaseMtripActivity activity) {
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
                    Analytics.logEvent("Schipol-sti");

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

        // When offline, the error message is shown and no waiting dialog is put up.
        if (!host.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        WaitingDialog.show(host.getSupportFragmentManager(), 145);
    }

    private String fetchSsoUrl() {


        try {
            Context appContext = host.getApplicationContext();


            AppPreferences preferences = AppPreferences.getInstance(appContext);
            // The user profile is loaded from preferences, and its authentication token identifies
            // the user to the backend in the query below.
            UserProfile userProfile = preferences.loadUserInfo(appContext);

            String queryStringUrl = "https://www.app-backend.example/partner_sso?token=" + userProfile.getAuthenticationToken(appContext);



            ApiResponse response = HttpUtils.queryData(queryStringUrl, null, appContext);
            // An unsuccessful reply or an empty body sends the user to the login page.
            if (!response.isSuccessful() || StringUtils.isEmpty((String) response.body)) {
                return "https://my.partner-trips.example/login";
            }

            org.json.JSONObject jsonObject = new org.json.JSONObject((String) response.body);
            // optString gives "" when the key is missing, which also leads to the login page.
            String ssoLink = jsonObject.optString("sso_link");
            if (StringUtils.isEmpty(ssoLink)) {
                return "https://my.partner-trips.example/login";
            }
            return ssoLink;

        } catch (Exception e) {
            // Any exception, such as a JSON parse error, is logged and ends at the login page.
            AppUtils.logError(e, false);

        }

        return "https://my.partner-trips.example/login";

    }


}
