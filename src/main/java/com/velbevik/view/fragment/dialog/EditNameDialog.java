/*
 * Builds a single-line text prompt whose OK button trims the typed text and passes it straight to
 * the target fragment's onActivityResult; Cancel has no listener and sends nothing.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;

/**
 * Asks for a new name; on OK the target fragment gets it as an activity result (RESULT_OK, the
 * name under "title_key" with the target request code).
 */
public class EditNameDialog extends MessageDialog {

    @Override
    public AlertDialog buildDialog() {
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.component_edit_name)
                .setView(input)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a target fragment the name is dropped without notice; an input
                        // that is empty after trimming is still sent as an empty string.
                        if (getTargetFragment() != null) {
                            Intent result = new Intent().putExtra("title_key", input.getText().toString().trim());
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarantees a non-null arguments Bundle after creation, so code reading getArguments() on
        // a dialog shown without arguments does not get null.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }
}
