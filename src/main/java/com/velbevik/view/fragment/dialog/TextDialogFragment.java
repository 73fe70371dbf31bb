/*
 * Shows one editable text field, pre-filled from the arguments, in a dialog whose OK button
 * reports the typed text and the stored action id to the host. show() packs the title, text and id
 * into the arguments bundle, and buildDialog reads them back, so the arguments must be set before
 * the dialog is built. Cancel closes the dialog without a callback.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * Asks for a text (e.g. what is wrong in a place's description). On OK the text goes to the host
 * (parent fragment, else activity) as a {@link MessageActionListener}, with the action id the
 * dialog was opened with.
 */
public class TextDialogFragment extends MessageDialog {

    private static final String KEY_ACTION = "text_action_id";

    public interface MessageActionListener {
        void onMessageAction(String message, int actionId);
    }

    public static void show(FragmentManager fragmentManager, String title, String text, int actionId) {
        // Uses the same tag that show() uses below, so the call is aimed at an earlier instance of
        // this dialog.
        dismissDialog(fragmentManager, TextDialogFragment.class.toString());
        TextDialogFragment dialog = new TextDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FRAGMENT_ARG_TITLE, title);
        arguments.putString(FRAGMENT_ARG_TEXT, text);
        // The action id is kept in the arguments and passed back unchanged to the listener, so one
        // host can tell apart several uses of the dialog.
        arguments.putInt(KEY_ACTION, actionId);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, TextDialogFragment.class.toString());
    }

    @Override
    public AlertDialog buildDialog() {
        // Built in code and captured by the OK listener, which reads the field's text only when
        // the button is pressed.
        final EditText input = new EditText(getActivity());
        input.setText(getArguments().getString(FRAGMENT_ARG_TEXT));
        input.setMinLines(3);
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(getArguments().getString(FRAGMENT_ARG_TITLE))
                .setView(input)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = input.getText().toString();
                        int actionId = getArguments().getInt(KEY_ACTION);
                        // The parent fragment is asked before the activity; if neither implements
                        // the listener, the text is dropped without notice.
                        if (getParentFragment() instanceof MessageActionListener) {
                            ((MessageActionListener) getParentFragment()).onMessageAction(message, actionId);
                        } else if (getActivity() instanceof MessageActionListener) {
                            ((MessageActionListener) getActivity()).onMessageAction(message, actionId);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
