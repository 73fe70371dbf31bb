/*
 * Builds the login screen and runs sign-in and password-reset requests through two WaitingButton
 * tasks. In each task, canStart checks the input, onTaskStarted locks the form, doInBackground
 * calls the account service, and onTaskFinished reports the status code or navigates. The launch
 * mode read from the intent's MODE_KEY extra is shared by these steps: it changes the button
 * label, shows the back toolbar, allows a trip import during login and decides where back
 * navigation goes. While the screen is resumed, a local broadcast receiver starts SessionLoadTask,
 * which chains to StartStateTask to open the next screen.
 */
package com.velbevik.view.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.AccountService;
import com.velbevik.api.GuideApi;
import com.velbevik.cursor.GuideActions;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.web.LoginPromptDialog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginActivity
        extends BaseMtripActivity
        implements LoginPromptDialog.LoginListener {
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * screen is in the foreground. An fbMode extra of 122 starts SessionLoadTask; any other value,
     * or a missing extra (read as -1), is ignored.
     */
    private final BroadcastReceiver fbModeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (BaseLoginActivity.this.isFinishing()) {
                return;
            }
            if (intent.getIntExtra("fbMode", -1) == 122) {
                new SessionLoadTask(BaseLoginActivity.this).execute(new Void[0]);
            }
        }
    };
    /**
     * Action the receiver listens on; onDestroy clears it after onPause has already unregistered
     * the receiver.
     */
    private IntentFilter intentFilter3 = new IntentFilter("ba7.com.mtrip.guides");
    /**
     * True when MODE_KEY is 48976 or 48974686. It is decided once in initBilling and read later by
     * the layout setup, the import step in buildLoginRequest and the prefill logic.
     */
    private boolean launchMode;
    /**
     * Package-visible so MainLayoutRunnable can reveal it after the entry animation.
     */
    View mainLayout;
    protected EditTextMtrip nameField;
    protected EditTextMtrip passwordField;
    protected View passwordLayout;
    protected View nameLayout;
    protected WaitingButton forgotPasswordButton;
    private View bookingRefLayout;
    private EditTextMtrip bookingIdField;
    private View bookingNumberLayout;
    private View helpView;
    /**
     * Reachable from EditorActionListener in the same package, which clicks it when the keyboard
     * send action fires.
     */
    protected WaitingButton validationButton;

    @Override
    public final void onDialogCancelled(int dialogId, final String dialogTag, Object data) {
        super.onDialogCancelled(dialogId, dialogTag, data);
        // Only dialog id 21232331 reacts, by opening a mailto compose intent. If startActivity
        // throws, for example because no app can take the intent, the exception message goes to
        // AppNavigator.sendSupportEmail instead.
        if (dialogId == 21232331) {
            // opens the mail app to contact support
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@guides.example", null));
                startActivity(intent);
                return;
            } catch (Exception e) {
                AppNavigator.sendSupportEmail(this, e.getMessage());
                return;
            }
        }
    }

    @Override
    public final void initBilling(Bundle paramBundle) {
        // The base initialisation runs before setContentView, so everything below works on an
        // already prepared activity.
        super.initBilling(paramBundle);
        Analytics.trackScreen("Login");
        int i = -1;
        setContentView(R.layout.guide_mtrip_login);
        mainLayout = findViewById(R.id.layoutMainLL);
        Intent localIntent = getIntent();
        boolean bool1;
        // Either of the two mode values counts as launch mode. A missing intent or extra reads as
        // -1 and gives the normal login.
        if ((localIntent != null) && ((localIntent.getIntExtra("MODE_KEY", -1) == 48976) || (localIntent.getIntExtra("MODE_KEY", -1) == 48974686)) )
            bool1 = true;
        else {
            bool1 = false;
        }
        launchMode = bool1;
        bookingRefLayout = findViewById(R.id.booking_ref_login_ll);
        if (bookingRefLayout != null) {
            bookingRefLayout.setVisibility(View.GONE);
        }
        boolean bool2 = launchMode;
        // The main layout starts invisible. It is shown either by MainLayoutRunnable, posted with
        // the animation's duration as its delay, or by onLoginRequested.
        mainLayout.setVisibility(View.INVISIBLE);
        if ((bool2) || (StringUtils.isEmpty(""))) {
            Animation localAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.bottom_down);
            mainLayout.startAnimation(localAnimation);
            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // delayed runnable may touch views.
            new Handler().postDelayed(new MainLayoutRunnable(BaseLoginActivity.this),
                    localAnimation.getDuration());
            final boolean bool3 = true;
            // loads the background image off the main thread
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    // Decoding and blurring the splash bitmap run in the background. Only
                    // onPostExecute, which runs on the main thread, sets the result as the
                    // background of bkgLoginIV.
                    return GuideActions.blurBitmap(
                            AppUtils.getBitmapFromResource(getResources(), R.drawable.mtrip_splash_screen),
                            getApplicationContext());
                }

                @Override
                protected final void onPostExecute(Object result) {
                    Bitmap localBitmap = (Bitmap) result;
                    super.onPostExecute(localBitmap);
                    KeyboardUtils.setBackground(findViewById(R.id.bkgLoginIV),
                            new BitmapDrawable(getResources(), localBitmap));
                    if (!bool3) {
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
            }.execute(new Void[0]);
        }
        // In launch mode the enter button shows the import-trip string instead of its layout text.
        if (launchMode) {
            ((TextView) findViewById(R.id.enterBtn)).setText(GuideUtils.getImportTripStringId());
        }
        nameField = ((EditTextMtrip) findViewById(R.id.nameET));
        passwordField = ((EditTextMtrip) findViewById(R.id.couponET));
        passwordLayout = findViewById(R.id.passwordLL);
        nameLayout = findViewById(R.id.nameLL);
        bookingIdField = ((EditTextMtrip) findViewById(R.id.bookindIdET));
        bookingNumberLayout = findViewById(R.id.bookingNumberLL);
        helpView = findViewById(R.id.helpITV);
        helpView.setVisibility(View.GONE);
        bookingNumberLayout.setVisibility(View.GONE);
        if (launchMode) {
            View localView1 = findViewById(R.id.toolBarTopLL);
            if (localView1 != null) {
                localView1.setVisibility(View.VISIBLE);
                findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
            }
        }
        // Plain text input for the booking id, which buildLoginRequest may pass to the guide
        // import.
        bookingIdField.setInputType(InputType.TYPE_CLASS_TEXT);
        if (localIntent != null) {
            // The same MODE_KEY value, copied into a final local so the anonymous tasks below can
            // capture it. Modes 44 and 48 are the ones handleLoginResult navigates for.
            i = localIntent.getIntExtra("MODE_KEY", -1);
        }
        final int loginMode = i;
        validationButton = ((WaitingButton) findViewById(R.id.waitingValidationBtn));
        forgotPasswordButton = ((WaitingButton) findViewById(R.id.waitingForgotPasswordBtn));
        WaitingButton localWaitingButton1 = (WaitingButton) findViewById(R.id.waitingRequestDetailsLoginBtn);
        WaitingButton localWaitingButton2 = (WaitingButton) findViewById(R.id.waitingRegisterBtn);
        // canStart gates the click through validateFields, onTaskStarted locks the form, and
        // doInBackground builds the ApiResponse. onTaskFinished casts its argument back to
        // ApiResponse and hands it to handleLoginResult.
        WaitingButton.WaitingTask validationTask = new WaitingButton.WaitingTask() {
            @Override
            public final boolean onTaskFinished(Object paramAnonymousObject) {
                final ApiResponse response = (ApiResponse) paramAnonymousObject;
                return handleLoginResult(response, loginMode);
            }

            @Override
            public final boolean canStart() {
                if (!validateFields()) {
                    return false;
                }
                return true;
            }

            @Override
            public final void onTaskStarted() {
                disableButtons();
            }

            @Override
            public final Object doInBackground() {
                return buildLoginRequest(bookingIdField, loginMode);
            }
        };
        validationButton.setWaitingTask(validationTask);
        // Sends a password reset for the text in the name field. The validation button is disabled
        // while the request runs and re-enabled when it finishes, unless the activity is
        // finishing.
        WaitingButton.WaitingTask forgotTask = new WaitingButton.WaitingTask() {
            @Override
            public final boolean onTaskFinished(Object paramAnonymousObject) {
                Integer localInteger = (Integer) paramAnonymousObject;
                if (isFinishing()) {
                    return false;
                }
                if (validationButton != null) {
                    validationButton.setEnabled(true);
                }
                String str = nameField.getText().toString();
                // A status of 200 shows the sent message naming the entered address, 201 the
                // account-error message and -1 the connection-failure message. Every other code
                // shows the no-matching-account message.
                boolean bool = localInteger == 200;
                if (bool) {
                    AppNavigator.showOkMessageDialog(BaseLoginActivity.this, BaseLoginActivity.this.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, new Object[]{str}));
                } else if (localInteger == 201) {
                    AppNavigator.showOkMessageDialog(BaseLoginActivity.this, BaseLoginActivity.this.getString(R.string.There_s_an_error_with_your_account__We_can_t_send_the_e_mail__));
                } else if (localInteger != -1) {
                    AppNavigator.showOkMessageDialog(BaseLoginActivity.this, BaseLoginActivity.this.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, new Object[]{str}));
                } else {
                    AppNavigator.showOkMessageDialog(BaseLoginActivity.this, BaseLoginActivity.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, new Object[]{"support@guides.example"}));
                }
                return false;
            }

            @Override
            public final boolean canStart() {
                // Requires at least two characters: "a" shows the missing-info error, "ab" starts
                // the request. A null field also shows the error.
                if ((nameField != null) && (nameField.getText().toString().length() >= 2)) {
                    return true;
                }
                showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
                return false;
            }

            @Override
            public final void onTaskStarted() {
                if (validationButton != null) {
                    validationButton.setEnabled(false);
                }
            }

            @Override
            public final Object doInBackground() {
                return AccountService.sendResetPassword(nameField.getText().toString(), getApplicationContext());
            }
        };
        forgotPasswordButton.setWaitingTask(forgotTask);
        // Hides the request-details, register and skip buttons. Only the first two are
        // null-checked.
        if (localWaitingButton1 != null) {
            localWaitingButton1.setVisibility(View.GONE);
        }
        if (localWaitingButton2 != null) {
            localWaitingButton2.setVisibility(View.GONE);
        }
        findViewById(R.id.skipLoginBtn).setVisibility(View.GONE);
        getIntent();
        Context localContext = getApplicationContext();
        // In launch mode the user info is loaded without touching the form. Otherwise, when an
        // account exists, the stored email prefills the name field.
        if (launchMode) {
            AppPreferences.getInstance(localContext).loadUserInfo(localContext);
        } else if (AppPreferences.hasAccount(localContext)) {
            nameField.setValue(AppPreferences.getInstance(localContext)
                    .loadUserInfo(localContext)
                    .getEmail(localContext));
        }
        EditorActionListener editorListener = new EditorActionListener(this);
        // EditorActionListener listens for the same action.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        passwordField.setOnEditorActionListener(editorListener);
        if (!launchMode) {
            if (!StringUtils.isEmpty(""))
                showLoginFragment();
        }
    }

    @Override
    public final void onBackNavigate() {
        Intent intent = getIntent();
        if (intent != null) {
            // MODE_KEY 48976 opens the trip-loading screen and 48974686 opens the voyage screen;
            // both return before finish() is reached. A null intent goes straight to finish().
            if (intent.getIntExtra("MODE_KEY", -1) == 48976) {
                AppNavigator.openLoadVoyage(this, false);
                return;
            }
            if (intent.getIntExtra("MODE_KEY", -1) == 48974686) {
                AppNavigator.openVoyage(this, false);
                return;
            }
            boolean fromVoyage;
            if ((intent.getIntExtra("MODE_KEY", -1) == 48976) ||
                    (intent.getIntExtra("MODE_KEY", -1) == 48974686) )
                fromVoyage = true;
            else {
                fromVoyage = false;
            }
            if (!fromVoyage && !StringUtils.isEmpty("")) {
                showLoginFragment();
                return;
            }
        }
        finish();
    }

    /**
     * Releases the references to views and to the filter. Code that can still run afterwards, such
     * as MainLayoutRunnable and onLoginRequested, null-checks mainLayout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        validationButton = null;
        passwordField = null;
        nameField = null;
        forgotPasswordButton = null;
        passwordLayout = null;
        nameLayout = null;
        bookingRefLayout = null;
        mainLayout = null;
        intentFilter3 = null;
        bookingNumberLayout = null;
        bookingIdField = null;
        helpView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so each resume registers the receiver once
        // and each pause removes it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(fbModeReceiver, intentFilter3);
        return;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(fbModeReceiver);
    }

    /**
     * Locks the reset button and both fields during a login; restoreLoginForm re-enables them
     * after a failure.
     */
    protected final void disableButtons() {
        forgotPasswordButton.setEnabled(false);
        nameField.setEnabled(false);
        passwordField.setEnabled(false);
    }

    /**
     * Called from the validation task's doInBackground. The statusCode is 200 after a successful
     * import, -1 for blank fields, and otherwise the code from the account service. In mode 44, a
     * successful response also carries in its body whether any trips are stored.
     */
    private ApiResponse<Object> buildLoginRequest(EditTextMtrip bookingIdInput, int mode) {
        Context context = getApplicationContext();
        ApiResponse<Object> response = new ApiResponse();
        boolean loginNeeded = true;
        // with a pending user merge, the trip of the entered booking id is imported first
        if (launchMode && AncillaryQueries.getAncillary("merge_user",
                SharePostDao.getInstance(getApplicationContext())) != null) {
            // Reads the stored credentials, turning nulls into empty strings so the comparisons
            // below cannot throw.
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
            String storedUserName = StringUtils.nullToEmpty(userProfile.getUserName(context));
            String storedPassword = StringUtils.nullToEmpty(userProfile.getWebAppPassword(context));
            ApiResponse importResponse;
            // The import runs only if the stored name and password match the typed ones (ignoring
            // case), at least one of them is non-empty, and a booking id was entered. Any failed
            // condition leaves importResponse null, so the normal login runs.
            if ((StringUtils.isEmpty(storedUserName)) && (StringUtils.isEmpty(storedPassword)) ||
                    (!storedUserName.equalsIgnoreCase(nameField.getText().toString())) ||
                    (!storedPassword.equalsIgnoreCase(passwordField.getText().toString())) ||
                    (bookingIdInput.isBlank()))
                importResponse = null;
            else {
                importResponse = GuideApi.importGuide(bookingIdInput.getText().toString(),
                        context);
            }
            if ((importResponse != null) && (importResponse.isSuccessful()))
                try {
                    // A voyage_id above zero is stored as the validation button's tag and skips
                    // the login. A missing id (0 from optInt) or a JSON error, which is only
                    // logged, both leave loginNeeded true.
                    JSONObject json = new JSONObject((String) importResponse.body);
                    int voyageId = json.optInt("voyage_id");
                    if (voyageId > 0) {
                        validationButton.setTag(Integer.valueOf(voyageId));
                        loginNeeded = false;
                    }
                } catch (JSONException e) {
                    AppUtils.logError(e, false);
                }
        }
        if (!loginNeeded) {
            response.statusCode = 200;
        } else if (((!StringUtils.isEmpty(nameField.getText().toString())) &&
                (!StringUtils.isEmpty(passwordField.getText().toString()))) ||
                (nameField.getTag() == null) || (passwordField.getTag() == null))
            if ((nameField.isBlank()) || (passwordField.isBlank()))
                response.statusCode = -1;
            else
                response.statusCode = AccountService.loginWithEmail(context, nameField.getText().toString(), passwordField.getText().toString(), SharePostDao.getInstance(getApplicationContext()));
        else
            response.statusCode = AccountService.verifyLogin(context, "", "", "", "", "", "", nameField.getTag().toString(), passwordField.getTag().toString(), SharePostDao.getInstance(getApplicationContext()), "branch");
        // In mode 44 the body becomes a Boolean telling whether any trip is stored;
        // handleLoginResult casts it to choose the next screen.
        if ((mode == 44) && (response.isSuccessful()))
            response.body = Trip.hasTrips(SharePostDao.getInstance(getApplicationContext()));
        return response;
    }

    /**
     * Maps the login status to a message or to the next screen. It returns true only when it
     * navigated for mode 44 or 48 without an exception and the activity is not finishing.
     */
    protected final boolean handleLoginResult(ApiResponse<Object> response, int mode) {
        boolean result = true;
        if (isFinishing()) {
            return false;
        }
        try {
            Context context = getApplicationContext();
            // Statuses 200 and 220 take the success branch. Every other code shows one message and
            // returns false.
            if ((response.statusCode != 200) && (response.statusCode != 220)) {
                if (response.statusCode == 201) {
                    // A 201 shows the expired-invitation message only when the validation button's
                    // branch_api_key tag parses to 1. A null button or tag, or any other value,
                    // gives the invalid-credentials message; restoreLoginForm then sets the tag to
                    // -1.
                    if ((validationButton == null) || (validationButton.getTag(R.string.branch_api_key) == null) || (!Integer.valueOf(validationButton.getTag(R.string.branch_api_key).toString()).equals(Integer.valueOf(1)))) {
                        result = false;
                    }
                    if (result) {
                        AppNavigator.showOkMessage(this, getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__), getString(R.string.Whoops__));
                    } else {
                        AppNavigator.showOkMessage(this, getString(R.string.Please_provide_a_valid_email_and_password), getString(R.string.Whoops__));
                    }
                } else if (response.statusCode == 203) {
                    showTitledMessage(R.string.Sorry__it_appears_the_email_address_you_entered_is_incorrect__, R.string.Whoops__);
                } else if (response.statusCode == 230) {
                    showTitledMessage(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__, R.string.The_information_entered_is_incorrect);
                } else if (response.statusCode == 505) {
                    // A 505 opens a retry dialog with id 14778 instead of a plain message.
                    showDialog(KeyboardUtils.getDialogTitle(context), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 14778);
                } else {
                    AppNavigator.showOkMessage(this, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guides.example"), getString(R.string.Whoops__));
                }
                result = false;
            } else {
                if (mode == 44) {
                    // Uses the Boolean body set for mode 44: true opens the trip map, false the
                    // trip loader. A null body throws here, and the exception is caught, logged
                    // and turned into false.
                    if ((Boolean) response.body) {
                        AppNavigator.openTripByMapMode(this, true);
                    } else {
                        AppNavigator.openLoadTrip(this, getIntent());
                    }
                } else if (mode == 48) {
                    AppNavigator.openLoadTrip(this, getIntent());
                } else {
                    // Success in any other mode opens no screen and returns false.
                    result = false;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            result = false;
        } finally {
            // Runs on every path, including exceptions, so the form is reset after any status
            // other than 200. restoreLoginForm returns true only when the activity is finishing.
            if (restoreLoginForm(response)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Opens the login prompt dialog with this activity as its LoginListener, whose
     * onLoginRequested reveals the main layout.
     */
    private void showLoginFragment() {
        LoginPromptDialog.showLoginDialog(getSupportFragmentManager(), this);
    }

    /**
     * For a null response or any status other than 200, resets the branch_api_key tag to -1 and
     * re-shows and re-enables the layouts, both fields and the reset button. A 220 therefore
     * restores the form too, even though handleLoginResult takes its success branch.
     */
    private boolean restoreLoginForm(ApiResponse<Object> response) {
        if (isFinishing()) {
            return true;
        }
        if ((response == null) || (response.statusCode != 200)) {
            validationButton.setTag(R.string.branch_api_key, Integer.valueOf(-1));
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setVisibility(View.VISIBLE);
            }
            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(true);
            }
            if (passwordLayout != null) {
                passwordLayout.setVisibility(View.VISIBLE);
            }
            if (nameLayout != null) {
                nameLayout.setVisibility(View.VISIBLE);
            }
            if (nameField != null) {
                nameField.setEnabled(true);
            }
            if (passwordField != null) {
                passwordField.setEnabled(true);
            }
        }
        return false;
    }

    @Override
    public final void onResumeFinished() {
        super.onResumeFinished();
    }

    /**
     * LoginListener callback that reveals the main layout if onDestroy has not already cleared it.
     */
    @Override
    public final void onLoginRequested() {
        if (mainLayout != null) {
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        return;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A field passes if its own check succeeds or it carries a tag, so tagged fields skip
     * validation. The name is checked first and returns at once on error, then the password. Only
     * when both pass is connectivity checked, and that check's result is returned.
     */
    protected final boolean validateFields() {
        boolean errorShown = true;
        boolean nameValid = nameField.isValid();
        if ((!nameValid) && (nameField.getTag() == null)) {
            showMissingInfoError(R.string.You_must_provide_a_valid_email_address_or_username);
            return false;
        } else if ((!passwordField.isValid()) && (passwordField.getTag() == null)) {
            showMissingInfoError(R.string.You_must_provide_a_valid_password);
        } else {
            errorShown = false;
        }
        if (errorShown) {
            return false;
        }
        return checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
    }
}
