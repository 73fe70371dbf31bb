/*
 * Inflates a notification view that starts hidden and whose text color follows a white-or-black
 * mode announced through a local broadcast. sendWhiteMode posts that broadcast from anywhere in
 * the app, and the fragment's receiver listens only between onResume and onPause, so mode changes
 * sent while it is paused are not seen.
 */
package com.velbevik.view.fragment.travel.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.BaseFragment;

public class NotificationViewFragment extends BaseFragment {

    /**
     * sendWhiteMode uses the same action string, so the sender and this filter must stay in sync.
     */
    private final IntentFilter filter = new IntentFilter("ba2.com.mtrip.guides");
    private ColorStateList defaultTextColor;
    private ColorStateList blackTextColor;
    private ColorStateList whiteTextColor;
    private TextView textView;
    private int currentMode = -1;

    public static void sendWhiteMode(boolean whiteMode, Context context) {
        Intent intent = new Intent("ba2.com.mtrip.guides");
        intent.putExtra("is_white_mode", whiteMode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);
        v.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(modeReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(modeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the view and color references lets them be collected once the fragment is
        // destroyed.
        textView = null;
        defaultTextColor = null;
        blackTextColor = null;
        whiteTextColor = null;
    }

    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Updates are ignored once the activity is gone or no text view is held; a missing
            // extra counts as black mode.
            if (!isActivityGone() && textView != null)
                if (intent != null) {
                    boolean isWhiteMode = intent.getBooleanExtra("is_white_mode",false);
                    textView.setTextColor(isWhiteMode ? whiteTextColor : blackTextColor);
                }
        }
    };
}
