/*
 * Runs app startup behind a splash screen as a chain of background tasks, each started from the
 * previous task's completion callback on the main thread. The security provider install begins in
 * initBilling; its success, or a Play services fix reported through request code 9000, starts
 * runStartupTasks, whose storage migrations are gated by preference flags before the map library
 * is initialized. The library listener copies map assets and calls loadAppData, and that task's
 * completion runs FinishLoadingTask. The static nested tasks hold the activity and read or write
 * its view fields and mapDataReady, so they check isFinishing and null before touching UI. Dialog
 * ids and request codes send retries back into runStartupTasks or into startMapLoad, which builds
 * a download state and may open a guide through OfflineStorageUtils.
 */
package com.velbevik.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velbevik.AppNavigator;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.DatabaseInitializer;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.web.LoginPromptDialog;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import com.velbevik.database.SharePostDao;
import com.velbevik.api.GuideCatalog;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.Diagnostics;
import java.util.Locale;

/**
 * Splash screen that drives startup in a chain: the security provider install from initBilling,
 * then runStartupTasks (storage migrations), then loadAppData (AppDataLoadTask), then finishLoading (FinishLoadingTask), which
 * opens the trip journal or shows a retry dialog.
 */
public class GuideContainerSplashScreenActivity extends BaseProgressActivity implements ProviderInstaller.ProviderInstallListener, LoginPromptDialog.LoginListener {

    /**
     * Written by AppDataLoadTask from isFirstLaunch before it marks the app launched, and handed to
     * openTripJournal in FinishLoadingTask.
     */
    boolean mapDataReady;
    private final int providerErrorCode = -500;
    /**
     * Holds the activity only through a weak reference, so a queued message cannot keep a
     * destroyed activity alive; onDestroy drops the handler.
     */
    private Handler handler2 = new SplashHandler(this);
    /**
     * Package-private so FinishLoadingTask can hide the spinner; it is null before initBilling and
     * after onDestroy.
     */
    View progressView;
    private View mainLayout;
    private View cancelButton;
    /**
     * Kept in a field so runStartupTasks can pass the same listener to initializeSKMaps; onDestroy
     * clears it.
     */
    private SKMapsInitializationListener mapsInitListener;

