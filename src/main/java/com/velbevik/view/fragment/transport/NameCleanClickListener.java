/*
 * Empties the form's nameField, then calls notifyValidity. This order matters, because the recheck
 * must see the emptied value.
 */
package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Clean button of the company name field.
 */
final class NameCleanClickListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    NameCleanClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.nameField.setValue("");
        fragment.notifyValidity();
    }
}
