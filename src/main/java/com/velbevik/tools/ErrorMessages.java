/*
 * Click handler that opens a mail composer for one address through a chooser titled with the link
 * text. If no app can handle the mail intent, the error is logged and the click has no other
 * effect.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Click on a contact link: opens an e-mail to the address, with the link text as the chooser
 * title.
 */
final class ErrorMessages implements View.OnClickListener {

    private final String mailAddress;
    private final Activity activity;
    private final String linkText;

    ErrorMessages(String mailAddress, Activity activity, String linkText) {
        this.mailAddress = mailAddress;
        this.activity = activity;
        this.linkText = linkText;
    }

    @Override
    public void onClick(View view) {
        // The address goes through nullToEmpty before it is put into the mailto URI.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + StringUtils.nullToEmpty(mailAddress)));
        try {
            activity.startActivity(Intent.createChooser(intent, StringUtils.normalize(linkText)));
        } catch (ActivityNotFoundException e) {
            AppUtils.logError(e, false);
        }
    }
}