    public GuideContainerSplashScreenActivity(){

        // Built in the constructor because the anonymous listener captures this activity for
        // isFinishing, getString and loadAppData.
        this.mapsInitListener = new SKMapsInitializationListener()
        {
            @Override
            public final void onLibraryInitialized(boolean success)
            {
                // The map library can report back after the user has left the screen, so the chain
                // stops here instead of starting more work.
                if (isFinishing())
                    return;

                if (success) {
                    // Asset copying and unzipping are file I/O, so they run off the main thread;
                    // onPostExecute then runs on the main thread and continues with loadAppData.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void[] params) {
                            return this.copyMapAssets();
                        }

                        @Override
                        protected void onPostExecute(Boolean b) {
                            super.onPostExecute(b);
                            loadAppData(GuideContainerSplashScreenActivity.this);
                        }

                        // Completes the second half of migration 4: runStartupTasks moved the old
                        // package to save_pkg before it deleted the old base path, and here it is
                        // moved back under the base path as "package", and the bundled SKMeta.zip
                        // is copied and unzipped into its meta folder. The method always returns
                        // false, and onPostExecute ignores the value.
                        private Boolean copyMapAssets() {
                            Context context = getApplicationContext();
                            try {
                                if (AppPreferences.needsMigration4(context)) {
                                    String basePath = LocationUtils.getBasePath(context);
                                    basePath += "Maps/v1/20150413";

                                    File oldPkg = new File(StoragePaths.forContext(context).getPackagePath() + "/save_pkg");
                                    File newPkg = new File(basePath + "/package");
                                    oldPkg.renameTo(newPkg);

                                    String zippedMeta = basePath + "/meta/SKMeta.zip";

                                    InputStream zippedMetaStream = context.getAssets().open("SKMeta.zip");
                                    StringUtils.copyToFile(zippedMetaStream, zippedMeta);
                                    StringUtils.unzip(zippedMeta, basePath + "/meta/", true, null, null);
                                }

                                AppPreferences.needsMigration1(context);

                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            } finally {
                                // Runs even after an exception, so migrations 1 and 4 are marked
                                // done and are not retried on the next launch, even if the copy
                                // failed partway.
                                AppPreferences.markMigration1(context);
                                AppPreferences.markMigration4(context);
                            }
                            return false;
                        }

                    }.execute();
                } else {

                    // Dialog id 2111 is handled in onDialogCancelled, where cancelling it reruns
                    // runStartupTasks and so restarts the chain, including map library
                    // initialization.
                    AppNavigator.showTitledDialog(GuideContainerSplashScreenActivity.this,
                            getString(R.string.Contact_us), getString(R.string.try_again),
                            getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@guides.example"),
                            2111
                            );

                }
            }
        };
    }

    @Override
    protected final String getScreenName() {
        return "SplashScreen";
    }

    @Override
    protected final boolean shouldForceBilling() {
        return true;
    }

    @Override
    public final boolean isPurchaseDisabled() {
        return super.isPurchaseDisabled();
    }

    @Override
    protected final void openMainScreen() {
        getApplicationContext();
    }

    @Override
    public final void onBackNavigate() {
        this.finish();
    }

    @Override
    protected final void onNothing() {
        // Restarts the chain from the migration step.
        this.runStartupTasks();
    }

    @Override
    public final void onGuideFinished() {
        // checkConnectionOrShowError shows the error itself when offline and returns false, so the
        // caller only returns.
        if(!this.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        this.startMapLoad();
    }

    @Override
    public final void cancelAndClose() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public final void onDownloadStateChanged(int newState) {
        // State 5 hides the download panel and reveals the cancel button. Views are null before
        // initBilling and after onDestroy, hence the checks.
        if(newState == 5) {
            if(this.mainLayout != null) {
                this.mainLayout.setVisibility(View.INVISIBLE);
            }

            if(this.cancelButton != null) {
                this.cancelButton.setVisibility(View.VISIBLE);
            }
        }

        // Called after the visibility change, so the base class sees the panel already updated.
        super.onDownloadStateChanged(newState);
    }

    @Override
    public final void onDownloadProgress(DownloadProgressInfo progress) {
        // Any progress report reverses state 5: the download panel comes back and the cancel
        // button is hidden again.
        if(this.mainLayout != null) {
            this.mainLayout.setVisibility(View.VISIBLE);
        }

        if(this.cancelButton != null) {
            this.cancelButton.setVisibility(View.INVISIBLE);
        }

        super.onDownloadProgress(progress);
    }

    @Override
    public void onProviderInstalled() {
        // 0 is logged as the result code on success, next to the real error codes logged on
        // failure.
        Analytics.logProviderResult(0);
        this.runStartupTasks();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Analytics.logProviderResult(errorCode);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Resolvable errors get a Play services dialog that uses request code 9000, so its outcome
        // arrives in onActivityResult. Cancelling it goes to GuideSplashCancelListener. Other
        // errors go straight to showProviderError.
        if(availability.isUserResolvableError(errorCode)) {
            Dialog errorDialog = availability.getErrorDialog(this, errorCode, 9000, new GuideSplashCancelListener(this));
            errorDialog.show();
        } else {
            this.showProviderError();
        }

    }

    void showProviderError() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        AppUtils.logError(new Throwable("Can\'t install provider for " + availability.getErrorString(-500)), true);
        // The dialog id is the error_installing_provider string id, so cancelling it reaches
        // onDialogCancelled, which reruns runStartupTasks without installing the provider again.
        AppNavigator.showTitledDialog(this, this.getString(R.string.Contact_us), this.getString(R.string.Continue), this.getString(R.string.error_installing_provider, new Object[]{"support@guides.example", availability.getErrorString(-500)}), R.string.error_installing_provider);
    }

    @Override
    public final void onIntentHandled(Intent intent) {
        // This acts only for an intent whose fbMode extra is 124. The mainLayout null check comes
        // before getVisibility is used, and the non-short-circuit | is harmless here because
        // neither operand has side effects.
        if(intent != null && !(this.isFinishing() | ((mainLayout == null))) && intent.getIntExtra("fbMode", -1) == 124) {
            if(this.mainLayout.getVisibility() == View.INVISIBLE || this.mainLayout.getVisibility() == View.GONE) {
                this.mainLayout.setVisibility(View.VISIBLE);
                this.progressView.setVisibility( View.GONE);
            }
        }

    }

    /**
     * The views are looked up only here, which is why other callbacks check them for null. The
     * download panel starts GONE until download progress arrives or an fbMode 124 intent reveals
     * it.
     */
    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        Analytics.trackScreen("SplashScreen");
        this.setLocale(AppPreferences.getLocale(this.getApplicationContext()));
        this.progressView =  findViewById(R.id.waitingPB);
        this.mainLayout =  findViewById(R.id.mainDlLL);
        this.mainLayout.setVisibility(View.GONE);
        this.cancelButton = findViewById(R.id.cancelBtn);
        this.cancelButton.setOnClickListener(new CancelButtonListener(this));
        // The activity is both the context and the listener, so the result arrives in
        // onProviderInstalled or onProviderInstallFailed, and either one moves startup on.
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public final void onSettingsOpened() {
        if(!this.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        this.startMapLoad();
    }

    @Override
    public final void onRetryConnection() {
        if(!this.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        this.startMapLoad();
    }

    @Override
    public final void onNotificationDismissed() {
        // Opens the guide directly, without the connection check that the other retry callbacks do
        // through startMapLoad.
        initializeMaps();
    }

    @Override
    public final void onNoOp() {
        this.startMapLoad();
    }

    @Override
    public final void onDialogCancelled(int dialogId, String text, Object extra) {
        // Cancelling either of the two error dialogs or the provider dialog reruns the whole
        // startup chain. Dialog 2110 retries only the map load, and any other id is left to the
        // base class.
        if(dialogId == R.string.An_error_has_occured__please_try_later) {
            this.runStartupTasks();
        } else if(dialogId == 2111) {
            this.runStartupTasks();
        } else if(dialogId == R.string.error_installing_provider) {
            this.runStartupTasks();
        } else if(dialogId == 2110) {
            this.startMapLoad();
        } else {
            super.onDialogCancelled(dialogId, text, extra);
        }

    }

    @Override
    public final void onDialogDismissed(int dialogId) {
        // Dismissal of the general error dialog is swallowed so the base class does not act on it;
        // only cancelling that dialog, handled above, retries.
        if(dialogId != R.string.An_error_has_occured__please_try_later) {
            super.onDialogDismissed(dialogId);
        }

    }

    @Override
    public final void onLoginRequested() {
        Intent dlStartIntent = new Intent(this, GuideLoadVoyageActivity.class);
        dlStartIntent.putExtra("FORCE_DL", false);
        AppNavigator.launchSingleTopActivity(this, true, dlStartIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 116) {
            // Returning from this request runs the same connection check and map load as the other
            // retry callbacks.
            this.onSettingsOpened();
        } else if(requestCode == 1447) {
            // Schedules a relaunch of this activity's own intent one second later through
            // AlarmManager and then ends the process. FLAG_CANCEL_CURRENT replaces any pending
            // intent that matches it.
            PendingIntent restartIntent = PendingIntent.getActivity(this, 0, this.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, restartIntent);
            System.exit(0);
        } else if(requestCode == 9000) {
            // 9000 is the request code passed to getErrorDialog. RESULT_OK means the user resolved
            // the Play services problem, so startup continues; any other result shows the provider
            // error dialog.
            if(resultCode == Activity.RESULT_OK) {
                this.runStartupTasks();
            } else {
                this.showProviderError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public final void showCancelDialog(Intent intent) {
        // The base class runs first, then the same fbMode 124 reveal as in onIntentHandled, this
        // time also guarding progressView against null.
        super.showCancelDialog(intent);
        if(intent != null && !this.isFinishing() && this.mainLayout != null && this.progressView != null) {
            int fbMode = intent.getIntExtra("fbMode", -1);
            if(fbMode == 124 && (this.mainLayout.getVisibility() == View.INVISIBLE  ||  this.mainLayout.getVisibility() == View.GONE)) {

                this.mainLayout.setVisibility( View.VISIBLE);
                this.progressView.setVisibility( View.GONE);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the views makes late callbacks, such as download progress or FinishLoadingTask,
        // see null and skip their UI changes instead of touching a destroyed layout.
        super.onDestroy();
        this.handler2 = null;
        this.progressView = null;
        this.mainLayout = null;
        this.cancelButton = null;
        this.mapsInitListener =null;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
    }

    private void startMapLoad() {
        Context context = getApplicationContext();
        // AppConfig.load must run first because guideId is a static field that load fills in.
        AppConfig.load(context);
        this.loadMapData(AppConfig.guideId);
    }

    private void initializeMaps(){

        Context context = getApplicationContext();

        OfflineStorageUtils.isFeatureEnabled();
        // Loads the configuration before guideId and the two settings below are read from it.
        com.velbevik.tools.AppConfig.load(context);
        String guideName = com.velbevik.tools.AppConfig.guideId;
        boolean isCity = com.velbevik.tools.AppConfig.isEnabled(context);
        int tripId = com.velbevik.tools.AppConfig.getSpeedHackValue(context);

        boolean networkConnected = AppUtils.isNetworkConnected(context);
        // The network state is read at call time and passed along with the guide settings.
        OfflineStorageUtils.openGuide(this, guideName, isCity, tripId, networkConnected);

    }

    /**
     * Builds the guide's download state in the background, where an exception is logged and
     * becomes null. On the main thread, null shows the download error, and any result whose
     * isSuccess is false opens the guide through initializeMaps, whether or not it is up to date.
     * A successful result ends the work here.
     */
    private void loadMapData(final String globalGuideName) {
        (new AsyncTask<Void, Void, ApiResult>() {


            private ApiResult loadGuideResult() {
                try {
                    Context context = getApplicationContext();
                    return OfflineStorageUtils.buildDownloadState(context, globalGuideName, BaseInAppActivity.hasConnection(context), -1, false, AppUtils.isNetworkConnected(context), true);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            protected ApiResult doInBackground(Void[] params) {
                return this.loadGuideResult();
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                super.onPostExecute(result);
                if (!GuideContainerSplashScreenActivity.this.isFinishing()) {
                    if (result == null) {
                        GuideContainerSplashScreenActivity.this.showDownloadError(null);
                    } else if (!result.isSuccess() && !result.isUpToDate()) {
                        GuideContainerSplashScreenActivity.this.initializeMaps();
                    } else {

                        if (!result.isSuccess()) {
                            GuideContainerSplashScreenActivity.this.initializeMaps();
                        }

                        GuideContainerSplashScreenActivity.this.getApplicationContext();

                    }
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * Runs one-time storage migrations, each gated by its preference flag, then initializes the
     * map library on the main thread. An exception anywhere in doStartupWork is logged and skips
     * every step after it, including the migration marks, but the map library is still
     * initialized.
     */
    private void runStartupTasks() {

        (new AsyncTask<Void, Void, Boolean>() {

            private Boolean doStartupWork() {
                try {
                    // The mapsforge database cache and tile cache directory are cleared on every
                    // start, not only after an update.
                    org.mapsforge.map.reader.MapDatabaseCache.getInstance().clear(true);
                    Context context = getApplicationContext();

                    File mapsforgeDir = org.mapsforge.android.maps.mapgenerator.TileCacheDirectory.getCacheDirectory(context);
                    StringUtils.deleteRecursively(mapsforgeDir);

                    // Migration 1 runs only on an app update. It moves the old external-storage
                    // folder named after the app into mapsPath, falling back to moveFile when
                    // renameTo fails, for example when the two paths are on different filesystems.
                    if (AppPreferences.needsUpdate(context) && AppPreferences.needsMigration1(context)) {
                        File fromDirectory = new File("" + Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
                        if (fromDirectory.exists()) {
                            File toDirectory = new File(StoragePaths.forContext(context).mapsPath);
                            if (!fromDirectory.renameTo(toDirectory)) {
                                StringUtils.moveFile(fromDirectory, toDirectory);
                            }
                        }
                        com.velbevik.tools.AppConfig.load(context);
                        String

                                guideName = com.velbevik.tools.AppConfig.guideId;

                        File oldDir = new File(StoragePaths.forContext(context).getMapPath(guideName));
                        StringUtils.deleteRecursively(oldDir);

                        // Remove saved map
                        File savedMap = new File(StoragePaths.forContext(context).getPackagePath() + "/" + (guideName + ".map").toLowerCase());
                        savedMap.delete();

                        AppPreferences.markMigration1(context);
                    }

                    // Migrations 2 and 3 exclude each other through else-if. Migration 2 includes
                    // the same .map deletion that migration 3 does alone.
                    if (AppPreferences.needsUpdate(context) && AppPreferences.needsMigration2(context)) {
                        // Remove .map files
                        File dir = new File(StoragePaths.forContext(context).getPackagePath());
                        // If the package directory does not exist, listFiles returns null and this
                        // loop throws. The outer catch logs it and the remaining steps are
                        // skipped.
                        for (File file : dir.listFiles()) {
                            if (file.getName().endsWith(".map")) {
                                file.delete();
                            }
                        }

                        File folder = new File(StoragePaths.forContext(context).mapsPath);
                        File[] listOfFiles = folder.listFiles();
                        String cameraPath = StoragePaths.forContext(context).mapsPath + "/camera";
                        StringUtils.ensureDirectory(cameraPath);

                        // Move each guide's data files into the package and camera folders
                        String fileToMove;
                        for (File file : listOfFiles) {
                            File guideData;
                            // For each entry except "data" that has a data subfolder, package_info
                            // files move to that guide's package path and camera files to the
                            // shared camera path, and then the entry itself is renamed under the
                            // package path.
                            if (!file.getName().equalsIgnoreCase("data") && (guideData = new File(file.getAbsolutePath() + "/data")).exists()) {
                                for (File dataFile : guideData.listFiles()) {
                                    if (dataFile.getName().startsWith("package_info")) {
                                        dataFile.renameTo(new File(StoragePaths.forContext(context).getPackagePath(file.getName()) + "/" + dataFile.getName()));
                                    } else if (dataFile.getName().startsWith("camera")) {
                                        dataFile.renameTo(new File(StoragePaths.forContext(context).getCameraPath() + "/" + dataFile.getName()));
                                    }
                                }

                                fileToMove = "/package_info.json";
                                file.renameTo(new File(StoragePaths.forContext(context).getPackagePath(file.getName() + fileToMove)));
                            } else if (file.isDirectory() && !file.getName().equalsIgnoreCase("data")) {
                                StringUtils.deleteRecursively(file);
                            }
                        }

                        dir = new File(StoragePaths.forContext(context).getGuidesPath());
                        for (File file : dir.listFiles()) {
                            String fileName = file.getName().toLowerCase();
                            // Names are lower-cased before the check, so "cover.PNG" is kept and
                            // "index.json" is deleted. Only jpg and png images and the marker file
                            // survive.
                            if (!fileName.endsWith("jpg") && !fileName.endsWith("png") && !fileName.endsWith("pic.v1.do.not.delete.file")) {
                                file.delete();
                            }
                        }

                    } else if (AppPreferences.needsUpdate(context) && AppPreferences.needsMigration3(context)) {
                        File dir = new File(StoragePaths.forContext(context).getPackagePath());
                        for (File file : dir.listFiles()) {
                            if (file.getName().endsWith(".map")) {
                                file.delete();
                            }
                        }
                    }

                    // Both marks are set after the if chain, so the next launch skips migrations 2
                    // and 3 whether or not either one ran.
                    AppPreferences.markMigration3(context);
                    AppPreferences.markMigration2(context);

                    if (AppPreferences.needsUpdate(context)) {
                        AppPreferences preferences = AppPreferences.getInstance(context);
                        // Resets the upgrade-notification timestamp and refusal counter and clears
                        // any stored user error request.
                        preferences.setLong("last_notification_for_apk_upgrade", System.currentTimeMillis());
                        preferences.writeInt("last_notification_for_apk_upgrad_refused", 0);
                        preferences.removeKey("userErrorRequest");

                        DatabaseInitializer
                                initializer = null;
                        try {
                            initializer = new DatabaseInitializer(context);
                            initializer.init();
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        } finally {
                            // close runs in finally so the initializer is released even when init
                            // throws; the error is logged and startup goes on.
                            if (initializer != null) {
                                initializer.close();
                            }

                        }
                    }

                    // First half of migration 4: the old package is moved to save_pkg before the
                    // old base path is deleted recursively. Reversing the order would delete it,
                    // and copyMapAssets later moves it back.
                    if (AppPreferences.needsMigration4(context)) {
                        String oldBasePath = LocationUtils.getBasePath(context);
                        String oldPath = oldBasePath + "Maps/v1/20150413";
                        File oldPkg = new File(oldPath + "/package");
                        File newPkg = new File(StoragePaths.forContext(context).getPackagePath() + "/save_pkg");
                        oldPkg.renameTo(newPkg);
                        StringUtils.deleteRecursively(new File(LocationUtils.getBasePath(context)));

                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                // Always false; onPostExecute does not read the value.
                return false;
            }

            @Override
            protected Boolean doInBackground(Void[] params) {
                return this.doStartupWork();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!GuideContainerSplashScreenActivity.this.isFinishing()) {
                    // The map library's listener copies the map assets, then continues with loadAppData.
                    SKMaps.getInstance().initializeSKMaps(getApplication(), mapsInitListener);
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * AppDataLoadTask calls finishLoading when done, which runs FinishLoadingTask.
     */
    static void loadAppData(GuideContainerSplashScreenActivity activity) {
        new AppDataLoadTask(activity).execute(new Void[0]);
    }

    static void finishLoading(GuideContainerSplashScreenActivity activity) {
        new FinishLoadingTask(activity).execute(new Void[0]);
    }

    static void installProvider(GuideContainerSplashScreenActivity activity) {
        // Asks again for the provider install with the activity as listener, so its result arrives
        // once more in onProviderInstalled or onProviderInstallFailed.
        ProviderInstaller.installIfNeededAsync(activity, activity);
    }

    static void showNavigatorDialog(GuideContainerSplashScreenActivity activity) {
        AppNavigator.showDownloadAbortDialog(activity);
    }

    /**
     * Static so it holds no implicit reference to the activity. Each message opens the guide
     * through initializeMaps, logging any exception instead of letting it reach the looper.
     */
    static final class SplashHandler extends Handler {
        private final WeakReference<GuideContainerSplashScreenActivity> activityRef;

        public SplashHandler(GuideContainerSplashScreenActivity activity) {
            this.activityRef = new WeakReference<GuideContainerSplashScreenActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            GuideContainerSplashScreenActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    activity.initializeMaps();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }

            }

        }
    }

    /**
     * Holds a strong reference to the activity for its whole run and writes mapDataReady, which
     * FinishLoadingTask reads afterwards.
     */
    static final class AppDataLoadTask extends AsyncTask<Void, Void, Integer> {
       final GuideContainerSplashScreenActivity activity;

       AppDataLoadTask(GuideContainerSplashScreenActivity activity) {
          this.activity = activity;
       }

       private Integer loadAppData() {
          try {
             Context context = this.activity.getApplicationContext();
             this.getClass().getName();
             new Diagnostics();
             // Read before any other step, so the flag reflects the state at launch rather than
             // after markVersionCurrent at the end.
             this.activity.mapDataReady = AppPreferences.isFirstLaunch(context);
             String basePath = StoragePaths.forContext(context).basePath;
             String dbFile = basePath + "/" + StoragePaths.getDataFileName(context);
             File dbFileObj = new File(dbFile);
             boolean dbExists = dbFileObj.exists();
             // markDbDone runs only after a full unzip, so a file without the flag, for example
             // one left by an interrupted extract, is deleted and extracted again.
             if(dbExists && !AppPreferences.isDbDone(context)) {
                dbFileObj.delete();
                dbExists = false;
             }

             if(!dbExists) {
                // With data file name "guide.db", the asset data/guide.db is copied to
                // basePath/guide.db.zip and unzipped into basePath.
                InputStream dataFileStream = activity.getAssets().open("data/" + StoragePaths.getDataFileName(context));
                StringUtils.copyToFile(dataFileStream, dbFile + ".zip");
                StringUtils.unzip(dbFile + ".zip", basePath, true, null, null);
                AppPreferences.markDbDone(context);
             }

             SharePostDao dao = SharePostDao.getInstance(this.activity.getApplicationContext());
             String savedLanguage = ColumnQuery.getSavedLanguage(dao);
             // When the saved language needs an update, it is applied both to the session and to
             // the activity locale.
             if(ColumnQuery.needsLanguageUpdate(dao, savedLanguage)) {
                this.activity.session.applyLanguage(savedLanguage, context);
                this.activity.setLocale(new Locale(savedLanguage));
             }
             String[] config = GuideQueries.getSelectedGuideInfo(SharePostDao.getInstance(this.activity.getApplicationContext()));
             // A null result means no guide is selected, so the asset sync is skipped. Otherwise
             // index 0 holds the guide name and index 1 its id.
             if(config != null) {
                String guideName = config[0];
                String guideId = config[1];
                GuideCatalog.syncGuideAssets(guideName, guideId, context);
             }
             // Reached only when no step threw. On an exception the error is logged, the version
             // is not marked current, and the chain still goes on through onPostExecute.
             AppPreferences.markVersionCurrent(context);

          } catch (Exception e) {
             AppUtils.logError(e, false);
          }
          return null;
       }

       @Override
       protected Integer doInBackground(Void[] params) {
          return this.loadAppData();
       }

       @Override
       protected void onPostExecute(Integer result) {
          super.onPostExecute(result);
          // Always continues, whatever loadAppData did; FinishLoadingTask does the isFinishing
          // check.
          GuideContainerSplashScreenActivity.finishLoading(activity);
       }
    }

    static final class FinishLoadingTask extends AsyncTask<Void, Void, Integer> {
       final GuideContainerSplashScreenActivity activity;

       FinishLoadingTask(GuideContainerSplashScreenActivity activity) {
          this.activity = activity;
       }

       private Integer fetchStatus() {
          activity.getApplicationContext();
          try {
             return Integer.valueOf(200);
          } catch (Exception e) {
             AppUtils.logError(e, false);
             return Integer.valueOf(-1);
          }
       }

       @Override
       protected Integer doInBackground(Void[] params) {
          return this.fetchStatus();
       }

       @Override
       protected void onPostExecute(Integer result) {
          // Skips all UI work when the activity is finishing; progressView is checked separately
          // because onDestroy clears it.
          if(!activity.isFinishing()) {
             if(activity.progressView != null) {
                activity.progressView.setVisibility(View.INVISIBLE);
             }

             // -1 shows a retry dialog whose cancel reruns runStartupTasks. Any other status, such
             // as 200, opens the trip journal with the mapDataReady value that AppDataLoadTask
             // stored.
             if(result == -1) {
                AppNavigator.showTitledDialog(activity, activity.getString(R.string.Contact_us), activity.getString(R.string.try_again), activity.getString(R.string.An_error_has_occured__please_try_later), R.string.An_error_has_occured__please_try_later);
             } else {
                AppNavigator.openTripJournal(activity, activity.mapDataReady);
             }
          }

       }
    }
}
