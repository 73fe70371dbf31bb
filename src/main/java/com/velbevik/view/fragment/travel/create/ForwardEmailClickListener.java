/*
 * Copies the trip forwarding email to the clipboard when its view is tapped. It uses the activity
 * of the form held by the PrefillEmailTask that built the listener, read at click time.
 */
package com.velbevik.view.fragment.travel.create;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;

final class ForwardEmailClickListener implements View.OnClickListener {

    private final PrefillEmailTask task;
    private final String email;

    public ForwardEmailClickListener(PrefillEmailTask t, String e) {
        task = t;
        email = e;
    }

    @Override
    public final void onClick(View v) {
        ForwardEmailView.copyEmailToClipboard((BaseMtripActivity) task.fragment.getActivity(), email, v);
    }
}
