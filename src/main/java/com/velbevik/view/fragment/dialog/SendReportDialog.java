/*
 * Factory methods pack title, prefilled text, input type and hint into the arguments, and
 * onCreateDialog rebuilds the prompt from them. The factory only creates the fragment, so the
 * caller must show it. OK passes the raw, untrimmed text to deliverCustomData before dismissing;
 * Cancel just dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;

/**
 * Asks for one line of text (an itinerary name, an e-mail address...). The text typed goes to the
 * parent fragment, or else the activity, through DialogCallback.onDialogCancelled under request
 * code 570139.
 */
public class SendReportDialog extends BaseDialogFragment {

    private static final String KEY_PREFILL = "KEY_PREFILL";
    private static final String KEY_INPUT_TYPE = "KEY_INPUT_TYPE";
    private static final String KEY_HINT = "KEY_HINT";

    public static SendReportDialog newInstance(String title) {
        // The empty prefill and hint leave the field blank with no hint shown.
        return newInstance(title, "", InputType.TYPE_CLASS_TEXT, "");
    }

    /**
     * inputType is an InputType text variation, for example 32 for an e-mail address.
     */
    public static SendReportDialog newInstance(String title, String prefill, int inputType, String hint) {
        SendReportDialog dialog = new SendReportDialog();
        Bundle args = new Bundle();
        args.putInt(FRAGMENT_ARG_REQUEST_CODE, 570139);
        args.putString(FRAGMENT_ARG_TITLE, title);
        args.putString(KEY_PREFILL, prefill);
        args.putInt(KEY_INPUT_TYPE, inputType);
        args.putString(KEY_HINT, hint);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final EditText input = new EditText(getActivity());
        // The text class bit is always ORed in, so callers pass only the variation: 32 becomes 33,
        // an e-mail text field, while 0 leaves plain text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | args.getInt(KEY_INPUT_TYPE));
        input.setText(args.getString(KEY_PREFILL));
        input.setHint(args.getString(KEY_HINT));
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(args.getString(FRAGMENT_ARG_TITLE))
                .setView(input)
                .setNegativeButton(R.string.Cancel, (d, which) -> dismiss())
                .setPositiveButton(R.string.OK, (d, which) -> {
                    // An empty field is delivered too; nothing checks the text before it is handed
                    // on.
                    deliverCustomData(this, input.getText().toString());
                    dismiss();
                })
                .create();
    }
}
