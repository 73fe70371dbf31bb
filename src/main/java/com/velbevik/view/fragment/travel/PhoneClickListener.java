/*
 * Click listener that prefixes the stored phone string with the tel: scheme and opens it through
 * AppUtils.openLink with the owner dialog's activity.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class PhoneClickListener implements View.OnClickListener {

    private final ActivityDetailDialog owner;
    private final String phone;

    public PhoneClickListener(ActivityDetailDialog owner, String phone) {
        this.owner = owner;
        this.phone = phone;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.openLink("tel:" + phone, (BaseMtripActivity) owner.getActivity());
    }
}
