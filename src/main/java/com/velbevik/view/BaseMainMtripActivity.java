/*
 * Base class for the app's main screens that turns dialog results into actions, wraps runtime
 * permission and Play Services checks, and keeps the UI locale in line with stored preferences.
 * Each dialog is shown with an integer request code, and that code comes back as the position in
 * onDialogConfirmed or onDialogCancelled, where it picks the action: cancelling a notification,
 * sending a support email, opening a settings screen or store page, or calling an overridable
 * hook. Dialogs built by showDialog are passed as messages to the activity's ActivityHandler, not
 * created directly. The permission helpers return 1147 when access is already held, 1140 after
 * asking the system and 1148 when they decline to ask. The session preferences are loaded lazily
 * by getSessionData, and onDestroy clears both the session and the handler.
 */
package com.velbevik.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.AppNavigator;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.cursor.ActivityHandler;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LoadingDialog;
import com.velbevik.view.fragment.dialog.provider.ProviderOwnerDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.fragment.trip.userreview.UserReviewListDialogFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;

public abstract class BaseMainMtripActivity extends BaseInAppActivity implements BaseDialogFragment.DialogCallback, MainScreen {

    /**
     * Preferences object filled lazily by getSessionData and read for the locale. onDestroy sets
     * it to null, and getSessionData can refill it.
     */
    public AppPreferences session;
    /**
     * Created with this activity at construction. The dialog and message helpers send through it.
     * onDestroy nulls it, which is why postArg and postEmptyMessage check for null first.
     */
    public ActivityHandler handler = new ActivityHandler(this);

    /**
     * Runs the parent billing setup, then loads the session so the locale is available.
     */
    @Override
    protected void initBilling(Bundle extra) {
        super.initBilling(extra);
        getSessionData();
        // Only these four activity types apply the stored locale at this point; the others get it
        // in onResume.
        if (this instanceof GuideContainerSplashScreenActivity || this instanceof GuideActivity
                || this instanceof AugmentedRealityActivity || this instanceof BaseBrowsePoiActivity) {
            setLocale(session.locale);
        }
    }

    /**
     * Starts the sync service with its flag set to true. The cancel button of dialog code 560
     * leads here.
     */
    public void clearCache() {
        DownloadLauncher.startSyncService(getApplicationContext(), true);
    }

