/*
 * Builds a picture-source list of two or three rows from two boolean arguments, and reports the
 * tapped row's index to the parent fragment or, failing that, the activity; Cancel reports
 * nothing. The row set is fixed at show time through the arguments Bundle, so it is rebuilt the
 * same way when the fragment is recreated.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

import java.util.ArrayList;

/**
 * Asks where a picture comes from: the photo library (0), the camera (1) and, when asked for,
 * the place's own picture or a document (2). The choice goes to the host (parent fragment, else
 * activity) as a {@link DialogActionListener}.
 */
public class PermissionDialog extends MessageDialog {

    private static final String KEY_DEFAULT_PICTURE = "source_default_picture";
    private static final String KEY_DOCUMENT = "source_document";

    public interface DialogActionListener {
        /**
         * @param actionId 0 library, 1 camera, 2 default picture or document
         */
        void onDialogAction(int actionId);
    }

    public static void show(FragmentManager fragmentManager, boolean withDefaultPicture, boolean withDocument) {
        dismissDialog(fragmentManager, PermissionDialog.class.toString());
        PermissionDialog dialog = new PermissionDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_DEFAULT_PICTURE, withDefaultPicture);
        arguments.putBoolean(KEY_DOCUMENT, withDocument);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, PermissionDialog.class.toString());
    }

    @Override
    public AlertDialog buildDialog() {
        ArrayList<CharSequence> items = new ArrayList<>();
        items.add(getString(R.string.component_source_library));
        items.add(getString(R.string.component_source_camera));
        // The two extras share index 2: when both flags are true only the default-picture row is
        // added, so actionId 2 then means default picture; with neither flag the list has just two
        // rows.
        if (getArguments().getBoolean(KEY_DEFAULT_PICTURE)) {
            items.add(getString(R.string.component_source_default_picture));
        } else if (getArguments().getBoolean(KEY_DOCUMENT)) {
            items.add(getString(R.string.component_source_document));
        }
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the row index, matching the order the list was built in above;
                        // if neither the parent nor the activity implements the listener, the tap
                        // only closes the dialog.
                        if (getParentFragment() instanceof DialogActionListener) {
                            ((DialogActionListener) getParentFragment()).onDialogAction(which);
                        } else if (getActivity() instanceof DialogActionListener) {
                            ((DialogActionListener) getActivity()).onDialogAction(which);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
