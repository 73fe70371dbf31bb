package com.velbevik.view.fragment.login;

import android.view.View;

final class RegisterClickListener implements View.OnClickListener {
    private final LoginGuideDialog fragment;

    public RegisterClickListener(LoginGuideDialog loginGuideDialog) {
        this.fragment = loginGuideDialog;
    }

    @Override
    public final void onClick(View view) {
        // Shows ErrorMessages through the activity's fragment manager, then dismisses this dialog;
        // needs an attached fragment.
        ErrorMessages.show(this.fragment.getActivity().getSupportFragmentManager());
        this.fragment.dismiss();
    }
}
