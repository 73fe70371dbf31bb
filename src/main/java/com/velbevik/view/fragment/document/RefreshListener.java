/*
 * On a swipe-to-refresh, leaves edit mode and then restarts the document loader, so delete buttons
 * are hidden before the list is rebuilt.
 */
package com.velbevik.view.fragment.document;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final GuideDocumentsFragment fragment;

    public RefreshListener(GuideDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        fragment.setEditMode(false);
        fragment.reloadDocuments();
    }
}
