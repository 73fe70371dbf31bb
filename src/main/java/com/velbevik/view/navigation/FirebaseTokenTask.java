/*
 * OkHttp callback for a request whose response body is a Firebase custom token. On failure it logs
 * the error and shows its message in a cancel dialog. On a response it reads the body and signs in
 * to Firebase with it, passing the result to a RegistrationCompleteListener bound to the same
 * activity, which handles the topic subscription and the errors.
 */
package com.velbevik.view.navigation;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.AppNavigator;
import com.velbevik.image.HttpDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class FirebaseTokenTask implements Callback {

    final BaseMtripActivity host;

    public FirebaseTokenTask(BaseMtripActivity activity) {
        host = activity;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        AppUtils.logError(e, false);
        if (host != null) {
            if (!host.isFinishing()) {
                // The dialog is shown only while the activity is still alive.
                AppNavigator.showCancelMessageDialog(host, e.getMessage());
            }
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {

        String s = HttpDownloader.readBody(response);

        final BaseMtripActivity baseMtripActivity = host;

        // The listener is built before the body check, but it is attached only when a sign-in
        // actually starts.
        RegistrationCompleteListener registrationCompleteListener = new RegistrationCompleteListener(baseMtripActivity);

        // An empty body ends the flow with no sign-in and no message.
        if (!StringUtils.isEmpty(s)) {
            FirebaseAuth.getInstance().signInWithCustomToken(s).addOnCompleteListener(registrationCompleteListener);
        }


    }
}
