/*
 * Helpers for Firestore listeners in dialogs: a null-tolerant way to detach a listener
 * registration, and guards that tell a snapshot or completion callback to stop. They stop when the
 * activity is gone or an error occurred, and for snapshots also when the document is missing.
 */
package com.velbevik.view.fragment.dialog;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.velbevik.tools.AppUtils;

public class FirestoreDialogFragment extends BaseDialogFragment {

    public static void removeListener(ListenerRegistration mListener) {
        if (mListener == null) {
            return;
        }

        mListener.remove();
    }

    public final boolean shouldAbortOnSnapshot(Exception e, DocumentSnapshot documentSnapshot) {
        if (isActivityUnavailable()) {
            return true;
        }

        // Errors are logged only while the activity is still available, because the availability
        // check returns first.
        if (e != null) {
            AppUtils.logError(e, false);
            return true;
        }

        if (documentSnapshot == null || !documentSnapshot.exists()) {
            return true;
        }

        return false;
    }

    public final boolean shouldAbortOnError(Exception e) {
        if (isActivityUnavailable()) {
            return true;
        }
        if (e != null) {
            AppUtils.logError(e, false);
            return true;
        }
        return false;
    }

}
