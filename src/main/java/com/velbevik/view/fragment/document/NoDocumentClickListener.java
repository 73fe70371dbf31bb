/*
 * Lets a tap on the empty-list placeholder start adding a document, taking the same addDocument
 * path as the menu button.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class NoDocumentClickListener implements View.OnClickListener {

    private final GuideDocumentsFragment fragment;

    public NoDocumentClickListener(GuideDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.addDocument();
    }
}
