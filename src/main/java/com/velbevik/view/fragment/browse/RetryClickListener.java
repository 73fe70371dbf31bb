/*
 * On click, calls the static GuideBrowserFragment.retry with the fragment it holds.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {

    private final GuideBrowserFragment owner;

    public RetryClickListener(GuideBrowserFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        GuideBrowserFragment.retry(owner);
    }
}
