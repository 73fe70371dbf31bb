/*
 * A MessageDialog variant that shows its message centered above an extra waiting view inflated
 * from a layout, with only the configured buttons and no title. showWaiting uses the shared
 * "loading" tag, so it replaces a LoadingDialog or an earlier WaitingDialog, and dismissLoading
 * removes it. Its show listener applies MessageDialog's button styling and centers the message
 * text.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;

public final class WaitingDialog extends MessageDialog {

    public static void showWaiting(FragmentManager fragmentManager,
                                   String positiveText,
                                   String content,
                                   int requestCode,
                                   @Nullable String customData) {
        dismissDialog(fragmentManager, "loading");
        WaitingDialog dialog = new WaitingDialog();
        Bundle arguments = new Bundle();
        // The request code and customData reach the host through the same callbacks as in
        // MessageDialog. Only a positive label is stored, so at most one button appears.
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putString(FRAGMENT_ARG_DATA, customData);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, "loading");
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        final Bundle arguments = getArguments();
        arguments.getString(FRAGMENT_ARG_TITLE);
        String negativeText = arguments.getString(KEY_BTN_NEGATIVE);
        String positiveText = arguments.getString(KEY_BTN_POSITIVE);
        if (!StringUtils.isBlank(positiveText)) {
            builder.setPositiveButton(positiveText, new WaitingDialogPositiveListener(this));
        }
        if (!StringUtils.isBlank(negativeText)) {
            builder.setNegativeButton(negativeText, new WaitingDialogNegativeListener(this));
        }

        // A null root inflates the layout without parent layout params, and the builder places it
        // as the dialog's custom view below the message.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.popup_waiting, null));
        final AlertDialog dialog = builder
                .setMessage(arguments.getString(FRAGMENT_ARG_TEXT)).create();
        // Takes the place of ButtonStyleListener so that, besides the button styling, the message
        // is centered.
        dialog.setOnShowListener(new WaitingDialogShowListener(this, dialog));
        return dialog;
    }
}
