/*
 * Full-screen sign-in dialog that checks the email and password, authenticates through UserApi,
 * saves the returned session identifiers and guide list in preferences, and then passes control to
 * the voyage loader. The login card slides in over a blurred splash image, which is built on a
 * background task. Two WaitingButton tasks do the network work, one for sign-in and one for
 * password reset. Each task disables the competing controls when it starts and enables them again
 * in its finish callback. Cancelling the dialog finishes the host activity, and the register
 * button replaces this dialog with the sign-up dialog.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.MtripApplication;
import com.velbevik.api.UserApi;
import com.velbevik.cursor.GuideActions;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;
import com.velbevik.view.web.HtmlUtils;

import org.json.JSONObject;

/**
 * Location is not needed here, so the location hooks inherited from the parent fragment are
 * answered with a false flag and an empty callback at the end of the class.
 */
public class LoginGuideDialog extends LocationPermissionFragment {
    /**
     * Entry point for showing the dialog. It dismisses any dialog already shown under the same
     * class-name tag first, so repeated calls leave only one login dialog on screen.
     */
    public static void open(FragmentManager fragmentManager) {
        BaseDialogFragment.dismissDialog(fragmentManager, LoginGuideDialog.class.getName());
        LoginGuideDialog dialog = new LoginGuideDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // An empty arguments bundle is attached because the dialog reads no arguments.
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, LoginGuideDialog.class.getName());
    }

    /**
     * Cancelling the dialog, for example with the back key, also finishes the activity. The user
     * cannot go back to the screen under the login dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The view exists by this point, so getView() is non-null when the card is looked up.
        super.onActivityCreated(bundle);
        final View loginCard = getView().findViewById(R.id.layoutMainLL);
        // Invisible rather than gone, so the card keeps its layout space while the slide-in animation
        // runs.
        loginCard.setVisibility(View.INVISIBLE);
        Animation associatedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
        // The delay posted below uses this animation's duration. If the animation resource changes
        // length, the reveal timing follows it automatically.
        loginCard.startAnimation(associatedAnimation);
        // The card becomes visible once the slide-in animation has run
        new Handler().postDelayed(new ViewHider(loginCard), associatedAnimation.getDuration());
        // The splash image is decoded and blurred off the main thread. The blurred bitmap is then
        // applied as the dialog background on the main thread in onPostExecute.
        new AsyncTask<Void, Void, Bitmap>() {
            private final boolean visibleAfterLoad = true;
            private final Context taskContext = LoginGuideDialog.this.getContext();

            @Override
            protected final Bitmap doInBackground(Void[] params) {
                // Uses the Context captured when the task was created, not the fragment. The
                // fragment may have detached by the time this runs in the background.
                return GuideActions.blurBitmap(AppUtils.getBitmapFromResource(taskContext.getResources(), R.drawable.mtrip_splash_screen), taskContext);
            }

            @Override
            protected final void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The fragment may have been dismissed while the blur ran. This guard skips
                // touching views once the activity is unavailable, and the next check also covers
                // a destroyed view.
                if (!LoginGuideDialog.this.isActivityUnavailable()) {
                    if (bitmap != null && LoginGuideDialog.this.getView() != null) {
                        KeyboardUtils.setBackground(LoginGuideDialog.this.getView().findViewById(R.id.bkgLoginIV), new BitmapDrawable(LoginGuideDialog.this.getResources(), bitmap));
                    }
                    if (!this.visibleAfterLoad) {
                        loginCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The soft input mode is applied before inflation, so it is in place when the dialog's
        // window first lays out the fields.
        KeyboardUtils.applyInputMode(this);
        return inflater.inflate(R.layout.dialog_luxe_login_guide, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        final EditTextMtrip emailET = view.findViewById(R.id.emailET);
        final EditTextMtrip passwordET = view.findViewById(R.id.passwordET);
        final TextView forgetPasswordTV = view.findViewById(R.id.forgotPwdBtn);
        // The forgot-password label is wrapped as an HTML link, so it renders as link-styled text.
        forgetPasswordTV.setText(AppUtils.fromHtml(HtmlUtils.formatLink(getString(R.string.Forgot_password))));
        final View registerBtn = view.findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new RegisterClickListener(this));
        final WaitingButton forgetPasswordWB = view.findViewById(R.id.waitingForgotPasswordBtn);
        final WaitingButton signInWB = view.findViewById(R.id.waitingSignInBtn);
        // Sign-in flow. canStart validates the inputs, onTaskStarted locks the other controls,
        // doInBackground runs the network calls, and onTaskFinished reports the result and unlocks
        // the controls.
        signInWB.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public final void onTaskStarted() {
                forgetPasswordWB.setEnabled(false);
                registerBtn.setEnabled(false);
                passwordET.setEnabled(false);
                emailET.setEnabled(false);
            }

            @Override
            public final boolean canStart() {
                if (emailET.isBlank()) {
                    emailET.setError(LoginGuideDialog.this.getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else if (!AppUtils.isValidEmail(emailET.getText().toString())) {
                    emailET.setError(LoginGuideDialog.this.getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else if (passwordET.isBlank()) {
                    passwordET.setError(LoginGuideDialog.this.getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (passwordET.getText().toString().length() < 8) {
                    passwordET.setError(LoginGuideDialog.this.getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                } else {
                    return ((BaseMtripActivity) LoginGuideDialog.this.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
                }
            }

            @Override
            public final Object doInBackground() {
                try {
                    AppPreferences preferences = ((BaseMtripActivity) LoginGuideDialog.this.getActivity()).getSessionData();
                    // The four stored session keys are cleared before authenticating. A failed or
                    // partial attempt therefore never leaves a previous user's id, token or guide
                    // list behind.
                    for (String key : new String[]{"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest"}) preferences.removeKeyPersistent(key);
                    Context context = LoginGuideDialog.this.getContext();
                    ApiResponse<String> response = UserApi.authenticateUser(emailET.getText().toString(), passwordET.getText().toString(), context);
                    // An empty or missing body skips all parsing, and the response is returned
                    // unchanged. onTaskFinished treats such a response as a connection-style
                    // failure.
                    if (response != null && response.body != null && !StringUtils.isEmpty(response.body)) {
                        if (response.statusCode == 200) {
                            preferences.writeStringPref("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", response.body);
                            // If the body has no auth_data object, the next line throws. The outer
                            // catch then makes the task return null.
                            JSONObject authData = new JSONObject(response.body).optJSONObject("auth_data");
                            String uid = authData.optString("uuid");
                            // The analytics user id is set inside its own try block, so a tracker
                            // failure is only logged and does not abort the sign-in.
                            try {
                                if (!StringUtils.isEmpty(uid)) {
                                    ((MtripApplication) LoginGuideDialog.this.getActivity().getApplication()).getTracker().set("&uid", uid);
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            preferences.writeStringPref("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uid);
                            String token = authData.optString("user_auth_token");
                            preferences.writeStringPref("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", token);
                            // The guides response becomes the result of the sign-in task
                            response = UserApi.fetchGuides(token, uid, context);
                            if (response != null && response.body != null) {
                                JSONObject getGuidesJSON = new JSONObject(response.body);
                                // Example: auth returns 200 and the guides call returns 200, so
                                // the guides array is stored and the guides response, with status
                                // 200, becomes the success result. A non-200 guides response has
                                // its body replaced by the server message and its status forced to
                                // -500, so it counts as a failure.
                                if (response.statusCode == 200) {
                                    preferences.writeStringPref("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", getGuidesJSON.optJSONArray("guides").toString());
                                } else {
                                    JSONObject result = getGuidesJSON.optJSONObject("result");
                                    if (result != null) {
                                        response.body = result.optString("message");
                                    }
                                    response.statusCode = -500;
                                }
                            } else if (response != null) {
                                // The guides call returned a response with a null body. Status
                                // -504 tells onTaskFinished to dismiss the dialog after showing
                                // the generic error.
                                response.statusCode = -504;
                            }
                        } else {
                            // A failed authentication keeps its own status code, and the body is
                            // replaced by the server's result message so the user sees it in a
                            // toast.
                            JSONObject result = new JSONObject(response.body).optJSONObject("result");
                            if (result != null) {
                                response.body = result.optString("message");
                            }
                        }
                    }
                    return response;
                } catch (Exception e2) {
                    AppUtils.logError(e2, false);
                    return null;
                }
            }

            @Override
            public final boolean onTaskFinished(Object result) {
                ApiResponse<String> apiResponse = (ApiResponse<String>) result;
                // If the activity has gone away, the method returns right away without touching
                // views, and the locked controls are not re-enabled.
                if (LoginGuideDialog.this.isActivityUnavailable()) {
                    return false;
                }
                try {
                    if (apiResponse == null || apiResponse.statusCode != 200) {
                        LoginGuideDialog.this.getContext();
                        new EventBuilder().put("result", "failed");
                        AnalyticsTracker.trackEvent("Container", "Sign In Fail", "Sign In", false, false, LoginGuideDialog.this.getContext());
                        // With no message to show, the connection check runs first, and it shows
                        // its own error when the device is offline. The generic error toast, and
                        // the dismiss for -504, happen only when a connection exists.
                        if (apiResponse == null || StringUtils.isEmpty(apiResponse.body)) {
                            if (((BaseMtripActivity) LoginGuideDialog.this.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                                GuideUtils.showLongToastRes(LoginGuideDialog.this.getActivity(), R.string.An_error_has_occured__please_try_later);
                                if (apiResponse != null && apiResponse.statusCode == -504) {
                                    LoginGuideDialog.this.dismiss();
                                }
                            }
                        } else {
                            GuideUtils.showLongToast(LoginGuideDialog.this.getActivity(), apiResponse.body);
                        }
                    } else {
                        LoginGuideDialog.this.getContext();
                        new EventBuilder().put("result", "success");
                        AnalyticsTracker.trackEvent("Container", "Sign In Pass", "Sign In", false, false, LoginGuideDialog.this.getContext());
                        // Success is reached only when the final status is 200, which means both
                        // the authentication and guides calls succeeded. It opens the voyage
                        // loader.
                        AppNavigator.openLoadVoyage((BaseMtripActivity) LoginGuideDialog.this.getActivity(), true);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // The finally block undoes onTaskStarted on every outcome, including
                    // exceptions, as long as the activity is still available.
                    if (!LoginGuideDialog.this.isActivityUnavailable()) {
                        forgetPasswordWB.setEnabled(true);
                        passwordET.setEnabled(true);
                        emailET.setEnabled(true);
                        registerBtn.setEnabled(true);
                    }
                }
                // False is returned on every path, including success.
                return false;
            }
        });
        // The password-reset task validates only the email with the same rules as sign-in. It
        // disables only the sign-in button while the request runs.
        forgetPasswordWB.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public final boolean canStart() {
                LoginGuideDialog.this.getContext();
                new EventBuilder().put("action", "forgot_password");
                if (emailET.isBlank()) {
                    emailET.setError(LoginGuideDialog.this.getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else if (!AppUtils.isValidEmail(emailET.getText().toString())) {
                    emailET.setError(LoginGuideDialog.this.getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public final Object doInBackground() {
                return UserApi.requestPasswordReset(emailET.getText().toString(), LoginGuideDialog.this.getContext());
            }

            @Override
            public final void onTaskStarted() {
                signInWB.setEnabled(false);
            }

            @Override
            public final boolean onTaskFinished(Object result) {
                ApiResponse apiResponse = (ApiResponse) result;
                // The sign-in button is re-enabled before any branching, so it unlocks on every
                // result, including null.
                signInWB.setEnabled(true);
                // Status -1000 is handled on its own path. It shows the body as a toast when the
                // body is non-empty, and otherwise shows nothing, with no dialog.
                if (apiResponse == null || apiResponse.statusCode != -1000) {
                    String email = emailET.getText().toString();
                    if (apiResponse == null || !apiResponse.isSuccessful()) {
                        // A null response, or a failed response with an empty body, shows the
                        // connection-problem dialog with the support contact. A failed response
                        // that has a message shows that message as a toast.
                        if (apiResponse == null || StringUtils.isEmpty((String) apiResponse.body)) {
                            AppNavigator.showOkMessageDialog((BaseMtripActivity) LoginGuideDialog.this.getActivity(), LoginGuideDialog.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@helpdesk.example"));
                        } else {
                            GuideUtils.showLongToast(LoginGuideDialog.this.getActivity(), (String) apiResponse.body);
                        }
                    } else {
                        // On success, the confirmation dialog includes the email read from the
                        // field, so the user sees which address the reset was sent to.
                        AppNavigator.showOkMessageDialog((BaseMtripActivity) LoginGuideDialog.this.getActivity(), LoginGuideDialog.this.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, email));
                    }
                    if (apiResponse == null || !apiResponse.isSuccessful()) {
                        LoginGuideDialog.this.getContext();
                        new EventBuilder().put("action", "forgot_password").put("result", "failed");
                    } else {
                        LoginGuideDialog.this.getContext();
                        new EventBuilder().put("action", "forgot_password").put("result", "success");
                    }
                } else {
                    if (!StringUtils.isEmpty((String) apiResponse.body)) {
                        GuideUtils.showLongToast(LoginGuideDialog.this.getActivity(), (String) apiResponse.body);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returning false means this dialog never asks for location through the parent fragment.
     */
    @Override
    public final boolean isLocationRequired() {
        return false;
    }

    /**
     * Left empty because no location request is made from this dialog.
     */
    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }
}
