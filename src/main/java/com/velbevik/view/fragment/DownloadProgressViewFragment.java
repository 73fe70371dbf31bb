/*
 * Shows download progress in a view that stays hidden until progress arrives, driven by local
 * broadcasts whose integer "fbMode" extra selects the action. Two receivers are registered in
 * onResume and removed in onPause, and each of those calls also hides the view. One receiver only
 * hides the view for mode 122; the other handles progress, errors, settings, the download limit
 * and completion. Download errors open a dialog with request code 2110, and the dialog callbacks
 * use that code to either send a support email or open the current guide.
 */
package com.velbevik.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class DownloadProgressViewFragment extends BaseMtripFragment implements BaseDialogFragment.DialogCallback
{
    private TextView infoTextView;
    private TextView speedTextView;
    private CircularDownloadProgressView progressView;
    /**
     * Registered on downloadFilter's action; its only effect is hiding the view for mode 122.
     */
    private final BroadcastReceiver visibilityReceiver;
    private IntentFilter downloadFilter;
    private IntentFilter legacyDownloadFilter;
    /**
     * Registered on legacyDownloadFilter's action and handles every mode listed in its switch.
     */
    private BroadcastReceiver downloadReceiver;
    
    public DownloadProgressViewFragment() {
        super();
        this.visibilityReceiver = new BroadcastReceiver() {
            public final void onReceive(final Context context, final Intent intent) {
                // Broadcasts can arrive after the hosting activity is gone, so the view is left
                // alone then.
                if (DownloadProgressViewFragment.this.isActivityGone()) {
                    return;
                }
                if (intent.getIntExtra("fbMode", -1) == 122) {
                    DownloadProgressViewFragment.this.getView().setVisibility(View.GONE);
                }
            }
        };
        this.downloadFilter = new IntentFilter("ba7.com.mtrip.guides");
        this.legacyDownloadFilter = new IntentFilter("ba1.com.mtrip.guides");
        this.downloadReceiver = new BroadcastReceiver() {
            public final void onReceive(final Context context, final Intent intent) {
                // A null intent is ignored before any extra is read.
                if (intent == null) {
                    return;
                }
                // Any exception while handling a mode, such as the cast of the activity to
                // BaseMtripActivity failing, is logged rather than propagated out of onReceive.
                try {
                    new StringBuilder("starting dealing with BroadcastReceiver in DownloadProgressViewFragment ").append(intent.getIntExtra("fbMode", -1));
                    if (DownloadProgressViewFragment.this.isActivityGone()) {
                        return;
                    }
                    final int intExtra = intent.getIntExtra("fbMode", -1);
                    // Modes not listed here, and the cases that break out, do nothing further.
                    switch (intExtra) {
                        case 121: {
                            DownloadProgressViewFragment.this.getView().setVisibility(View.GONE);
                            try {
                                new StringBuilder().append(intent.getStringExtra("BRODCAST_INFO_INTENT")).append("\n");
                            }
                            catch (Exception ex2) {
                                AppUtils.logError(ex2, false);
                            }
                            // Request code 2110 is what onDialogConfirmed and onDialogCancelled
                            // check for; the bundle title from the intent is filled into the error
                            // message along with the support address.
                            AppNavigator.showProgressDialog(DownloadProgressViewFragment.this.getChildFragmentManager(), DownloadProgressViewFragment.this.getString(R.string.Contact_us), DownloadProgressViewFragment.this.getString(R.string.try_again), DownloadProgressViewFragment.this.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING, new Object[] { intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), "support@travelguide.example" }), 2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
                            return;
                        }
                        case 122: {
                            DownloadProgressViewFragment.this.getView().setVisibility(View.GONE);
                            ((BaseMtripActivity)DownloadProgressViewFragment.this.getActivity()).onResumeFinished();
                            return;
                        }
                        case 131: {
                            // showDownloadError runs only when checkConnectionOrShowError returns
                            // true; otherwise the case breaks out and this fragment does nothing
                            // more.
                            if (((BaseMtripActivity)DownloadProgressViewFragment.this.getActivity()).checkConnectionOrShowError(R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_)) {
                                ((BaseMtripActivity)DownloadProgressViewFragment.this.getActivity()).showDownloadError(intent);
                                return;
                            }
                            break;
                        }
                        case 130: {
                            ((BaseMtripActivity)DownloadProgressViewFragment.this.getActivity()).showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                            return;
                        }
                        case 125: {
                            DownloadProgressViewFragment.this.getView().setVisibility(View.GONE);
                            return;
                        }
                        case 133: {
                            // Shown through getFragmentManagerSafe rather than the child manager
                            // used for mode 121, with the limit message and the contact line
                            // joined by a newline.
                            AppNavigator.showMessageDialog(DownloadProgressViewFragment.this.getFragmentManagerSafe(), DownloadProgressViewFragment.this.getString(R.string.OK), DownloadProgressViewFragment.this.getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n" + DownloadProgressViewFragment.this.getString(R.string.Please_contact_your_agency), R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                            return;
                        }
                        case 124: {
                            // The array must be non-null: index 0 is the divisor, index 1 the
                            // progress value, and an optional index 2 is formatted as a byte
                            // amount.
                            final double[] doubleArrayExtra = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                            if (DownloadProgressViewFragment.this.isActivityGone() || doubleArrayExtra == null) {
                                break;
                            }
                            DownloadProgressViewFragment.this.getView().setVisibility(View.VISIBLE);
                            DownloadProgressViewFragment.this.progressView.setVisibility(View.VISIBLE);
                            // Percent is max(a[1], |a[0] / 100|) / a[0] * 100, truncated to int:
                            // with a[0] = 2000 and a[1] = 500 that is 500 / 2000 * 100 = 25, and
                            // with a[1] = 0 the floor |2000 / 100| = 20 gives 1, so a positive
                            // a[0] always shows at least 1 percent.
                            final int percent = (int)(Math.max(doubleArrayExtra[1], Math.abs(doubleArrayExtra[0] / 100.0)) / doubleArrayExtra[0] * 100.0);
                            DownloadProgressViewFragment.this.progressView.setProgressValue(percent);
                            // A third element shows the speed in parentheses with the downloading
                            // label; without it the speed is cleared and the extracting label
                            // shown. Both branches need speedTextView, which is null after
                            // onDestroy.
                            if (doubleArrayExtra.length > 2 && DownloadProgressViewFragment.this.speedTextView != null) {
                                final int speed = (int)doubleArrayExtra[2];
                                DownloadProgressViewFragment.this.speedTextView.setText(String.format("(%s)", AppUtils.formatBytes(speed, DownloadProgressViewFragment.this.getContext())));
                                DownloadProgressViewFragment.this.infoTextView.setText(R.string.Downloading_your_OFFLINE_travel_guide______);
                                return;
                            }
                            if (DownloadProgressViewFragment.this.speedTextView != null) {
                                DownloadProgressViewFragment.this.speedTextView.setText("");
                                DownloadProgressViewFragment.this.infoTextView.setText(R.string.Extracting_data);
                                return;
                            }
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
            }
        };
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflated without attaching; the fragment manager adds the returned view to viewGroup
        // itself.
        return layoutInflater.inflate(R.layout.progress_bar_in_view_layout, viewGroup, false);
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.infoTextView = (TextView)view.findViewById(R.id.infoDlTV);
        this.speedTextView = (TextView)view.findViewById(R.id.speedTV);
        this.progressView = (CircularDownloadProgressView)view.findViewById(R.id.circularDownloadProgressview);
        final CircularDownloadProgressView progressView = this.progressView;
        // Color 0 makes the background paint fully transparent.
        progressView.backgroundPaint.setColor(0);
        progressView.incompletePaint.setColor(ContextCompat.getColor(progressView.getContext(), R.color.light_gray));
        progressView.setMainColor(-1);
        this.progressView.setOnClickListener(new ProgressViewClickListener(this));
    }
    
    public void onResume() {
        super.onResume();
        // The view is hidden on every resume, and in this class only a mode 124 broadcast makes it
        // visible again.
        final View view = this.getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Registration here is paired with unregistration in onPause, so broadcasts are handled
        // only while the fragment is resumed.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
        broadcastManager.registerReceiver(this.downloadReceiver, this.legacyDownloadFilter);
        broadcastManager.registerReceiver(this.visibilityReceiver, this.downloadFilter);
    }
    
    public void onPause() {
        super.onPause();
        final View view = this.getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
        broadcastManager.unregisterReceiver(this.downloadReceiver);
        broadcastManager.unregisterReceiver(this.visibilityReceiver);
    }
    
    @Override
    public final void onDialogConfirmed(final int requestCode, final String customData, final Object o) {
        if (requestCode == 2110) {
            final BaseMtripActivity activity = (BaseMtripActivity)this.getActivity();
            // The email body is the custom data plus a newline when non-empty, then the request
            // code, two underscores and the guide id: customData "x" gives "x\n2110__" followed by
            // AppConfig.guideId, and an empty one gives "2110__" plus the id. AppConfig is loaded
            // before guideId is read.
            final StringBuilder builder = new StringBuilder().append(StringUtils.isEmpty(customData) ? "" : (customData + "\n")).append(requestCode).append("__");
            AppConfig.load(this.getContext());
            AppNavigator.sendSupportEmail(activity, builder.append(AppConfig.guideId).toString());
        }
    }
    
    @Override
    public final void onDialogDismissed(final int requestCode) {
    }
    
    @Override
    public final void onDialogCancelled(final int requestCode, final String customData, final Object o) {
        // Cancelling the 2110 dialog opens the current guide through OfflineStorageUtils; other
        // request codes are ignored.
        if (requestCode == 2110) {
            OfflineStorageUtils.openCurrentGuide((BaseMtripActivity)this.getActivity());
        }
    }
    
    public void onDestroy() {
        super.onDestroy();
        // Views, the download receiver and both filters are dropped here; onPause has already
        // unregistered the receivers by this point in the lifecycle.
        this.infoTextView = null;
        this.speedTextView = null;
        this.progressView = null;
        this.downloadReceiver = null;
        this.legacyDownloadFilter = null;
        this.downloadFilter = null;
    }
    
    // Invoked when the progress view is tapped.
    static void onProgressViewClicked(final DownloadProgressViewFragment fragment) {
        // No dialog is shown once the activity is gone.
        if (!fragment.isActivityGone()) {
            AppNavigator.showDownloadAbortDialog((BaseMtripActivity)fragment.getActivity());
        }
    }
}
