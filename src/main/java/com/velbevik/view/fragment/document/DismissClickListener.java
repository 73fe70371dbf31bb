/*
 * Closes the documents dialog when its back button is tapped, by calling dismiss on the fragment
 * it was built with.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final GuideDocumentsFragment fragment;

    public DismissClickListener(GuideDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
