/*
 * Shows a titleless dialog, built from a custom layout, with a message and one button under the
 * shared tag "loading". Showing it replaces any dialog already under that tag, and dismissLoading
 * removes it. Clicking the button delivers the result through BaseDialogFragment and then
 * dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;

public final class LoadingDialog extends BaseDialogFragment {

    /**
     * Same string as MessageDialog.KEY_BTN_POSITIVE, so both classes store the button label under
     * one key.
     */
    private static final String KEY_BTN_OK = "KEY_BTN_POSITIVE";

    public static void showLoading(FragmentManager fragmentManager, String okButton, String message) {
        dismissDialog(fragmentManager, "loading");
        LoadingDialog dialog = new LoadingDialog();

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle arguments = new Bundle();
        // Fixed request code that callbacks receive for this dialog.
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, 2222);
        arguments.putString(KEY_BTN_OK, okButton);
        arguments.putString(FRAGMENT_ARG_TEXT, message);
        // A null title leaves the title view as the layout defines it, because onCreateView sets
        // it only when the title is not blank.
        arguments.putString("title_up", null);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, "loading");
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_trip_activity_popup_preview, container);

        String title = getArguments().getString("title_up");

        if (!StringUtils.isBlank(title)) {
            TextView textView2 = (TextView) view.findViewById(R.id.upgradeTitleTV);
            textView2.setText(title);
        }

        TextView tv = (TextView) view.findViewById(R.id.upgradeTV);
        tv.setText(getArguments().getString(FRAGMENT_ARG_TEXT));
        tv = (TextView) view.findViewById(R.id.upgradeBtn);
        tv.setText(getArguments().getString(KEY_BTN_OK));
        tv.setOnClickListener(new LoadingDialogClickListener(this));

        return view;
    }
}
