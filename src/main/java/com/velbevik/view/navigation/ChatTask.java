/*
 * Opens the chat web dialog. onPreExecute checks connectivity and shows a waiting dialog, the
 * background step fetches a token and substitutes it into the chat ancillary URL read from the
 * local database, and onPostExecute logs an analytics event, shows the URL when one was built, and
 * dismisses the waiting dialog. buildChatUrl returns null on every failure, which leaves only the
 * dismissal.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.api.TokenFetcher;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

public final class ChatTask extends AsyncTask {

    final BaseMtripActivity host;

    public ChatTask(BaseMtripActivity activity) {
        host = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return buildChatUrl();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String url = (String) result;
        super.onPostExecute(url);

        if (host != null) {
            if (!host.isFinishing()) {
                // The finally block dismisses the waiting dialog even if logging or showing the
                // web dialog throws.
                try {
                    Analytics.logEvent("Claire-chat");

                    if (url != null) {
                        AppNavigator.showWebDialogSimple(host.getSupportFragmentManager(), "", url, false);
                    }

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

    private String buildChatUrl() {
        try {

            Context appContext = host.getApplicationContext();
            // The token request runs on the background thread, and its body is the token text.
            ApiResponse response = TokenFetcher.fetchToken(appContext);

            if (response != null) {
                // Only a successful response with a non-empty body is used. In every other case
                // null is returned and no dialog is opened.
                if (response.isSuccessful() && !StringUtils.isEmpty((String) response.body)) {

                    // Le jeton reçu remplace le marqueur dans l'URL de l'ancillaire
                    return StringUtils.trimUrl(AncillaryQueries.getAncillary("claire_chat", SharePostDao.getInstance(appContext)).url)
                            .replace("---claire_token---", (CharSequence) response.body);

                }
            }

        } catch (Exception e) {
            // Any exception, from the token call or the database lookup, is logged and yields
            // null.
            AppUtils.logError(e, false);
        }


        return null;
    }

}
