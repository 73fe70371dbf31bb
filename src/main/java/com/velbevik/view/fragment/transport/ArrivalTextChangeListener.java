/*
 * Reacts to edits of the arrival address. Null or empty text calls clearArrivalAddress on the
 * form. Any other text only asks the form to recheck its input through notifyValidity.
 */
package com.velbevik.view.fragment.transport;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

/**
 * Typing in the arrival address: an emptied address loses its place data.
 */
final class ArrivalTextChangeListener implements EditTextAutoCompleteTVMtrip.OnTextChangeListener {

    private final TransportFormFragment fragment;

    ArrivalTextChangeListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTextChanged(Editable text) {
        if (text == null || text.length() == 0) {
            fragment.clearArrivalAddress();
        } else {
            fragment.notifyValidity();
        }
    }
}
