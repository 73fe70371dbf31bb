/*
 * A click handler that opens the name-edit dialog aimed at the given fragment with request code
 * 34. TextDisplayHolder.onActivityResult matches that code to apply the new name.
 */
package com.velbevik.view.navigation;

import android.view.View;

import com.velbevik.view.fragment.dialog.EditNameDialog;

import androidx.fragment.app.Fragment;

final class EditNameClickListener implements View.OnClickListener {

    private final Fragment fragment;

    public EditNameClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        EditNameDialog dialog = new EditNameDialog();
        dialog.setTargetFragment(fragment, 34);
        dialog.show(fragment.getFragmentManager(), "fragment_edit_name5");
    }
}
