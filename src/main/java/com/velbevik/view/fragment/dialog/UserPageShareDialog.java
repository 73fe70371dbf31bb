/*
 * Offers sharing options for the user's profile page: Facebook, email and, when a profile URL
 * exists, a visit-page item. The URL is looked up once while the dialog is built and handed to
 * UserPageShareClickListener, which handles taps. UserPageShareShowListener styles the buttons
 * once the dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

public class UserPageShareDialog extends MessageDialog {


    public static void showUserPageDialog(FragmentManager supportFragmentManager) {
        dismissDialog(supportFragmentManager, UserPageShareDialog.class.toString());
        UserPageShareDialog dialog = new UserPageShareDialog();
        Bundle bundle = new Bundle();

        // Stores the same fixed code under "facebook-session" as TransportShareDialog; no other
        // arguments are needed because the page URL is looked up in buildDialog.
        bundle.putInt("facebook-session", -111);
        dialog.setArguments(bundle);
        dialog.show(supportFragmentManager, UserPageShareDialog.class.toString());
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        String userPage = GuideUtils.getUserProfileUrl(getContext());
        CharSequence[] itemsStrings;
        // Item order has to stay aligned with the switch in UserPageShareClickListener; dropping
        // Visit_page for an empty URL keeps index 2 from ever being tapped without a page.
        if (!StringUtils.isEmpty(userPage)) {
            itemsStrings = new CharSequence[]{getString(R.string.Share_on_Facebook), getString(R.string.Email),
                    getString(R.string.Visit_page)};
        } else {
            itemsStrings = new CharSequence[]{getString(R.string.Share_on_Facebook), getString(R.string.Email)};
        }
        builder.setItems(itemsStrings, new UserPageShareClickListener(this, userPage));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new UserPageShareShowListener(this, dialog));
        return dialog;
    }

}
