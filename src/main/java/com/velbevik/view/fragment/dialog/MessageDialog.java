/*
 * Builds an AlertDialog whose title, message and buttons all come from the arguments Bundle, so
 * the dialog is rebuilt the same way when the fragment is recreated. Each static show method first
 * removes any dialog under its tag, fills the Bundle under the keys shared with
 * BaseDialogFragment, and shows a new instance under that tag. buildDialog adds a positive or
 * negative button only for a non-blank label and wires each to a listener that delivers the
 * outcome and dismisses. It also installs ButtonStyleListener, so styleButtons runs once the
 * buttons exist.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;

/**
 * Dialog fragment that builds an AlertDialog from its arguments, while handling lifecycle
 */
public class MessageDialog extends BaseDialogFragment {

    /**
     * Button label keys, package-visible so that WaitingDialog can fill and read them.
     */
    static final String KEY_BTN_NEGATIVE = "KEY_BTN_NEGATIVE";
    static final String KEY_BTN_POSITIVE = "KEY_BTN_POSITIVE";
    /**
     * Boolean read by styleButtons; an absent entry reads as false and gives the negative button
     * the same colors as the others.
     */
    private static final String KEY_HAS_RED_NEGATIVE_BTN = "KEY_HAS_RED_NEGATIVE_BTN";
    private static final String FRAGMENT_ARG_BTN_DISMISS = "KEY_BTN_AUTO_DISMISS";

