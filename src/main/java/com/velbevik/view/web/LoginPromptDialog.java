/*
 * Shows the full-screen web dialog as a login prompt with a login button whose caption comes from
 * the arguments. When a login is requested, the parent fragment or the activity is told through
 * LoginListener, and the dialog is then dismissed. The one-argument-set Log_out_from_account
 * confirmation triggers an activity sync, and its cancel is swallowed. loadPage swaps the page
 * shown in the main web view and drops the topmost popup window.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class LoginPromptDialog extends WebViewDialog {

    private View landingTopView;
    private View landingContentView;
    private View landingBottomView;
    private View landingExtraView;

    public interface LoginListener {
        void onLoginRequested();
    }

    public static void showLoginDialog(FragmentManager fragmentManager, Context context) {
        showLoginDialog(fragmentManager, "", context.getString(R.string.Access_your_trips));
    }

    /**
     * The tag is the class string with -1 appended, e.g. "class
     * com.velbevik.view.web.LoginPromptDialog-1", so any dialog already shown under it is
     * dismissed first and at most one prompt is on screen.
     */
    public static void showLoginDialog(FragmentManager fragmentManager, String pageUrl, String buttonText) {
        BaseDialogFragment.dismissDialog(fragmentManager, LoginPromptDialog.class.toString() + -1);
        LoginPromptDialog loginPromptDialog = new LoginPromptDialog();
        loginPromptDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // Uses id -1, loadUrl true (so the force-new-dialog flag is false), no data or title, and
        // background -18, which onViewCreated treats as no custom color; the caption is added
        // under its own key after the shared keys.
        Bundle createArguments = WebViewDialog.createArguments(-1, pageUrl, true, null, null, false, -18, null, false, -1, false, false, null, false, false, false);
        createArguments.putString("login_btn_txt", buttonText);
        loginPromptDialog.setArguments(createArguments);
        loginPromptDialog.show(fragmentManager, LoginPromptDialog.class.toString() + -1);
    }

    public static String getDefaultButtonText(Context context) {
        return context.getString(R.string.Access_your_trips);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.landingTopView = null;
        this.landingContentView = null;
        this.landingBottomView = null;
        this.landingExtraView = null;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.web_view_landing_dialog;
    }

    @Override
    public final void onDialogConfirmed(int dialogId, String text, Object extra) {
        // Confirming the logout dialog starts a sync on the hosting activity instead of the base
        // class's wireless-settings handling.
        if (dialogId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).runSync();
        } else {
            super.onDialogConfirmed(dialogId, text, extra);
        }
    }

    @Override
    public final void onDialogCancelled(int dialogId, String text, Object extra) {
        // A cancelled logout dialog is ignored, so the base class never reloads the page for it.
        if (dialogId != R.string.Log_out_from_account) {
            super.onDialogCancelled(dialogId, text, extra);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        TextView textView = (TextView) view.findViewById(R.id.goLoginBtn);
        if (textView != null) {
            textView.setOnClickListener(new LoginClickListener(this));
            Bundle arguments = getArguments();
            // Without arguments the default "Access your trips" text is used; otherwise the
            // caption passed to showLoginDialog.
            textView.setText(arguments != null ? arguments.getString("login_btn_txt") : getString(R.string.Access_your_trips));
        }
    }

    public static String defaultUrl() {
        return "";
    }

    public final void notifyLoginRequested() {
        // The parent fragment takes priority over the activity; if neither implements
        // LoginListener, the request is silently dropped.
        if (getParentFragment() instanceof LoginListener) {
            ((LoginListener) getParentFragment()).onLoginRequested();
        } else if (getActivity() instanceof LoginListener) {
            ((LoginListener) getActivity()).onLoginRequested();
        }
    }

    /**
     * Storing the URL first keeps reload and share in the base class pointed at the new page;
     * removing the top popup lets the main web view be seen again.
     */
    public final void loadPage(String pageUrl) {
        this.url = pageUrl;
        this.webView.loadUrl(pageUrl);
        removeTopWebView();
    }

    /**
     * The listener is notified before the dialog is dismissed.
     */
    static void handleLoginClick(LoginPromptDialog loginPromptDialog) {
        loginPromptDialog.notifyLoginRequested();
        loginPromptDialog.dismiss();
    }
}