    /**
     * Dispatches on the request code the dialog was shown with, and the first matching branch
     * wins. Codes are either plain integers or string resource ids. A code that matches no branch
     * does nothing.
     */
    @Override
    public void onDialogConfirmed(int position, String textBtnClicked, Object data) {

        // For these notification dialogs, data carries the originating Intent. The notification id
        // extra defaults to -1, and ids of zero or below are skipped.
        if (position == 734522534 || position == 230894) {
            if (data instanceof Intent) {
                int notId = ((Intent)data).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if(notId <= 0)
                    return;
                NotificationHelper.cancelById(getApplicationContext(),notId);
            }
        } else if (position == 1254535) {
            onNothing();
        } else if (position == 54763 || position == 890345
                || position == 171255) {
            // For these codes the button text passed in is the notification key that is cleared.
            NotificationHelper.clearNotification(textBtnClicked, getApplicationContext());
        } else if (position == 2110 ) {
            // Body is the button text plus a newline when that text is not blank, then the code,
            // "__" and the guide id. For example, a text of "a.zip" gives "a.zip\n2110__" followed
            // by the guide id.
            StringBuilder statusMessage = new StringBuilder()
                    .append(StringUtils.isBlank(textBtnClicked) ? "" : textBtnClicked + "\n")
                    .append(position).append("__");
            // The config is loaded each time before AppConfig.guideId is read.
            AppConfig.load(getApplicationContext());
            AppNavigator.sendSupportEmail(this, statusMessage.append(AppConfig.guideId).toString());
        } else if (position == R.string.An_error_has_occured__please_try_later || position == 2111
                || position == R.string.error_installing_provider) {
            AppConfig.load(getApplicationContext());
            String status = position + "__" + AppConfig.guideId;
            // Only the provider install error gets the extra line in the email body.
            if(position == R.string.error_installing_provider) status += "\n Device is not secure against SSL exploit ";
            AppNavigator.sendSupportEmail(this, status);
        } else if (position == 439) {
            finish();
        } else if (position == 14455) {
            // ACTION_SENDTO with a mailto URI. If no app can take it, startActivity throws and the
            // exception is dropped, so nothing is shown.
            try {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@app.example", null));
                String statusMessage = getString(R.string.Guide);
                AppConfig.load(getApplicationContext());
                email.putExtra(Intent.EXTRA_SUBJECT, statusMessage + " " + AppConfig.guideId);
                email.putExtra(Intent.EXTRA_TEXT, textBtnClicked);
                startActivity(email);
            } catch (Exception e) {
                // no mail application available
            }
        } else if (position == 94) {
            cancelAndClose();
        } else if (position == 344) {
            try {
                // Opens the storage settings using the same code, 344, as the request code. Any
                // failure is logged rather than rethrown.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS), position);
            }catch(Exception e){
                AppUtils.logError(e,false);
            }
        } else if (position == 1445 ) {// No location permission
            // Stores 2 under the "UTA" key. The session must already be loaded at this point.
            session.writeInt("UTA", 2);
        } else if (position == 2222) {
            Context context = getApplicationContext();
            AppConfig.load(context);
            // The SKU is the config value for the current guide, and force is set. launchPurchase
            // checks connectivity and Play Services before buying.
            launchPurchase(AppConfig.getValue(context, AppConfig.guideId), true);
        } else if (position == 14778 || position == 14887) {
            // 14778 is the code checkConnectionOrShowError uses. Confirming it opens the wireless
            // settings with request code 116, while cancelling it calls onRetryConnection instead.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 116);
        } else if (position == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            ProviderOwnerDialog.show(getSupportFragmentManager());
        } else if (position == 9381 || position == 9382) {
            try {
                AppConfig.load(getApplicationContext());
                AppNavigator.sendSupportEmail(this, position + "__" + AppConfig.guideId);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }

    @Override
    public void onDialogDismissed(int position) {
    }

    /**
     * Handles the other button of the same dialogs, again keyed by request code. Several branches,
     * such as 1254535, 9381 and 324, end by finishing the activity.
     */
    @Override
    public void onDialogCancelled(int position, String data, Object o) {
        // The notification is cancelled first, and then the route described by the same Intent is
        // shown.
        if (position == R.string.It_s_time_to_head_back_to_your_ship__) {
            if (o instanceof Intent) {
                Intent intent = (((Intent)o));
                int notId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if(notId > 0)
                    NotificationHelper.cancelById(getApplicationContext(), notId);
                CruiseReceiver.showRouteFromIntent(this, intent);
            }
        } else if (position == 734522534) {
            // Same pattern as the ship-return case, but the Intent is handed to the visit
            // receiver.
            if (o instanceof Intent) {
                Intent intent = (((Intent)o));
                int notId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if(notId > 0)
                    NotificationHelper.cancelById(getApplicationContext(), notId);
                EventVisitReceiver.showVisitFromIntent(this, intent);
            }
        } else if (position == R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__) {
            UserReviewListDialogFragment.showUserReviewListDialog(getSupportFragmentManager());
        } else if (position == 1254535) {
            // Opens this app's store page, then closes the activity.
            AppNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), this);
            finish();
        } else if (position == 230894) {
            // Here data is a link. Links with the POI prefix open a POI dialog, other valid URIs
            // open in the app's URL handler, and any failure is logged.
            if(!StringUtils.isBlank(data)){
                try{
                    if (o instanceof Intent) {
                        int notId = ((Intent)o).getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                        if (notId > 0)
                            NotificationHelper.cancelById(getApplicationContext(), notId);
                    }
                    if (data.startsWith("mtrip://poi/")) {
                        PoiDialogFragment.loadPoiAndShow(data, 61000, this);
                    }else if (AppUtils.isValidUri(data))
                        AppUtils.openUrl(data, this, -1, true, true);
                } catch (Exception e){
                    AppUtils.logError(e, false);
                }

            }
        } else if (position == 54763 ||
                position == 890345) {
            if(!StringUtils.isBlank(data)){
                try{
                    // The notification is cleared before data is parsed as JSON, so it stays
                    // cleared even if parsing then throws. Only the "url" field is used.
                    NotificationHelper.clearNotification(data, getApplicationContext());
                    String cancLink = new org.json.JSONObject(data).optString("url");
                        if(cancLink.startsWith("mtrip://poi/")){
                            PoiDialogFragment.loadPoiAndShow(cancLink, 61000, this);
                        } else if (AppUtils.isValidUri(cancLink))
                            AppUtils.openUrl(cancLink, this, -1, true, true);
                } catch (Exception e){
                    AppUtils.logError(e, false);
                }

            }
        } else if (position == 38) {
            if(!StringUtils.isBlank(data)){
                // data must hold a decimal note id, which is parsed with Integer.valueOf and
                // passed to the review dialog.
                int noteId = Integer.valueOf(data).intValue();
                RateReviewDialogFragment.showReviewDialog(getSupportFragmentManager(), noteId);
            }
        } else if (position == 94) {
            cancelAndFinish();
        } else if (position == 324) {
            // ACTION_DELETE with this package's URI asks the system to uninstall the app, and then
            // the activity is closed.
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
            finish();
        } else if (position == 344) {
            onNotificationDismissed();
        } else if (position == 560) {
            clearCache();
        } else if (position == 1445 //location
                || position == 1446 //camera
                || position == 1447 //storage
                || position == 14445
                || position == 14489) {
            // Opens this app's permission details, using the dialog code as the request code. The
            // result then reaches onActivityResult, which passes these codes to the parent.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                    .parse("package:" + getPackageName()));
            startActivityForResult(intent, position);
        } else if (position == 9381) {
            AppNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), this);
            finish();
        } else if (position == 9382 || position == 14455) {
            // Cancelling either code only calls the onNoOp hook.
            onNoOp();
        } else if (position == 14778) {
            onRetryConnection();
        } else if (position == 14887) {
            onSettingsOpened();
        } else if (position == 45525) {
            startLocationSettings(45525);
        } else if (position == 45535) {
            startLocationSettings(45535);
        } else if (position == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            ProviderOwnerDialog.show(getSupportFragmentManager());
        } else if (position == R.string.Link_will_be_opened_in_STRING__){
            AppNavigator.openUrlInBrowser(data, this);
        } else if (position == R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings) {
            // Request code 115 makes onActivityResult call onResumeFinished when the user returns
            // from location settings.
            startLocationSettings(115);
        }
    }

    /**
     * Sets RESULT_CANCELED before finishing so the calling activity sees a cancel. The cancel
     * button of code 94 leads here.
     */
    public void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Launch the activity for the user to set preferences for location
     * provider.
     */
    protected final void startLocationSettings(int rqCode) {
        // The request code is chosen by the caller. 115, 45525 and 45535 are used in this class.
        final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, rqCode);
    }

    /**
     * Same effect as cancelAndFinish. The confirm button of code 94 leads here.
     */
    public void cancelAndClose() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean checkInternetConnection() {
        return checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * Returns true when a network is connected. Otherwise it queues a dialog with code 14778 and
     * returns false, so callers such as launchPurchase and showDownloadError stop at that point.
     */
    public final boolean checkConnectionOrShowError(int msg) {
        Context context = getApplicationContext();
        if (AppUtils.isNetworkConnected(context))
            return true;
        int rq = 14778;
        showDialog(
                KeyboardUtils.getDialogTitle(context), // negativ button
                getString(R.string.try_again), // positiv button
                getString(msg),// msg
                rq// request code
        );
        return false;
    }

    public final void showDialog(String btnNegative, String btnPositive, String msg, int requestCode) {
        // Every dialog shown this way uses the tag "loading".
        showDialogWithTag(btnNegative, btnPositive, msg, requestCode, "loading");
    }

    private void showDialogWithTag(String btnNegative, String btnPositive, String msg, int requestCode, String tag) {
        // Builds message 310289 for the handler, which shows the dialog. The bundle holds both
        // button texts, the message, null data, the tag, a cancelable flag and the request code
        // that later returns as the callback position.
        Message message = handler.obtainMessage();
        message.what = 310289;
        Bundle b = new Bundle();

        b.putString("btnNegativeTxt", btnNegative);
        b.putString("btnPositiveTxt", btnPositive);
        b.putString("text", msg);
        b.putString("data", null);
        b.putString("tag", tag);
        b.putBoolean("cancelable", true);
        b.putInt("id", requestCode);
        message.setData(b);
        handler.sendMessage(message);
    }

    public final void showMessage(int id){
        AppNavigator.showCancelMessageDialog(this, getString(id));
    }

    public final void showInfo(int id){
        AppNavigator.showOkMessageDialog(this, getString(id));
    }

    public final void showMissingInfoError(int id){
        AppNavigator.showOkMessage(this, getString(id), getString(R.string.Missing_informations));
    }

    /**
     * Code 344: confirming opens the storage settings, and cancelling calls
     * onNotificationDismissed.
     */
    public final void showSettingsDialog(String text) {
        AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Settings), getString(R.string.try_again),
                text, 344, null);
    }

    /**
     * Shows nothing unless connected, since checkInternetConnection shows its own dialog
     * otherwise. A null intent gives a generic dialog with code 94, which finishes the activity
     * with RESULT_CANCELED from either button. Otherwise the file name from the intent's extra is
     * put into the message, and the dialog uses code 2110, whose confirm button sends a support
     * email.
     */
    public final void showDownloadError(Intent intent) {
        if (checkInternetConnection()) {
            if (intent == null) {
                AppNavigator.showCancelOkDialog(this, getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@app.example"), 94);
            } else {
                AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Contact_us), getString(R.string.try_again),
                        getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,  intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "support@app.example" ), 2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the stored locale again after a configuration change. The null check covers a
        // session that was never loaded or was cleared by onDestroy.
        super.onConfigurationChanged(newConfig);
        if(session!=null)
            setLocale(session.locale);
    }

    /**
     * Static, so it can be used from any activity. Below API 23 it returns 1147 without asking.
     * Otherwise it returns 1147 when the permission is already granted, or asks for it with the
     * given request code and returns 1140, and the answer then arrives in that activity's
     * onRequestPermissionsResult.
     */
    public static int checkStoragePermission(int request, Activity a ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return 1147;
        } else {
            ActivityCompat.requestPermissions(a,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            return 1140;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null or empty grantResults, which is what a cancelled request gives, counts as a
        // denial. Each denial dialog uses a code whose cancel path opens the app's permission
        // settings.
        switch (requestCode) {
            case 12: // camera
                if(grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showDialog(
                            getString( R.string.Cancel ), // negativ button
                            getString(R.string.Settings), // positiv button
                            getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),// msg
                            1446
                    );
                }
                break;

            case 51: // location
                if (grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showDialog(
                            getString( R.string.Cancel ), // negativ button
                            getString(R.string.Settings), // positiv button
                            getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),// msg
                            1445
                    );
                }
                break;

            case 81: // storage
                // Storage is the only case that acts on a grant, by opening the journal screen.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppNavigator.openJournalMain(this);
                } else {
                    showDialog(
                            getString( R.string.Cancel ), // negativ button
                            getString(R.string.Settings), // positiv button
                            getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),// msg
                            1447
                    );
                }
                break;

            case 5151: // fine location
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // For fine location, the settings dialog appears only when the system says a
                    // rationale should be shown. Otherwise the denial passes silently.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showDialog(
                                getString( R.string.Cancel ), // negativ button
                                getString(R.string.Settings), // positiv button
                                getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),// msg
                                1445
                        );
                    }
                }
                break;
        }
    }

    /**
     * Sends message 346 with the given value in arg1. Nothing is sent while the activity is
     * finishing or after onDestroy has cleared the handler.
     */
    public final void postArg(int arg) {
        if (!isFinishing() && handler != null) {
            Message msg = new Message();
            msg.arg1 = arg;
            msg.what = 346;
            handler.sendMessage(msg);
        }
    }


    /**
     * Returns checkArrival's result, which is true when the location permission is missing or no
     * last location is known, and false when a position is available.
     */
    public final boolean isPremiumAllowed() {
            return checkArrival(LocationProvider.getInstance().getLastLocation());
    }

    /**
     * Test if gps is disabled
     *
     * @return true if gps is disable
     */
    public final boolean showGpsDialogIfDisabled(int errorMessageId) {
        // Checks only the location permission, not whether GPS is on. When the permission is
        // missing it shows the location dialog and returns true.
        if (!AppUtils.hasLocationPermission(getApplicationContext())) {
            showGpsError(errorMessageId);
            return true;
        }
        return false;
    }

    public final void showGpsError(int errorMessageId) {
        // The id given is used as the dialog's request code, while the text shown is fixed. With
        // the GPS message id, the cancel button opens location settings with code 115.
        AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings),
                getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), errorMessageId, null);
    }

    public final void showTitledMessage(int titleId, int msgId) {
        AppNavigator.showOkMessage(this, getString(titleId), getString(msgId));
    }

    public final void postEmptyMessage(int arg) {
        if (handler != null) {
            // The given value becomes the message's what code.
            handler.sendEmptyMessage(arg);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        // Sets the window pixel format to 32-bit RGBA.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void onGuideFinished() {
    }

    /**
     * Only for users with an account, and returns whether the dialog was shown. The number shown
     * in the text is the map-mode count for the current guide, or 1000 when that count is zero or
     * negative. For example, a count of 0 shows 1000.
     */
    public final boolean showUpgradeDialog() {
        Context applicationContext = getApplicationContext();
        if (AppPreferences.hasAccount(applicationContext)) {
            AppConfig.load(applicationContext);
            int points = AppPreferences.getMapMode(AppConfig.getValue(applicationContext, AppConfig.guideId),applicationContext );
           String text =  getString(R.string.and_get_tow_points____decimalValue__additional_places_with_free_updates__Trip_Genius_to_generate_personalized_itineraries__OFFLINE_maps_and_navigation__Full_augmented_reality__Add_your_own_places__Sync_itineraries_between_devices, points > 0 ? points : 1000 ) ;
            LoadingDialog.showLoading(getSupportFragmentManager(), getString(R.string.Upgrade), text);
            return  true;
        }
        return false;
    }

    /**
     * Returns 1147 below API 23 or when the permission is held. If it is missing, returns 1148
     * when doNeeded is false, or asks using tag as the request code and returns 1140. Tags 51 and
     * 5151 get denial handling in onRequestPermissionsResult.
     */
    public final int requestLocationPermission(boolean doNeeded, int tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if( doNeeded ) {
                // Access to User position
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        tag);
                return 1140;
            } else
                return 1148;
        } else {
            //already requested and allowed by user
            return 1147;
        }
    }

    /**
     * Same contract as requestLocationPermission, but for the permission chosen by
     * getBackgroundLocationPermission.
     */
    public final int requestBackgroundLocationPermission(boolean doNeeded, int tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, getBackgroundLocationPermission()) != PackageManager.PERMISSION_GRANTED) {
            if(doNeeded) {
                // Access to User position
                ActivityCompat.requestPermissions(this,
                        new String[]{getBackgroundLocationPermission()},
                        tag);
                return 1140;
            } else
                return 1148;
        } else {
            //already requested and allowed by user
            return 1147;
        }
    }

    private static String getBackgroundLocationPermission() {
        // Background location exists as a separate permission only from API 29, so earlier
        // versions ask for fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        } else {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }
    }

    /**
     * Returns 1147 below API 23 or when the camera permission is held. Otherwise it asks with the
     * given code and returns 1140. Code 12 gets denial handling in this class.
     */
    public final int requestCameraPermission(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return 1147;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, requestCode);
            return 1140;
        }
    }

    /**
     * Returns true when the maps app is not installed. In that case it shows a toast for fragment
     * activities and, when the context is one of these activities, also triggers a back press.
     */
    public static boolean showNoGoogleApi(Context context) {
        if( !AppUtils.isGoogleMapsInstalled(context.getApplicationContext())){
            if(context instanceof FragmentActivity){
                Toast.makeText(context, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
            }
            if(context instanceof BaseMainMtripActivity){
                ((BaseMainMtripActivity)context).onBackPressed();
            }
            return true;
        } else
            return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 115 comes back from location settings and also runs the onResumeFinished hook after
        // the parent's handling.
        if (requestCode == 115) {
            super.onActivityResult(requestCode, resultCode, data);
            onResumeFinished();
        } else if(requestCode == 1001){
            if(resultCode ==  Activity.RESULT_CANCELED){
                String urlBase;
                try {
                    // getPackageInfo throws when the store app is not installed, and in that case
                    // the web store URL is used instead of the market scheme.
                    getPackageManager().getPackageInfo("com.android.vending", 0);
                    urlBase = "market://details?id=";
                } catch (Exception e) {
                    urlBase = "https://play.google.com/store/apps/details?id=";
                }
                final String packageName = "com.google.android.gms";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlBase + packageName));
                // The flag set differs by API level: from Lollipop it uses CLEAR_WHEN_TASK_RESET,
                // before that CLEAR_TASK.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } else {
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(browserIntent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected final boolean checkPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Returns true on SUCCESS. Otherwise it returns false, showing the resolution dialog with
        // request code 10 only when the error can be resolved by the user.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.showErrorDialogFragment(this, resultCode, 10);
                }
                return false;
            }
    }

    /**
     * Checks that location services are enabled and a position is known.
     * @param coo
     *         last known location
     * @return true if user not allowed to request function
     */
    public final boolean checkArrival(Location coo) {
        // The permission is checked before the location so that only one dialog is shown. A null
        // location gives the same GPS dialog, and in both cases the method returns true.
        if (showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
            return true;
        }
        //GPS IS ENABLE
        if (coo == null) { // we are not able to locate your position
            showGpsError(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
            return true;
        }
        return false;// ok can requests
    }

    public void onNoOp() {

    }

    public void onSettingsOpened() {

    }

    public void onRetryConnection() {

    }

    public void onNotificationDismissed() {
    }

    public void onResumeFinished() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the handler's activity reference and the handler itself, then the session. The
        // message helpers check the handler for null, and getSessionData reloads the session if
        // needed.
        if (this.handler != null) {
            if (this.handler.activityRef != null) {
                this.handler.activityRef.clear();
                this.handler.activityRef = null;
            }
            this.handler = null;
        }
        session = null;
    }

    @Override
    public void onResume() {
        getClass().getName();
        new Diagnostics();
        // Applies the locale before the parent's onResume. getSessionData reloads the session if
        // onDestroy or the system cleared it.
        setLocale(getSessionData().locale);
        super.onResume();
    }

    @Override
    public final void launchPurchase(String sku, boolean force) {
        // The order matters: connectivity is checked first, which may show the retry dialog, and
        // then Play Services. Only SUCCESS reaches the parent purchase flow. A user-resolvable
        // error shows a dialog with code 1001, which onActivityResult handles, and any other error
        // does nothing.
        if (!checkInternetConnection()) {
            return;
        }
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            super.launchPurchase(sku, force);
            return;
        }
        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.showErrorDialogFragment(this, resultCode, 1001);
        }
    }

    protected void onNothing() {
    }

    public final AppPreferences getSessionData() {
        // Loads the session only while the activity is not finishing, so it can return null during
        // shutdown when nothing was loaded before.
        if (session == null && !isFinishing()) {
            session = AppPreferences.getInstance(getApplicationContext());
        }
        return session;
    }

}
