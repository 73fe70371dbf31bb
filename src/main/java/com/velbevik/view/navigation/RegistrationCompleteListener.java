/*
 * Completion listener for the Firebase custom-token sign-in. On success it subscribes to a
 * Firebase Messaging topic named after the stored user id. On failure it shows the task's
 * exception message, or a generic registration error when the task has no exception. Nothing
 * happens when the activity is null or finishing.
 */
package com.velbevik.view.navigation;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class RegistrationCompleteListener implements OnCompleteListener {

    /**
     * Activity used for the context and to show errors; it is checked for null and finishing
     * before any use.
     */
    private final BaseMtripActivity activity;

    @Override
    public final void onComplete(Task task) {
        BaseMtripActivity baseMtripActivity = activity;
        if (baseMtripActivity != null) {
            if (!baseMtripActivity.isFinishing()) {
                if (task.isSuccessful()) {

                    Context appContext = baseMtripActivity.getApplicationContext();
                    AppPreferences preferences = AppPreferences.getInstance(appContext);
                    UserProfile userProfile = preferences.loadUserInfo(appContext);

                    if (userProfile != null) {
                        int userId = userProfile.userId;
                        // Only a positive id subscribes, so a profile with id 0 or a negative id
                        // is left without a topic. Example: userId 42 subscribes to topic "42".
                        if (userId > 0) {

                            String userIdStr = String.valueOf(userId);

                            FirebaseMessaging.getInstance().subscribeToTopic(userIdStr);

                        }
                    }


                    // Success returns here, so the error handling below runs only for failed
                    // tasks.
                    return;
                }
                // If there is no exception to report, a generic registration error message is
                // shown instead.
                Exception exception = task.getException();
                if (exception != null) {
                    AppNavigator.showCancelMessageDialog(activity, exception.getMessage());
                } else {
                    activity.showMessage(R.string.An_error_occurred_during__registration);
                }
            }
        }
    }

    public RegistrationCompleteListener(BaseMtripActivity activity) {
        this.activity = activity;
    }
}
