package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velbevik.view.component.waiting.WaitingDialog;

/**
 * Base of the fragments that follow the device position or sign the user in with Facebook: the
 * position broadcasts reach {@link #onLocationChanged}, and a Facebook login started while
 * {@link #pendingRequestCode} is set ends in {@link #onLoginRequested}.
 */
public class BaseFragment extends BaseMtripFragment {

    /**
     * The Facebook login this fragment waits for; -1 for none. Handed to
     * {@link #onLoginRequested} when the login succeeds.
     */
    protected int pendingRequestCode = -1;

    private CallbackManager callbackManager;
    private boolean loginFinished;

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityGone()) {
                return;
            }
            Parcelable info = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            onLocationChanged(intent.getIntExtra("fbMode", -1), intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1),
                    info instanceof Location ? (Location) info : null);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pendingRequestCode != -1 && callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    onLoginRequested(pendingRequestCode);
                }

                @Override
                public void onCancel() {
                    onLoginRequested(-1);
                }

                @Override
                public void onError(FacebookException error) {
                    onLoginRequested(-1);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter("ba4.com.mtrip.guides"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager);
            callbackManager = null;
        }
        super.onDestroy();
    }

    /**
     * A position broadcast: its mode, request code and position (null when none came).
     */
    public void onLocationChanged(int flag, int status, Location location) {
    }

    /**
     * The Facebook login ended: with the pending request code on success, -1 otherwise. The
     * login is then no longer pending.
     */
    protected void onLoginRequested(int requestCode) {
        pendingRequestCode = -1;
    }

    /**
     * The token of the Facebook session, null without one.
     */
    protected final String getSessionKey() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    /**
     * Whether a Facebook session is left over and should be closed before a new login.
     */
    protected final boolean shouldLogOut() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Whether the login is over or the screen gone, so late results are dropped.
     */
    protected final boolean isFinishedState() {
        return loginFinished || isActivityGone();
    }

    /**
     * The login is over.
     */
    protected final void finishLogin() {
        loginFinished = true;
        pendingRequestCode = -1;
    }

    /**
     * Shows the waiting dialog for the request.
     */
    protected final void showLoading(int requestCode) {
        if (!isActivityGone()) {
            WaitingDialog.show(getChildFragmentManager(), requestCode);
        }
    }

    protected final void hideLoading(int requestCode) {
        if (!isActivityGone()) {
            WaitingDialog.dismiss(getChildFragmentManager());
        }
    }
}
