/*
 * Shows a dialog where the user types a coupon code. show33 replaces any earlier instance that has
 * the same tag and shows a new one, and buildDialog then assembles the AlertDialog from an edit
 * field plus OK and Cancel buttons. OK hands the typed text to deliverCustomData, but only when
 * the device is connected and the text is non-empty; Cancel calls deliverFailure. Both buttons
 * dismiss the dialog, and the dismissal hides the soft keyboard. Once the dialog is showing, the
 * OK button is enabled or disabled as the text changes.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.MessageDialog;

/**
 * Dialog asking for a coupon code. The entered text is passed on through deliverCustomData.
 */
public class CouponCodeDialogFragment extends MessageDialog
{
    /**
     * Dismissing and showing use the same tag, the class's toString, so a second call replaces the
     * dialog already on screen instead of stacking another one on top of it.
     */
    public static void show33(FragmentManager fragmentManager)
    {
        /**
         * Dismiss the old one
         */
        dismissDialog(fragmentManager, CouponCodeDialogFragment.class.toString());

        final CouponCodeDialogFragment fragment = new CouponCodeDialogFragment();

        // Builds the bundle
        final Bundle bundle = new Bundle();

        bundle.putInt("facebook-session", 470139);

        fragment.setArguments(bundle);

        // Shows the alert dialog fragment
        fragment.show(fragmentManager, CouponCodeDialogFragment.class.toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The keyboard is hidden through the decor view's window token. Any exception, for example
        // when the fragment no longer has an activity, is swallowed so that super.onDismiss still
        // runs.
        try
        {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
        catch (Exception e)
        {
        }

        super.onDismiss(dialog);
    }

    @Override
    public final AlertDialog buildDialog()
    {

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // The layout is inflated with a null root because AlertDialog.Builder.setView attaches the
        // view itself later.
        final View inflate = layoutInflater.inflate(R.layout.dialog_itinerary_name, null);

        final AppCompatEditText text = (AppCompatEditText) inflate.findViewById(R.id.textET);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.MtripAlertDialogStyle);

        // A single listener instance serves both the builder's positive button and the replacement
        // click handler installed in onShow, so both routes go through the same checks.
        final DialogInterface.OnClickListener onOk =

                new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int option)
                    {

                        // The connection is checked first, and the text is checked only when the
                        // device is online. If either check fails, nothing is delivered and the
                        // dialog stays open.
                        if (((BaseMtripActivity) getActivity())
                                .checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)
                                && !StringUtils
                                .isEmpty(text.getText().toString()))
                        {

                            deliverCustomData(CouponCodeDialogFragment.this, text.getText().toString());

                            dismiss();
                        }
                    }
                };

        builder.setPositiveButton(R.string.OK, onOk);

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {

                // The failure is reported before dismiss, so the receiver hears about the cancel
                // while the fragment is still attached.
                deliverFailure(CouponCodeDialogFragment.this);

                dismiss();
            }
        });

        builder.setView(inflate);

        builder.setTitle(R.string.Enter_your_coupon_code);

        AlertDialog.Builder msg = builder.setMessage(getArguments().getString("KY_TEXT"));

        final AlertDialog dialog = msg
                .create();

        // Whenever the field gains or loses focus, the dialog window asks for the soft keyboard to
        // stay visible. Errors, such as the window not existing yet, are ignored.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public final void onFocusChange(final View view, final boolean hasFocus)
            {
                try
                {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                catch (Exception e)
                {
                }
            }
        });

        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener()
        {
            @Override
            public final void onShow(final DialogInterface d)
            {
                styleButtons(dialog);

                // AlertDialog buttons exist only once the dialog is shown, which is why they are
                // fetched here and not in the builder.
                final Button button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);

                // Replacing the button's own click listener bypasses AlertDialog's automatic
                // dismiss after a positive click. As a result, onOk decides when to close: it
                // closes only on valid input while online.
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(final View v)
                    {
                        onOk.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });

                text.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                    {
                    }

                    @Override
                    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                    {
                    }

                    @Override
                    public final void afterTextChanged(final Editable s)
                    {
                        if (button != null)
                        {
                            // Blank input disables OK: an empty or whitespace-only field turns the
                            // button off, and typing "SAVE10" turns it back on. The state is
                            // recomputed after every edit.
                            button.setEnabled(!AppUtils.isBlank(s));
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * A no-argument callback that a host can implement to be told that a coupon was confirmed.
     */
    public static interface OnCouponConfirmedListener
    {

        void onCouponConfirmed();
    }
}
