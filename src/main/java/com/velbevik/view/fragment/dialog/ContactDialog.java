/*
 * Builds a list dialog with one row per non-empty contact value from the arguments, in the fixed
 * order e-mail, phone, web site. Three parallel lists keep each row's action type and value at the
 * same index as its label. A tapped row hands its type and value to AppUtils.handleContactAction,
 * but only when the host activity is a BaseMainMtripActivity. The values travel as arguments, so
 * the dialog rebuilds from them after recreation.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.poi.LocalizedText;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.util.ArrayList;

/**
 * Lets the user choose how to reach a contact that has several ways: e-mail (the text's title),
 * phone (its subtitle) or web site (its description).
 */
public class ContactDialog extends MessageDialog {

    private static final String KEY_EMAIL = "contact_email";
    private static final String KEY_PHONE = "contact_phone";
    private static final String KEY_WEBSITE = "contact_website";

    public static void show(FragmentManager fragmentManager, LocalizedText info, String tag) {
        dismissDialog(fragmentManager, ContactDialog.class.toString());
        ContactDialog dialog = new ContactDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_EMAIL, info.title);
        arguments.putString(KEY_PHONE, info.subtitle);
        arguments.putString(KEY_WEBSITE, info.description);
        arguments.putString(FRAGMENT_ARG_DATA, tag);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, ContactDialog.class.toString());
    }

    @Override
    public AlertDialog buildDialog() {
        final ArrayList<String> types = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        // The type strings "email", "phone" and "webSite" are passed unchanged to
        // AppUtils.handleContactAction as the action to perform.
        add(types, values, labels, "email", getArguments().getString(KEY_EMAIL), R.string.component_contact_email);
        add(types, values, labels, "phone", getArguments().getString(KEY_PHONE), R.string.component_contact_phone);
        add(types, values, labels, "webSite", getArguments().getString(KEY_WEBSITE), R.string.component_contact_website);
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // With any other host activity a tap does nothing beyond closing the list,
                        // since a setItems list closes the dialog after a tap.
                        if (getActivity() instanceof BaseMainMtripActivity) {
                            AppUtils.handleContactAction(types.get(which), values.get(which), (BaseMainMtripActivity) getActivity());
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private void add(ArrayList<String> types, ArrayList<String> values, ArrayList<CharSequence> labels,
                     String type, String value, int label) {
        // Empty values add no row, so which counts only the rows that were added. With no e-mail,
        // for example, row 0 is the phone and types.get(0) is "phone". If all three are empty,
        // only Cancel remains.
        if (!StringUtils.isEmpty(value)) {
            types.add(type);
            values.add(value);
            // The label puts the kind of contact on the first line and the value itself on the
            // second.
            labels.add(getString(label) + "\n" + value);
        }
    }
}
