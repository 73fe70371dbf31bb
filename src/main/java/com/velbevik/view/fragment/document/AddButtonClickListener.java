/*
 * Forwards a tap on the add menu button to the fragment's addDocument, which checks connectivity
 * and the locked state first.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class AddButtonClickListener implements View.OnClickListener {

    private final GuideDocumentsFragment fragment;

    public AddButtonClickListener(GuideDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.addDocument();
    }
}
