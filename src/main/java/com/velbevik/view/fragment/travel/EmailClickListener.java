/*
 * Click listener that passes the stored email address to AppUtils.sendEmail, using the owner
 * dialog's current activity cast to BaseMtripActivity at click time.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class EmailClickListener implements View.OnClickListener {

    private final ActivityDetailDialog owner;
    private final String email;

    public EmailClickListener(ActivityDetailDialog owner, String email) {
        this.owner = owner;
        this.email = email;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.sendEmail(email, (BaseMtripActivity) owner.getActivity());
    }
}
