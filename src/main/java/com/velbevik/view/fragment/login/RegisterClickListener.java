package com.velbevik.view.fragment.login;

import android.view.View;

import com.velbevik.view.fragment.login2.RegisterDialog;

final class RegisterClickListener implements View.OnClickListener {
    private final LoginGuideDialog fragment;

    public RegisterClickListener(LoginGuideDialog loginGuideDialog) {
        this.fragment = loginGuideDialog;
    }

    @Override
    public final void onClick(View view) {
        // Shows the sign-up dialog through the activity's fragment manager, then dismisses this dialog;
        // needs an attached fragment.
        RegisterDialog.showDialog(this.fragment.getActivity().getSupportFragmentManager(), 49);
        this.fragment.dismiss();
    }
}
