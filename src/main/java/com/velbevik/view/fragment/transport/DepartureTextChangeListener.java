/*
 * Mirrors the arrival listener for the departure field. Null or empty text calls
 * clearDepartureAddress on the form, while any typed text only triggers notifyValidity so the form
 * can recheck its input.
 */
package com.velbevik.view.fragment.transport;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

/**
 * Typing in the departure address: an emptied address loses its place data.
 */
final class DepartureTextChangeListener implements EditTextAutoCompleteTVMtrip.OnTextChangeListener {

    private final TransportFormFragment fragment;

    DepartureTextChangeListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTextChanged(Editable text) {
        if (text == null || text.length() == 0) {
            fragment.clearDepartureAddress();
        } else {
            fragment.notifyValidity();
        }
    }
}
