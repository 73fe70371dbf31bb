/*
 * Receives the completion of a Facebook Graph request and hands only the returned JSON object, not
 * the response, to LoginFragment.FacebookHandler.handleResult along with the stored fragment.
 */
package com.velbevik.view.fragment.listeners;

import com.facebook.GraphRequest;

final class FragmentResultListener implements GraphRequest.GraphJSONObjectCallback {

    private final LoginFragment fragment;

    public FragmentResultListener(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onCompleted(org.json.JSONObject result, com.facebook.GraphResponse response) {
        LoginFragment.FacebookHandler.handleResult(fragment, result);
    }

}
