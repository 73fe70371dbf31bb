/*
 * Hosts one of three screens, picked in initBilling by the "facebook-session" intent extra: the
 * guide list, the map or the trip. It also answers the permission results for codes 52, 54 and 55.
 * A grant re-enters the matching GuideActions check, so the action that asked for the permission
 * continues; a denial shows a dialog pointing to the app's permission settings. Back navigation
 * clears a session key and the app settings before opening another screen.
 */
package com.velbevik.view.guide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.trip.TripFragment;

public class GuideD1Activity extends BaseLocationActivity implements ScrollViewParallaxAnim.ScrollListener {
    /**
     * Hold the red, green and blue channels of the guide cell background colour, set in
     * initBilling.
     */
    private int red;
    private int green;
    private int blue;
    private View headerView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        headerView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationService.noOp();
    }

    @Override
    public void onBackNavigate() {
        session.removeKeyPersistent("sould_share_on_fb");
        getApplicationContext();
        AppSettings.reset();
        AppNavigator.openIAMtrip(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is examined. An empty grantResults takes the denial branch. If
        // permissions is also empty, cameraAsked is false, so code 54 shows the location prompt.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 52:
                    // The check runs again after a grant, so it now finds the permission and
                    // continues its action.
                    GuideActions.checkLocationPermission(this);
                    break;
                case 54:
                case 55:
                    GuideActions.checkCameraPermission(this);
                    break;
            }
        } else {
            // On denial, 52 shows the location settings prompt, and 55 the camera one. 54 is shared
            // by the AR button's camera and location requests, so it shows the prompt of the
            // permission it asked for.
            boolean cameraAsked = permissions != null && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0]);
            switch (requestCode == 54 && cameraAsked ? 55 : requestCode) {
                case 52:
                case 54:
                    showDialog(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1445);
                    break;
                case 55:
                    showDialog(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1446);
                    break;
                default:
            }
        }
    }

    @Override
    public void onLocationResult(int status, int statusObjId, Location location) {
    }

    @Override
    public void onScrollChanged(int status) {
    }

    @Override
    public void onLocationReceived() {
        WaitingDialog.show(getSupportFragmentManager());
    }

    @Override
    public void initBilling(Bundle billingExtra) {
        super.initBilling(billingExtra);

        Analytics.trackScreen("Guide");
        getClass().getName();
        new Diagnostics();

        Context context = this.getApplicationContext();
        try {
            // Tracking and crash-report tagging run inside the try, so a failure there does not
            // stop the screen from being built.
            AnalyticsTracker.trackPage("Guide", true, false, this.getApplicationContext());
            AppConfig.load(context);
            Crashlytics.setString("current", AppConfig.guideId);
            Crashlytics.setString("language", AppPreferences.getLocale(context).getLanguage());
        } catch (Exception exc) {
            // tracking failures are ignored
        }
        int adjustColors = ContextCompat.getColor(context, R.color.guideCellBkg);

        // Extracts 8-bit channels from the packed ARGB int. For example, 0xFF336699 gives red 0x33
        // (51), green 0x66 (102) and blue 0x99 (153).
        red = (adjustColors >> 16) & 0xff;
        green = (adjustColors >> 8) & 0xff;
        blue = (adjustColors >> 0) & 0xff;

        setContentView(R.layout.guide_activity_container_d1);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // A missing or unknown value adds no fragment. The empty transaction is still added to the
        // back stack and committed.
        int facebookSession = getIntent().getIntExtra("facebook-session", -1);
        switch (facebookSession) {
            case 1:
                transaction.add(R.id.guideFragment, new GuideActivityFragment());
                break;

            case 3:
                transaction.add(R.id.guideFragment, new MapFragment());
                break;

            case 2:
                transaction.add(R.id.guideFragment, new TripFragment());
                break;

            default:
        }

        // Adding the transaction to the back stack lets a back press undo it.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