    /**
     * Shows this dialog with optional positive and negative text labels for the buttons.
     * Use the requestCode parameter to know which action was selected,
     * and optionally the customData parameter to pass a String through the depths of the universe.
     */
    public static void showConfirm(FragmentManager fragmentManager,
                                   @Nullable String negativeText,
                                   @Nullable String positiveText,
                                   String content,
                                   int requestCode,
                                   boolean hasRedNegativeButton,
                                   @Nullable String customData,
                                   String tag) {
        // Dismisses under the caller's tag, so only a dialog with that same tag is replaced and
        // dialogs shown by the fixed-tag helpers stay.
        dismissDialog(fragmentManager, tag);
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        // A null label is stored as null and produces no button, since buildDialog skips blank
        // labels.
        arguments.putString(KEY_BTN_NEGATIVE, negativeText);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        // customData comes back as the String argument of the callbacks, whichever button is
        // pressed.
        arguments.putString(FRAGMENT_ARG_DATA, customData);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        arguments.putBoolean(KEY_HAS_RED_NEGATIVE_BTN, hasRedNegativeButton);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Shows this dialog with passed in parcelable data.
     */
    public static void showWithParcelable(
            FragmentManager fragmentManager,
            String negativeText,
            String positiveText,
            String content,
            int requestCode,
            Parcelable customData, String customString) {
        // The fixed-tag helpers use the class name as tag, e.g. "class
        // com.velbevik.view.fragment.dialog.MessageDialog". They replace each other's dialogs but not
        // dialogs shown under a caller's tag.
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        arguments.putString(KEY_BTN_NEGATIVE, negativeText);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        // The Parcelable becomes the Object argument of the callbacks, read back through
        // Bundle.get; customString is stored separately as their String argument.
        arguments.putParcelable(FRAGMENT_ARG_CUST_DATA, customData);
        arguments.putString(FRAGMENT_ARG_DATA, customString);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        dialog.setArguments(arguments);
        // dialog.getClass().toString() equals MessageDialog.class.toString() here, because the
        // instance is a plain MessageDialog.
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Shows this dialog, optionally with a red destructive negative button
     */
    public static void showWithFlag(
            FragmentManager fragmentManager,
            String negativeText,
            String positiveText,
            String content,
            int requestCode,
            boolean hasRedNegativeButton,
            @Nullable String customData) {
        // Same fields as showConfirm, but under the fixed class-name tag, so this replaces any
        // dialog from the other fixed-tag helpers.
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        arguments.putString(KEY_BTN_NEGATIVE, negativeText);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putString(FRAGMENT_ARG_DATA, customData);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        arguments.putBoolean(KEY_HAS_RED_NEGATIVE_BTN, hasRedNegativeButton);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Shows this dialog as a delete confirmation, using the delete question string id as request code.
     */
    public static void showDeleteConfirm(FragmentManager fragmentManager, @Nullable String negativeText,
                                         @Nullable String positiveText, String content, @Nullable String customData) {
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        // The string resource id doubles as the request code, so a host compares requestCode with
        // R.string.Do_you_want_to_delete_this_visit_from_your_trip__ to recognise this dialog.
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, R.string.Do_you_want_to_delete_this_visit_from_your_trip__);
        arguments.putString(KEY_BTN_NEGATIVE, negativeText);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putBoolean(FRAGMENT_ARG_BTN_DISMISS, true);
        arguments.putString(FRAGMENT_ARG_DATA, customData);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Shows this dialog with the specified title, positive and negative text label. Use the requestCode to know which action was selected.
     */
    public static void showWithTitle(FragmentManager fragmentManager,
                                     @Nullable String negativeText,
                                     @Nullable String positiveText,
                                     String title,
                                     String content,
                                     int requestCode) {
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        arguments.putString(KEY_BTN_NEGATIVE, negativeText);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        // Stored as null, so the callbacks receive a null customData.
        arguments.putString(FRAGMENT_ARG_DATA, null);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        // Only showWithTitle and showPositive set a title; for the other helpers buildDialog finds
        // none and adds no title.
        arguments.putString(FRAGMENT_ARG_TITLE, title);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Shows this dialog with the specified positive text label. Use the requestCode to know which action was selected.
     */
    public static void showWithTag(FragmentManager fragmentManager,
                                   String positiveText,
                                   String content,
                                   int requestCode,
                                   @Nullable String customData,
                                   String tag) {
        dismissDialog(fragmentManager, tag);
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        // No negative label is stored, so the dialog shows only a positive button.
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putString(FRAGMENT_ARG_DATA, customData);
        arguments.putString(FRAGMENT_ARG_TEXT, content);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag);
    }

    /**
     * Shows a message with a single positive button under the class-name tag. No customData is
     * stored, so the callbacks receive null for it.
     */
    public static void showSimple(FragmentManager fragmentManager,
                                  String positiveText,
                                  String messageText,
                                  int requestCode) {
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, requestCode);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putString(FRAGMENT_ARG_TEXT, messageText);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Shows this dialog with the specified title and positive text label, using a fixed request code.
     */
    public static void showPositive(FragmentManager fragmentManager,
                                    String positiveText,
                                    String text,
                                    String title) {
        dismissDialog(fragmentManager, MessageDialog.class.toString());
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        // Fixed request code that identifies dialogs shown through showPositive.
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, 14554);
        arguments.putString(KEY_BTN_POSITIVE, positiveText);
        arguments.putString(FRAGMENT_ARG_TITLE, title);
        arguments.putString(FRAGMENT_ARG_TEXT, text);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialog.getClass().toString());
    }

    /**
     * Delegates to the overridable buildDialog, which WaitingDialog replaces to add its own view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog();
    }

    public AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        String title = getArguments().getString(FRAGMENT_ARG_TITLE);
        String negativeText = getArguments().getString(KEY_BTN_NEGATIVE);
        String positiveText = getArguments().getString(KEY_BTN_POSITIVE);
        // Example: positiveText "OK" with a null negativeText gives a single button; any label for
        // which StringUtils.isBlank is true adds no button.
        if (!StringUtils.isBlank(positiveText)) {
            // The positive button goes through deliverResult, which reaches the host's
            // onDialogCancelled. The negative button goes through deliverFailure, which reaches
            // onDialogConfirmed.
            builder.setPositiveButton(positiveText, new WaitingDialogPositiveListener(this));
        }
        if (!StringUtils.isBlank(negativeText)) {
            builder.setNegativeButton(negativeText, new WaitingDialogNegativeListener(this));
        }
        if (!StringUtils.isBlank(title)) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder
                .setMessage(getArguments().getString(FRAGMENT_ARG_TEXT)).create();
        // Styling waits for show because AlertDialog creates its buttons only then, and getButton
        // returns null before that.
        dialog.setOnShowListener(new ButtonStyleListener(this, dialog));
        return dialog;
    }

    /**
     * Makes the button backgrounds transparent and colors their text green,
     * or red for a destructive negative button.
     */
    public final void styleButtons(final AlertDialog dialog) {
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setBackgroundColor(Color.TRANSPARENT);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setBackgroundColor(Color.TRANSPARENT);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setBackgroundColor(Color.TRANSPARENT);
        // Without a context only the transparent backgrounds are applied, and the text colors stay
        // at their defaults.
        Context context = getContext();
        if (context != null) {
            ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.drawable._txt_icon_green_color);
            ColorStateList negativeButtonColor;
            // Only showConfirm and showWithFlag store this flag; every other helper leaves it
            // absent, which reads as false.
            if (getArguments() != null && getArguments().getBoolean(KEY_HAS_RED_NEGATIVE_BTN)) {
                negativeButtonColor = ContextCompat.getColorStateList(context, R.drawable._txt_icon_destructive_color);
            } else {
                negativeButtonColor = colorStateList;
            }

            negativeButton.setTextColor(negativeButtonColor);
            neutralButton.setTextColor(colorStateList);
            positiveButton.setTextColor(colorStateList);
        }
    }

    /**
     * Returning null leaves all the content to the AlertDialog from onCreateDialog.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
