/*
 * Shared base for the app's dialog fragments: static helpers remove a dialog by tag and route a
 * dialog's outcome back to a listener. Outcomes are read from the fragment's arguments Bundle,
 * which the subclasses' show methods fill under the key constants declared here. The outcome goes
 * to the parent fragment if it implements DialogCallback, otherwise to the hosting activity if it
 * does, otherwise nowhere. Button handlers call deliverResult or deliverFailure and then dismiss,
 * after which onDismiss reports the request code again through onDialogDismissed. Location
 * callbacks inherited from the superclass are stubbed out.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AppUtils;

/**
 * Handles top level simple dialogs
 */
public class BaseDialogFragment extends LocationPermissionFragment {
    /**
     * Bundle key under which the int request code is stored; its string value is only a key. A
     * missing entry reads back as 0 through getInt.
     */
    static final String FRAGMENT_ARG_REQUEST_CODE = "facebook-session";

    /**
     * Key for an arbitrary Bundle value, such as the Parcelable from
     * MessageDialog.showWithParcelable, which reaches callbacks as their Object argument.
     */
    static final String FRAGMENT_ARG_CUST_DATA = "KY_CUST_DATA";
    static final String FRAGMENT_ARG_DATA = "KY_DATA";
    static final String FRAGMENT_ARG_TEXT = "KY_TEXT";
    static final String FRAGMENT_ARG_TITLE = "title_key";

    /**
     * Removes whatever fragment is registered under the tag "loading", which both LoadingDialog
     * and WaitingDialog use.
     */
    public static void dismissLoading(FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, "loading");
    }

    /**
     * Commits the transaction even when nothing is found under the tag. Any exception, such as one
     * raised after the host has saved its state, is logged and swallowed, so callers can invoke
     * this before every show.
     */
    public static void dismissDialog(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (prev != null) {
                fragmentTrans.remove(prev);
            }
            fragmentTrans.commit();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * @param fragment dialog fragment
     */
    public static void deliverResult(Fragment fragment) {
        // Passes the FRAGMENT_ARG_DATA string as the data argument of deliverCustomData, so it
        // reaches the listener's onDialogCancelled; without arguments nothing is delivered.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            return;
        }
        String key = arguments.getString(FRAGMENT_ARG_DATA);
        deliverCustomData(fragment, key);
    }

    /**
     * Sends onDialogCancelled, with the given data plus the stored request code and custom object,
     * to the parent fragment if it is a DialogCallback, else to the activity if it is one. A
     * parent fragment that is not a callback does not stop delivery to the activity.
     */
    public static void deliverCustomData(Fragment fragment, String data) {
        if (fragment == null) {
            return;
        }

        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            return;
        }

        if (fragment.getParentFragment() instanceof DialogCallback) {
            ((DialogCallback) fragment.getParentFragment()).onDialogCancelled(
                    arguments.getInt(FRAGMENT_ARG_REQUEST_CODE), data, arguments.get(FRAGMENT_ARG_CUST_DATA)
            );
        } else if (fragment.getActivity() instanceof DialogCallback) {
            ((DialogCallback) fragment.getActivity()).onDialogCancelled(
                    arguments.getInt(FRAGMENT_ARG_REQUEST_CODE), data, arguments.get(FRAGMENT_ARG_CUST_DATA)
            );
        }
    }

    /**
     * Counterpart of deliverCustomData that calls onDialogConfirmed instead and always takes the
     * data string from the arguments rather than from a parameter.
     */
    public static void deliverFailure(Fragment fragment) {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            return;
        }
        if (fragment.getParentFragment() instanceof DialogCallback) {
            ((DialogCallback) fragment.getParentFragment()).onDialogConfirmed(
                    arguments.getInt(FRAGMENT_ARG_REQUEST_CODE), arguments.getString(FRAGMENT_ARG_DATA), arguments.get(FRAGMENT_ARG_CUST_DATA)
            );
        } else if (fragment.getActivity() instanceof DialogCallback) {
            ((DialogCallback) fragment.getActivity()).onDialogConfirmed(
                    arguments.getInt(FRAGMENT_ARG_REQUEST_CODE), arguments.getString(FRAGMENT_ARG_DATA), arguments.get(FRAGMENT_ARG_CUST_DATA)
            );
        }
    }

    /**
     * Runs whenever the fragment's dialog is dismissed, including after a button handler has
     * already delivered its outcome, so one click can produce two callbacks. It picks the same
     * target as the deliver methods and sends only the request code.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        if (getParentFragment() instanceof DialogCallback) {
            ((DialogCallback) getParentFragment()).onDialogDismissed(arguments.getInt(FRAGMENT_ARG_REQUEST_CODE));
        } else if (getActivity() instanceof DialogCallback) {
            ((DialogCallback) getActivity()).onDialogDismissed(arguments.getInt(FRAGMENT_ARG_REQUEST_CODE));
        }
    }

    /**
     * Implemented by a host fragment or activity to receive dialog outcomes. requestCode tells one
     * host's dialogs apart, customData is the FRAGMENT_ARG_DATA string and o is the
     * FRAGMENT_ARG_CUST_DATA value; either may be null.
     */
    public interface DialogCallback {

        void onDialogConfirmed(int requestCode, @Nullable String customData, @Nullable Object o);

        void onDialogCancelled(int requestCode, @Nullable String customData, @Nullable Object o);

        void onDialogDismissed(int requestCode);
    }

    /**
     * No-op, so dialogs in this hierarchy ignore location results unless a subclass overrides it.
     */
    @Override
    public void onLocationResult(int requestCode, int resultCode, @Nullable Location location) {

    }

    @Override
    public boolean isLocationRequired() {
        return false;
    }

}
