/*
 * Runs the guide screen, a location-aware activity that routes permission, activity and location
 * results back into the GuideActions camera and location checks, the augmented-reality screen or
 * the location prompt. initBilling loads AppConfig, tags crash reports, stores colour channels and
 * wires the back button. onScrollChanged then fades the header using the stored top-bar channels.
 * Sync completion and geofence results reload the embedded GuideActivityFragment. The
 * text-provider keys join a fixed prefix, the GuideAdsActivity class name and the current
 * AppConfig.guideId.
 */
package com.velbevik.view.guide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.cursor.GuideActions;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.location.dialog.LocationPromptDialog;
import com.velbevik.view.fragment.dialog3.SyncDialog;

public class GuideActivity extends BaseLocationActivity implements ScrollViewParallaxAnim.ScrollListener, SyncDialog.SyncListener, TextProvider {

    /**
     * Header whose background fades in with scrolling; it is set only when backBtn is found and
     * cleared in onDestroy, so onScrollChanged does nothing while it is null.
     */
    private View header;
    /**
     * Channels of topBarBkgColor, each 0 to 255, captured in initBilling and used as the RGB part
     * of the header's fading colour.
     */
    private int topBarRed;
    private int topBarGreen;
    private int topBarBlue;
    /**
     * Channels of guideCellBkg, each 0 to 255, captured at the start of initBilling.
     */
    private int cellRed;
    private int cellGreen;
    private int cellBlue;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and an empty array (a cancelled request) counts as a
        // denial. A grant reruns the matching GuideActions check so the flow that asked for the
        // permission can continue.
        if (grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == 52) {
                GuideActions.checkLocationPermission(this);
            } else if (requestCode == 54 || requestCode == 55) {
                GuideActions.checkCameraPermission(this);
            }
        } else {
            // On denial, 52 gets the Location settings prompt (1445) and 55 the Camera prompt
            // (1446). 54 is shared by the AR button's camera and location requests, so it gets the
            // prompt of the permission it asked for. Other codes show nothing.
            boolean cameraAsked = permissions != null && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0]);
            // cameraAsked is false when permissions is null or empty, so a denied 54 with no
            // permission names gets the Location prompt.
            if (requestCode == 52 || (requestCode == 54 && !cameraAsked)) {
                String cancelStr = getString(R.string.Cancel);
                String settingsStr = getString(R.string.Settings);
                String storeName = getString(R.string.app_icone_name);
                String storeStr = getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, storeName);
                showDialog(cancelStr, settingsStr, storeStr, 1445);
            } else if (requestCode == 54 || requestCode == 55) {
                String cancelStr = getString(R.string.Cancel);
                String settingsStr = getString(R.string.Settings);
                String storeName = getString(R.string.app_icone_name);
                String storeStr = getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, storeName);
                showDialog(cancelStr, settingsStr, storeStr, 1446);
            }
        }
    }

    @Override
    public final void onScrollChanged(int scrX) {
        if (header != null) {
            // The colour becomes fully opaque after scrolling four header heights. For example,
            // with a 50 px header the threshold is 200, so a scroll of 100 gives alpha 0.5 and an
            // alpha byte of 127. Negative scrolls clamp to 0. Before layout the height is 0, so
            // 0/0 gives NaN, which casts to 0 and leaves the header transparent.
            int threshold = 4 * header.getHeight();
            float alpha = Math.min(Math.max(scrX, 0), threshold);
            alpha /= threshold;
            header.setBackgroundColor(Color.argb((int) (255 * alpha), topBarRed, topBarGreen, topBarBlue));
        }
    }

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        Analytics.trackScreen("Guide");
        getClass().getName();
        new Diagnostics();
        Context appContext = getApplicationContext();
        // Failures in analytics, config loading or crash tagging are swallowed, so the layout
        // below is still set up.
        try {
            AnalyticsTracker.trackPage("Guide", true, false, getApplicationContext());
            AppConfig.load(appContext);
            Crashlytics.setString("current", AppConfig.guideId);
            Crashlytics.setString("language", AppPreferences.getLocale(appContext).getLanguage());
        } catch (Exception ignored) {
        }

        int rgb = ContextCompat.getColor(appContext, R.color.guideCellBkg);
        // Shifting and masking pull the channels from the packed ARGB int. For example, 0xFF336699
        // gives 51, 102 and 153.
        cellRed = (rgb >> 16) & 0xFF;
        cellGreen = (rgb >> 8) & 0xFF;
        cellBlue = (rgb >> 0) & 0xFF;

        setContentView(R.layout.guide_activity_container);
        TextView backBtn = findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);

            rgb = ContextCompat.getColor(appContext, R.color.topBarBkgColor);
            topBarRed = (rgb >> 16) & 0xFF;
            topBarGreen = (rgb >> 8) & 0xFF;
            topBarBlue = (rgb >> 0) & 0xFF;

            header = findViewById(R.id.headerLL);

            backBtn.setVisibility(View.VISIBLE);
            // The back button's clicks go to GuideShareClickListener, which receives this
            // activity.
            backBtn.setOnClickListener(new GuideShareClickListener(this));
        }

        LocationService.noOp();
    }

    @Override
    public final String getScreenName() {
        return "Guide";
    }


    @Override
    public final void onBackNavigate() {
        // Removes the persistent share flag before opening the trip screen.
        session.removeKeyPersistent("sould_share_on_fb");
        getApplicationContext();
        AppSettings.getInstance();
        AppNavigator.openIAMtrip(this, false);
    }

    @Override
    public final void onLocationReceived() {
        // The waiting dialog is shown on each location update.
        WaitingDialog.show(getSupportFragmentManager());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        header = null;
    }


    @Override
    public final void onUpToDate() {
        refreshGuideFragment();
    }

    private void refreshGuideFragment() {
        try {
            // A missing fragment (null) or one of another type throws inside the try, so the error
            // is logged instead of crashing the activity.
            GuideActivityFragment guideActivityFragment = (GuideActivityFragment) getSupportFragmentManager().findFragmentById(R.id.guideFragment);
            guideActivityFragment.reloadGuideData();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 45535) {
            GuideActions.checkCameraPermission(this);
        } else if (requestCode == 45525) {
            GuideActions.checkLocationPermission(this);
        } else if (requestCode == 55) {
            try {
                // A result of RESULT_OK stores ACTIVED true and AS_ISSUE false, and any other
                // result stores the reverse. The fragment then reloads so it can read the new
                // values.
                boolean isToBeRt = resultCode != Activity.RESULT_OK;
                session.writeBoolean("IS_GEOFENCE_AS_ISSUE", isToBeRt);
                if (resultCode == Activity.RESULT_OK) {
                    session.writeBoolean("IS_GEOFENCE_ACTIVED", true);
                } else {
                    session.writeBoolean("IS_GEOFENCE_ACTIVED", false);
                }
                refreshGuideFragment();
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
        // This tests resultCode against the codes that onActivityResult treats as request codes:
        // 45535 leads toward the AR screen and 45525 toward the location prompt.
        if (resultCode == 45535) {
            WaitingDialog.show(getSupportFragmentManager());
            // The three-argument checkArrival returns whether AR may open. When it returns false,
            // the single-argument checkArrival runs instead.
            if (checkArrival(location, SharePostDao.getInstance(getApplicationContext()), true)) {
                AppNavigator.openAugmentedReality(this);
            } else {
                checkArrival(location);
            }
        } else if (resultCode == 45525) {
            WaitingDialog.show(getSupportFragmentManager());
            if (checkArrival(location, SharePostDao.getInstance(getApplicationContext()), true)) {
                LocationPromptDialog.show(getSupportFragmentManager());
            } else {
                // In this branch the fallback arrival check runs only when no location was
                // delivered.
                if (location == null) {
                    checkArrival(location);
                }
            }
        }
    }


    @Override
    public final String getName2() {
        return null;
    }

    @Override
    public final String getSubjectKey() {
        String tag = GuideAdsActivity.class.getName();
        // Reloading config on each call keeps guideId current. For a guideId of "g7" the key is
        // "KY_CURRENT_SUBJECT_", then the GuideAdsActivity class name, then "_g7".
        AppConfig.load(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + tag + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final String getDescription() {
        String tag = GuideAdsActivity.class.getName();
        // This builds the same kind of key as getSubjectKey, with the CURRENT_POSITION_POI_
        // prefix.
        AppConfig.load(getApplicationContext());
        return "CURRENT_POSITION_POI_" + tag + "_" + AppConfig.guideId;
    }
}
