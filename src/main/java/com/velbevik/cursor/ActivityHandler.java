/*
 * Turns messages posted to the main thread into dialog actions on a main-screen activity: waiting
 * dialogs, a retry dialog, a login guide, and message dialogs built from a Bundle. The activity is
 * held only through a weak reference, so a pending message never keeps it alive. Any message that
 * arrives after the activity is collected or finishing is dropped. Every dialog goes through the
 * activity's support fragment manager, and any exception is logged instead of being thrown back
 * into the message loop.
 */
package com.velbevik.cursor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.NonCancelableMessageDialog;
import com.velbevik.view.fragment.dialog.RetryDialog;
import com.velbevik.view.fragment.login.LoginGuideDialog;

import java.lang.ref.WeakReference;

public final class ActivityHandler extends Handler {

    /**
     * The field is public and mutable; handleMessage tolerates it being set to null, in which case
     * every message is ignored.
     */
    public WeakReference<BaseMainMtripActivity> activityRef;

    public ActivityHandler(BaseMainMtripActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void handleMessage(Message message) {
        try {
            if (this.activityRef == null) {
                return;
            }

            BaseMainMtripActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                int what = message.what;
                // Codes 143 and 145 both show the waiting dialog and pass the code itself as its
                // id, while 346 dismisses it; any code not listed here falls through and does
                // nothing.
                if (what == 143) {
                    WaitingDialog.show(activity.getSupportFragmentManager(), 143);
                } else if (what == 145) {
                    WaitingDialog.show(activity.getSupportFragmentManager(), 145);
                } else if (what == 346) {
                    WaitingDialog.dismiss(activity.getSupportFragmentManager());
                } else if (what == 1322) {
                    RetryDialog.show(activity.getSupportFragmentManager());
                } else if (what == 1433) {
                    LoginGuideDialog.open(activity.getSupportFragmentManager());
                } else if (what == 310289) {
                    Bundle data = message.getData();
                    // getBoolean returns false when the key is absent, so a Bundle without
                    // "cancelable" takes the non-cancelable path, which is the only one that also
                    // passes the "tag" value.
                    if (!data.getBoolean("cancelable")) {
                        NonCancelableMessageDialog.showConfirm(
                                activity.getSupportFragmentManager(),
                                data.getString("btnNegativeTxt"),
                                data.getString("btnPositiveTxt"),
                                data.getString("text"),
                                data.getInt("id"),
                                false,
                                data.getString("data"),
                                data.getString("tag")
                        );
                        return;
                    }
                    MessageDialog.showWithFlag(
                            activity.getSupportFragmentManager(),
                            data.getString("btnNegativeTxt"),
                            data.getString("btnPositiveTxt"),
                            data.getString("text"),
                            data.getInt("id"),
                            false,
                            data.getString("data")
                    );
                }
            }

        } catch (Exception error) {
            AppUtils.logError(error, false);
        }
    }

}
