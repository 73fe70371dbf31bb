/*
 * Opens the soft keyboard on the form's name field when the field is tapped. The field is read
 * from the fragment at click time.
 */
package com.velbevik.view.fragment.travel.create;

import android.view.View;

import com.velbevik.tools.KeyboardUtils;

final class NameFieldClickListener implements View.OnClickListener {

    private final TravelCreateFragment fragment;

    public NameFieldClickListener(TravelCreateFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(View v) {
        KeyboardUtils.showKeyboard(fragment.nameField);
    }
}
