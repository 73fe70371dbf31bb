/*
 * Click listener that opens the stored website URL, which the dialog normalized and checked with
 * isValidUrl before attaching it, through AppUtils.openLink and the owner's activity.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class WebsiteClickListener implements View.OnClickListener {

    private final ActivityDetailDialog owner;
    private final String website;

    public WebsiteClickListener(ActivityDetailDialog owner, String website) {
        this.owner = owner;
        this.website = website;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.openLink(website, (BaseMtripActivity) owner.getActivity());
    }
}
