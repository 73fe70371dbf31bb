package com.velbevik.view.fragment.travel.activityedit;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Title field of the travel item form: saving is allowed only with a title.
 */
final class TitleChangeListener implements TextWatcher {

    private final AddTravelItemFragment fragment;

    TitleChangeListener(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        fragment.updateSaveState();
    }
}
