/*
 * Static helpers that open the app's screens and show its dialogs: callers pass in a context,
 * fragment manager or fragment, and the helper builds the intent, bundle or dialog. Many screen
 * launches go through launchSingleTopActivity or startIntentForResult, which start the target, may
 * finish the caller, and turn off the transition animation. Several helpers first write values
 * into AppPreferences under keys that end with AppConfig.guideId, calling AppConfig.load before
 * each key is built, so the next screen finds its state in preferences rather than in extras. The
 * three photo helpers save the target file path under C_IMAGE_FILE_NAME_ before capture starts.
 * Four helpers do their work on an AsyncTask and launch from onPostExecute.
 */
package com.velbevik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.guides.R;
import com.velbevik.model.BrowseSubject;
import com.velbevik.model.ContentItem;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.mode.MapMode;
import com.velbevik.mode.SearchMode;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.NonCancelableMessageDialog;
import com.velbevik.view.fragment.dialog.PermissionDialog;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.RouteDialogFragment;
import com.velbevik.view.fragment.dialog.TextDialogFragment;
import com.velbevik.view.fragment.dialog.WaitingDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.map.MapSelectionFragment;
import com.velbevik.view.fragment.prompt.ResultDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.trip.GuideTripActivityAlbumActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewDialog;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The class has no fields; the state it touches lives in AppPreferences, AppSession and AppConfig,
 * so these helpers can be called from any screen without setup.
 */
public final class AppNavigator {
    /**
     * Replaces whatever is in searchContentVG with a new SearchFragment, tagged with its class
     * name, and records the change on the back stack so handleBackPress can undo it.
     */
    public static void showSearchFragment(FragmentManager fm) {
        SearchFragment fragment = new SearchFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.searchContentVG, fragment, SearchFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();
        // executePendingTransactions runs the commit right away, so the fragment is attached when
        // this method returns rather than on a later pass of the main loop.
        fm.executePendingTransactions();
    }

    /**
     * Returns false when it popped an entry, meaning the back press was used up here, and true
     * when the back stack is empty, which leaves the press to the caller's own handling.
     */
    public static boolean handleBackPress(Activity activity, FragmentManager fm) {
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            // popBackStack only queues the pop for the next pass of the main loop, while the
            // keyboard is hidden at once.
            fm.popBackStack();
            AppUtils.hideKeyboard(activity);
            return false;
        }
        return true;
    }

    /**
     * Tracing the calls, this ends in MessageDialog.showWithFlag with Cancel, OK and text in that
     * order, dialogId in the int slot, a null tag and delay feedback off.
     */
    public static void showCancelOkDialog(FragmentActivity activity, String text, int dialogId) {
        showTitledDialog(activity, activity.getString(R.string.Cancel), activity.getString(R.string.OK), text, dialogId);
    }

    public static void showDownloadAbortDialog(FragmentActivity activity) {
        // 560 is the fixed dialog id passed through showCancelOkDialog for the download-abort
        // question.
        showCancelOkDialog(activity, activity.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__), 560);
    }

    /**
     * An exception from MessageDialog.showSimple is logged and not rethrown, so the caller carries
     * on and the dialog may not appear.
     */
    public static void showMessageDialog(FragmentManager fm, String title, String tag, int message) {
        try {
            MessageDialog.showSimple(fm, title, tag, message);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static void showOkMessage(FragmentActivity activity, String title, String message) {
        try {
            // Same log-and-continue handling as showMessageDialog, with OK as the only button
            // label.
            MessageDialog.showPositive(activity.getSupportFragmentManager(), activity.getString(R.string.OK), title, message);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static void showCancelDialog(FragmentActivity activity, String text) {
        // Calls MessageDialog.showSimple with the Cancel label, text and 142233, in that order.
        showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), text, 142233);
    }

    public static void showAlertFragment(BaseMtripActivity activity, int title, FragmentManager fm) {
        // The alert is shown only when showUpgradeDialog returns false; a true result skips it.
        if (!activity.showUpgradeDialog()) {
            AlertFragment.show(fm, title);
        }
    }

    public static void openPlayStore(String packageName, BaseMainMtripActivity activity) {
        // A missing package sends the user to its store page through openUrlInBrowser, so the same
        // connection and URI checks apply; an installed package is launched directly.
        if (!AppUtils.isPackageInstalled(packageName, activity.getApplicationContext())) {
            openUrlInBrowser("market://details?id=" + packageName, activity);
            return;
        }
        AppUtils.launchApp(packageName, activity, true);
    }

    /**
     * Returns 0 when there is no connection or the URL fails isValidUri, -1 once the view intent
     * has started, and -9 when starting throws, e.g. ActivityNotFoundException when nothing can
     * handle the URL; that case also shows the no-browser toast.
     */
    public static int openUrlInBrowser(String url, BaseMainMtripActivity parentActivity) {
        try {
            // The connection check comes first, so with no network even a valid URL yields 0.
            if (!parentActivity.checkInternetConnection()) {
                return 0;
            }
            if (!AppUtils.isValidUri(url)) {
                return 0;
            }
            parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return -1;
        } catch (Exception e) {
            GuideUtils.showShortToastRes(parentActivity, R.string.noBrowerFound);
            AppUtils.logError(e, false);
            return -9;
        }
    }

    /**
     * fromHtml builds a styled Spanned and toString drops the markup, so the dialog gets plain
     * text. Empty input or a parse failure passes an empty string. item.content is passed on
     * unchanged, and item must not be null because its field is read.
     */
    public static void showHtmlDialog(String htmlText, ContentItem item, FragmentManager fm, String requestKey) {
        Spanned spanned = null;
        if (!StringUtils.isEmpty(htmlText)) {
            try {
                spanned = AppUtils.fromHtml(htmlText);
            } catch (Exception e) {
                AppUtils.logError(e, false);
                spanned = null;
            }
        }
        TextDialogFragment.show(fm, requestKey, spanned != null ? spanned.toString() : "", item.content);
    }

    public static void showNetworkPrompt(LocationPermissionFragment fragment, Context ctx) {
        // The fragment must be attached to a BaseMtripActivity, since getActivity is cast to it.
        // Nothing happens unless getBackgroundLocationPermission returns true.
        if (!((BaseMtripActivity) fragment.getActivity()).getBackgroundLocationPermission()) {
            return;
        }
        // With a camera, PermissionDialog lets the user choose; without one, the code goes
        // straight to the image picker.
        if (AppUtils.hasCamera(ctx)) {
            PermissionDialog.show(fragment.getChildFragmentManager(), false, false);
        } else {
            pickImageContent(fragment);
        }
    }

    public static void pickImageContent(LocationPermissionFragment fragment) {
        // The status from requestStoragePermission picks the path. 1140 does nothing. 1149 shows a
        // dialog with Cancel and Settings buttons asking for storage to be enabled, with id 1447.
        // Any other value starts an image GET_CONTENT picker, and its result comes back to the
        // fragment under request code 81.
        int status = fragment.requestStoragePermission(81);
        if (status != 1140) {
            if (status != 1149) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                fragment.startActivityForResult(intent, 81);
                return;
            }
            showProgressDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Cancel), fragment.getString(R.string.Settings), fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name)), 1447, null);
        }
    }

    public static void showWebDialog(int title, FragmentActivity activity, String content, String cancelLabel, int okLabelRes, boolean replaceUrls) {
        // Forwards to the 17-argument WebViewDialog.showDialog. Only title, content, cancelLabel,
        // replaceUrls and okLabelRes vary; the other slots, including -18, are fixed.
        WebViewDialog.showDialog(activity.getSupportFragmentManager(), title, content, true, null, null, false, -18, cancelLabel, replaceUrls, okLabelRes, false, false, null, true, false, false);
    }

    public static void showTitledDialog(FragmentActivity activity, String title, String text, String message, int tag) {
        // Shortcut for showProgressDialog on the activity's fragment manager with a null
        // placeholder.
        showProgressDialog(activity.getSupportFragmentManager(), title, text, message, tag, null);
    }

    public static void showProgressDialog(FragmentManager fm, String title, String text, String buttonAction, int resId, String placeholder) {
        // Always takes the MessageDialog path because leftAlign is passed as true. The request key
        // is "loading" and delay feedback is off. resId lands in showDialogFragment's delayMillis
        // slot and placeholder in its tag slot.
        showDialogFragment(fm, title, text, buttonAction, resId, placeholder, true, "loading", false);
    }

    public static void showDialogFragment(FragmentManager fm, String message, String cancelLabel, String buttonLabel, int delayMillis, String tag, boolean leftAlign, String requestKey, boolean delayFeedback) {
        // leftAlign chooses the dialog kind. True shows a MessageDialog, which gets no requestKey;
        // false shows a NonCancelableMessageDialog, which does. The int and both labels pass
        // through unchanged either way.
        if (leftAlign) {
            MessageDialog.showWithFlag(fm, message, cancelLabel, buttonLabel, delayMillis, delayFeedback, tag);
        } else {
            NonCancelableMessageDialog.showConfirm(fm, message, cancelLabel, buttonLabel, delayMillis, delayFeedback, tag, requestKey);
        }
    }

    /**
     * Gives the same 0, -1 and -9 results as openUrlInBrowser, but takes any Context and has no
     * connection check or toast.
     */
    public static int openUrl(String url, Context ctx) {
        try {
            if (!AppUtils.isValidUri(url)) {
                return 0;
            }
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return -1;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return -9;
        }
    }

    public static void showDialog(FragmentManager fm, String okLabel, String cancelLabel, String buttonAction, int resId) {
        // Same as showProgressDialog with a null placeholder.
        showProgressDialog(fm, okLabel, cancelLabel, buttonAction, resId, null);
    }

    public static void showListDialog(FragmentManager fm, String title, String text, int remaining) {
        // Shows a WaitingDialog with an empty string as its last argument; remaining passes
        // through as given.
        WaitingDialog.showWaiting(fm, title, text, remaining, "");
    }

    public static void startActivity(Context ctx, Class<?> targetClass, boolean finishCurrent) {
        // Builds an explicit intent from the application context and hands it to
        // launchSingleTopActivity.
        launchSingleTopActivity(ctx, finishCurrent, new Intent(ctx.getApplicationContext(), targetClass));
    }

    /**
     * ctx must be an Activity, since it is cast after the start. A ClassCastException there would
     * be thrown after the target had already been started.
     */
    public static void launchSingleTopActivity(Context ctx, boolean finishCurrent, Intent intent) {
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } catch (NumberFormatException e) {
            AppUtils.logError(e, false);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            ctx.startActivity(intent);
        } catch (NoClassDefFoundError e) {
            handleMissingGoogleApi(ctx);
        }
        Activity activity = (Activity) ctx;
        // Finishing comes after the start, so the caller closes only once the target has been
        // asked to open. overridePendingTransition(0, 0) then removes the switch animation whether
        // or not the caller finished.
        if (finishCurrent) {
            activity.finish();
        }
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Acts and returns true only when isGoogleMapsInstalled is false. A FragmentActivity gets a
     * short toast, and a BaseMainMtripActivity is also sent onBackPressed. When Maps is installed
     * nothing is shown and false comes back.
     */
    private static boolean handleMissingGoogleApi(Context ctx) {
        if (!AppUtils.isGoogleMapsInstalled(ctx.getApplicationContext())) {
            if (ctx instanceof FragmentActivity) {
                showGoogleApiToast((FragmentActivity) ctx);
            }
            if (ctx instanceof BaseMainMtripActivity) {
                ((BaseMainMtripActivity) ctx).onBackPressed();
            }
            return true;
        }
        return false;
    }

    private static void showGoogleApiToast(Activity activity) {
        Toast.makeText(activity, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
    }

    public static void showMapFilter(int requestKey, FragmentManager fm) {
        // requestKey goes in the fourth argument of showPoiWithFilters; 1520040, -1, 0 and the
        // three nulls are fixed.
        PoiDialogFragment.showPoiWithFilters(fm, 1520040, -1, requestKey, 0, null, null, null);
    }

    /**
     * Keys end with AppConfig.guideId, so each guide keeps its own values, and AppConfig.load is
     * called before each read of it. A selectedId of 0 or less leaves the stored subject as it
     * was, and a null list leaves the stored categories as they were. The category key contains
     * selectedId, so selections are kept per subject, e.g.
     * "current_category_key_<class>_7_<code>".
     */
    public static void openCouponList(Context ctx, int selectedId, List<Integer> selected) {
        AppPreferences prefs = AppPreferences.getInstance(ctx.getApplicationContext());
        if (selectedId > 0) {
            String key = GuideBrowserCouponListActivity.class.getName();
            AppConfig.load(ctx.getApplicationContext());
            prefs.writeInt("KY_CURRENT_SUBJECT_" + key + "_" + AppConfig.guideId, selectedId);
        }
        if (selected != null) {
            String key = GuideBrowserCouponListActivity.class.getName();
            AppConfig.load(ctx.getApplicationContext());
            prefs.writeStringPref("current_category_key_" + key + "_" + selectedId + "_" + AppConfig.guideId, StringUtils.join(selected));
        }
        // launchForResult finishes the calling activity, so this screen closes once the coupon
        // list opens.
        launchForResult(ctx, GuideBrowserCouponListActivity.class);
    }

    /**
     * Marks the intent with a request_code extra of -1 and starts it through
     * launchForResultAndFinish.
     */
    public static void launchForResult(Context ctx, Class<?> targetClass) {
        Intent intent = new Intent(ctx.getApplicationContext(), targetClass);
        intent.putExtra("request_code", -1);
        launchForResultAndFinish(ctx, true, -1, intent);
    }

    /**
     * Starts the intent with request code -1 and then finishes the caller in every case; ctx must
     * be an Activity. A negative request code means no result is delivered, just as with
     * startActivity.
     */
    private static void launchForResultAndFinish(Context ctx, boolean finishCurrent, int requestCode, Intent intent) {
        Activity activity = (Activity) ctx;
        activity.startActivityForResult(intent, -1);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Sets the session browse subject to ADD_TO_MY_TRIP and stores selectedId under the on-my-way
     * list's guide-scoped subject key. Unlike openCouponList, a value of 0 or less is stored too.
     */
    public static void openOnMyWayList(int selectedId, Context ctx) {
        AppSession.getInstance().browseSubject = BrowseSubject.ADD_TO_MY_TRIP;
        AppPreferences prefs = AppPreferences.getInstance(ctx.getApplicationContext());
        String key = GuideBrowserOnMyWayListActivity.class.getName();
        AppConfig.load(ctx.getApplicationContext());
        prefs.writeInt("KY_CURRENT_SUBJECT_" + key + "_" + AppConfig.guideId, selectedId);
        launchForResult(ctx, GuideBrowserOnMyWayListActivity.class);
    }

    public static void openNearbyAccommodations(Context ctx) {
        // Sets the shared session's browse subject to ADD_TO_MY_TRIP before opening the
        // accommodation list, which finishes the caller.
        AppSession.getInstance().browseSubject = BrowseSubject.ADD_TO_MY_TRIP;
        startActivity(ctx, GuideBrowserNearAccomodationListActivity.class, true);
    }

    public static void openExplorationMap(Activity activity) {
        // Reads the stored map mode code, using EXPLORATION's code when none is stored, and opens
        // the map screen that mode selects.
        openMapView(activity, true, MapMode.fromCode(AppPreferences.getMapMode2(activity, MapMode.EXPLORATION.code)));
    }

    /**
     * ROUTAGE opens MapViewRoutingActivity and any other mode opens MapViewActivity; true is
     * passed on, so the caller is finished in each case.
     */
    public static void openMapView(Activity ctx, boolean finishCurrent, MapMode mode) {
        try {
            startActivity(ctx, mode == MapMode.ROUTAGE ? MapViewRoutingActivity.class : MapViewActivity.class, true);
        } catch (NoClassDefFoundError e) {
            handleMissingGoogleApi(ctx);
        }
    }

    /**
     * Stores a map start given as a coordinate. The position goes into start lat/lon, while the
     * start POI and current direction are reset to -1, before the map opens. direction is saved as
     * the end POI id and clearStarred as the geo-location flag.
     */
    public static void saveMapPosition(int direction, org.mapsforge.core.GeoPoint position, MapMode mode, FragmentActivity activity, boolean clearStarred) {
        Context context = activity.getApplicationContext();
        AppPreferences.setEndPoiId(direction, context);
        AppPreferences.setGeoLoc(clearStarred, context);
        AppPreferences.setMapMode2(mode.code, context);
        AppPreferences.setStartLat((float) position.getLatitude(), context);
        AppPreferences.setStartLon((float) position.getLongitude(), context);
        AppPreferences.setStartPoiId(-1, context);
        AppPreferences.setCurrentDirection(-1, context);
        AppPreferences.setMapMode2(mode.code, activity.getApplicationContext());
        openMapView(activity, true, mode);
    }

    /**
     * Same flow as saveMapPosition, but the start is a POI: poiId is stored, the stored start
     * coordinates are cleared, and geo-location is set to false. Between the two methods, only one
     * kind of start stays stored.
     */
    public static void saveMapSettings(int direction, int poiId, MapMode mode, FragmentActivity activity) {
        Context context = activity.getApplicationContext();
        AppPreferences.setEndPoiId(direction, context);
        AppPreferences.setGeoLoc(false, context);
        AppPreferences.setMapMode2(mode.code, context);
        AppPreferences.setStartPoiId(poiId, context);
        AppPreferences.clearStartLatLon(context);
        AppPreferences.setMapMode2(mode.code, context);
        openMapView(activity, true, mode);
    }

    public static void openLoadVoyage(Context ctx, boolean forceReload) {
        // FORCE_DL carries forceReload to the load screen, and the caller is finished.
        Intent intent = new Intent(ctx, GuideLoadVoyageActivity.class);
        intent.putExtra("FORCE_DL", forceReload);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void openVoyage(Context ctx, boolean extraFragment) {
        // FORCE_LOAD_O carries extraFragment to the voyage screen, and the caller is finished.
        Intent intent = new Intent(ctx, GuideVoyageActivity.class);
        intent.putExtra("FORCE_LOAD_O", extraFragment);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void openLoadTrip(Context ctx, Intent parentIntent) {
        Intent intent = new Intent(ctx, LoadTripActivity.class);
        // The parent intent travels as the KY_PARENT_INTENT extra, since Intent is Parcelable.
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void openTravelLogin(Context ctx, int extraId) {
        Intent intent = new Intent(ctx, TravelLoginActivity.class);
        // extraId travels as the MODE_KEY extra, and the caller is finished.
        intent.putExtra("MODE_KEY", extraId);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void takePhoto(BaseMtripActivity activity) {
        // The status from requestCameraPermission decides the path. 1140 or 1148 stops here. 1149
        // shows the Settings dialog with id 1446. Any other value goes on to capture.
        int status = activity.requestCameraPermission(12);
        if (status == 1140 || status == 1148) {
            return;
        }
        if (status == 1149) {
            showProgressDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), activity.getString(R.string.Settings), activity.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name)), 1446, null);
            return;
        }
        String dir = StoragePaths.getInstance(activity).getDirectory();
        // The name includes the current time in milliseconds, e.g. dir +
        // "/camera_1700000000123.jpg", so each shot gets its own file.
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        StringUtils.ensureDirectory(dir);
        try {
            // The empty file is created before capture. A failure is only logged, and the camera
            // is still started with that path.
            new File(fileName).createNewFile();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // The path is kept under C_IMAGE_FILE_NAME_. With EXTRA_OUTPUT set, the camera writes to
        // that URI and its result carries no image, so this stored path is where the photo is
        // found.
        AppPreferences.getInstance(activity.getApplicationContext()).writeStringPref("C_IMAGE_FILE_NAME_", fileName);
        // "output" is the EXTRA_OUTPUT key of the standard IMAGE_CAPTURE action; getFileUri turns
        // the file into the URI the camera app writes to.
        Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        photoIntent.putExtra("output", AppUtils.getFileUri(activity.getApplicationContext(), new File(fileName)));
        activity.startActivityForResult(photoIntent, 84);
    }

    public static void takePhotoWithPermission(LocationPermissionFragment fragment) {
        int flag;
        // On API 23 and up without the CAMERA grant, the fragment requests it with code 12 and
        // this call ends without capturing. Below 23 the permission is granted at install, so
        // capture starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
            flag = 1140;
        } else {
            flag = 1147;
        }
        if (flag == 1140) {
            return;
        }
        // From here the steps match takePhoto, using the fragment's context, and the capture
        // result goes to the fragment under code 84.
        String dir = StoragePaths.getInstance(fragment.getContext()).getDirectory();
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        StringUtils.ensureDirectory(dir);
        try {
            new File(fileName).createNewFile();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        AppPreferences.getInstance(fragment.getContext()).writeStringPref("C_IMAGE_FILE_NAME_", fileName);
        Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        photoIntent.putExtra("output", AppUtils.getFileUri(fragment.getContext(), new File(fileName)));
        fragment.startActivityForResult(photoIntent, 84);
    }

    public static void takePhotoFromFragment(BaseMtripFragment fragment) {
        int flag;
        // Same check as takePhotoWithPermission. Because Fragment.requestPermissions is used, the
        // answer arrives in this fragment's onRequestPermissionsResult, not the activity's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
            flag = 1140;
        } else {
            flag = 1147;
        }
        if (flag == 1140) {
            return;
        }
        String dir = StoragePaths.getInstance(fragment.getContext()).getDirectory();
        String fileName = String.format(dir + "/camera_%d.jpg", System.currentTimeMillis());
        StringUtils.ensureDirectory(dir);
        try {
            new File(fileName).createNewFile();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        AppPreferences.getInstance(fragment.getContext()).writeStringPref("C_IMAGE_FILE_NAME_", fileName);
        Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        photoIntent.putExtra("output", AppUtils.getFileUri(fragment.getContext(), new File(fileName)));
        fragment.startActivityForResult(photoIntent, 84);
    }

    /**
     * Stores the browse subject in the session and the selected id under a key that includes the
     * subject name, e.g. "KY_CURRENT_SUBJECT_" + subject + "_" + class name + "_" + guide id. That
     * write happens only when selectedId is above 0 and subject is non-null, while position is
     * written under KY_KEY_TAG_ on every call.
     */
    @Deprecated
    public static void openBrowserList(Context ctx, boolean finishCurrent, BrowseSubject subject, int selectedId, int position) {
        AppSession.getInstance().browseSubject = subject;
        AppPreferences prefs = AppPreferences.getInstance(ctx.getApplicationContext());
        if (selectedId > 0 && subject != null) {
            String subjectKey = subject.toString();
            String key = GuideBrowserListActivity.class.getName();
            AppConfig.load(ctx.getApplicationContext());
            prefs.writeInt("KY_CURRENT_SUBJECT_" + subjectKey + "_" + key + "_" + AppConfig.guideId, selectedId);
        }
        String key = GuideBrowserListActivity.class.getName();
        AppConfig.load(ctx.getApplicationContext());
        prefs.writeInt("KY_KEY_TAG_" + key + "_" + AppConfig.guideId, position);
        launchSingleTopActivity(ctx, finishCurrent, new Intent(ctx, GuideBrowserListActivity.class));
    }

    public static void showPoiFragment(int selectedId, int subjectKey, int title, int afterDialog, FragmentManager fm, boolean linkEnable) {
        // The argument order differs from PoiDetailFragment.show: selectedId moves to the fifth
        // place and linkEnable goes last.
        PoiDetailFragment.show(fm, subjectKey, title, afterDialog, selectedId, linkEnable);
    }

    /**
     * Chooses the trip screen off the main thread. onPostExecute runs on the main thread and
     * launches only when a result came back and the activity is not finishing. The anonymous task
     * keeps a reference to the activity until it completes.
     */
    public static void openItineraryByStatus(final FragmentActivity activity, final Database database) {
        new AsyncTask<Void, Long, Integer>() {
            protected Integer doInBackground(Void[] params) {
                return loadItineraryType();
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != null && activity != null && !activity.isFinishing()) {
                    // 0 opens the trip in map or list form, 1 opens MyTripActivity, 2 opens
                    // SuggestedItineraryActivity, and any other value does nothing. Each launch
                    // finishes this activity.
                    switch (result.intValue()) {
                        case 0:
                            AppNavigator.openTripByMapMode(activity, true);
                            return;
                        case 1:
                            AppNavigator.startActivity(activity, MyTripActivity.class, true);
                            return;
                        case 2:
                            AppNavigator.startActivity(activity, SuggestedItineraryActivity.class, true);
                            return;
                        default:
                            return;
                    }
                }
            }

            // Returns 0 when the cached main trip has isMain set and has dates and visits, 1
            // otherwise, and null when loading throws, which leaves the current screen in place.
            private Integer loadItineraryType() {
                try {
                    Trip trip = Trip.getMainTripCached(database);
                    boolean hasItem = trip.isMain;
                    if (hasItem && trip.hasDatesAndVisits()) {
                        return Integer.valueOf(0);
                    }
                    return Integer.valueOf(1);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    public static void openTripByMapMode(Context ctx, boolean finishCurrent) {
        // IS_MAP_MODE, which is false when unset, picks TripMapActivity over TripActivity.
        if (AppPreferences.getInstance(ctx).getBoolean("IS_MAP_MODE", false)) {
            startActivity(ctx, TripMapActivity.class, finishCurrent);
        } else {
            startActivity(ctx, TripActivity.class, finishCurrent);
        }
    }

    public static void openPoiSearch(int endLocationId, int previousLocationId, int subjectId, Activity activity, boolean showAccommodationButton, boolean showPreviousButton, SearchMode mode, FragmentManager fm) {
        // While a download is reported in progress, only a long toast is shown and no dialog
        // opens.
        if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
            GuideUtils.showLongToastRes(activity, R.string.Downloading_data);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("show_acco_btn", showAccommodationButton);
        args.putBoolean("show_previous_btn", showPreviousButton);
        args.putInt("end_location_id", endLocationId);
        args.putInt("previous_location_id", previousLocationId);
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        // mode is stored by its toString text, so mode must not be null and the dialog has to read
        // it back from that same text.
        args.putString("MODE_KEY", mode.toString());
        RouteDialogFragment.showDialog(fm, args);
    }

    public static void showLocalizedDialog(FragmentManager fm, String dataJson, String serverLanguage, int length, Context ctx) {
        // Cancel and OK go first, followed by dataJson, serverLanguage and length unchanged.
        MessageDialog.showWithTitle(fm, ctx.getString(R.string.Cancel), ctx.getString(R.string.OK), dataJson, serverLanguage, length);
    }

    public static void saveFavoritePoi(int selectedId, Fragment fragment) {
        // The fragment must be attached, since getActivity is dereferenced. The POI id is stored
        // under AddToTripDialog's guide-scoped key, then that dialog is shown as a child of
        // fragment.
        Context ctx = fragment.getActivity().getApplicationContext();
        AppPreferences prefs = AppPreferences.getInstance(ctx);
        String key = AddToTripDialog.class.getName();
        AppConfig.load(ctx);
        prefs.writeInt("id_poi_key_of_br_" + key + "_" + AppConfig.guideId, selectedId);
        AddToTripDialog.showAddToTrip(fragment.getChildFragmentManager());
    }

    /**
     * Opens the full-screen album of a POI. The album reads the POI id from the key it builds
     * from its class name and the guide id, so the id is stored there first.
     */
    public static void openPictures(Fragment fragment, int poiId) {
        Context ctx = fragment.getActivity().getApplicationContext();
        AppConfig.load(ctx);
        AppPreferences.getInstance(ctx).writeInt("id_poi_key_of_br_" + GuideTripActivityAlbumActivity.class.getName() + "_" + AppConfig.guideId, poiId);
        fragment.startActivity(new Intent(fragment.getActivity(), GuideTripActivityAlbumActivity.class));
    }

    public static void openTripGenius(Activity ctx, boolean finishCurrent, int requestCode) {
        // A requestCode of -1 takes the plain start path; any other code goes through
        // startActivityForResult. In both cases finishCurrent decides whether the caller closes.
        if (requestCode == -1) {
            startActivity(ctx, TripGeniusActivity.class, finishCurrent);
            return;
        }
        startIntentForResult(ctx, finishCurrent, requestCode, new Intent(ctx, TripGeniusActivity.class));
    }

    /**
     * context is the activity whose onActivityResult is bound to requestCode. The transition
     * animation is removed whether or not it finishes.
     */
    public static void startIntentForResult(Activity context, boolean finishCurrent, int requestCode, Intent intent) {
        context.startActivityForResult(intent, requestCode);
        if (finishCurrent) {
            context.finish();
        }
        context.overridePendingTransition(0, 0);
    }

    public static void openTripGeniusForResult(Fragment fragment) {
        // Request code 30 identifies this launch in the fragment's onActivityResult.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), TripGeniusActivity.class), 30);
    }

    public static void showMapLegend(Fragment fragment, int requestCode) {
        // Passes requestCode on to openPictures in its POI id slot.
        openPictures(fragment, requestCode);
    }

    public static void showTimeDialog(FragmentManager fm, boolean hasTime, long currentTimeMillis) {
        // Calls showDurationDialog with hasTime in the first flag slot, false in the second, -1
        // for both times, and the time fields shown.
        showDurationDialog(fm, hasTime, currentTimeMillis, false, -1, -1, false);
    }

    public static void showDurationDialog(FragmentManager fm, boolean checked, long timeInMillis, boolean hasTime, long startTime, long selectedTime, boolean hideTimeFields) {
        DateRangeFragment.show(fm, checked, timeInMillis, hasTime, startTime, selectedTime, hideTimeFields);
    }

    public static void openAugmentedReality(Activity activity) {
        // Starts augmented reality with request code -1, so no result is delivered, and finishes
        // the caller.
        startIntentForResult(activity, true, -1, new Intent(activity, AugmentedRealityActivity.class));
    }

    public static void openLocateOnMap(Fragment fragment, Activity ctx, double latitude, double longitude, int zoomLevel, int endPoiId, int tileSize, CoordinateMode mode) {
        // A non-null fragment replaces ctx with its activity and receives the result; with a null
        // fragment, ctx must be non-null.
        if (fragment != null) {
            ctx = fragment.getActivity();
        }
        // The end POI id goes into preferences and the rest into extras, with c_s_picture fixed at
        // -1. The result returns under request code 923 in both cases.
        AppPreferences.setEndPoiId(endPoiId, ctx.getApplicationContext());
        Intent intent = new Intent(ctx, LocateOnMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", latitude);
        bundle.putDouble("center_longitude_key", longitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
        bundle.putInt("com.velbevik.osm.views.tile", tileSize);
        bundle.putString("MODE_KEY", mode.toString());
        bundle.putInt("c_s_picture", -1);
        intent.putExtras(bundle);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 923);
        } else {
            ctx.startActivityForResult(intent, 923);
        }
    }

    /**
     * Uses the same extras as openLocateOnMap, except that there is no tile size and c_s_picture
     * takes requestKey. The end POI id is not written to preferences.
     */
    public static void openLocateOnMapForFragment(CoordinateMode mode, double latitude, double longitude, int zoomLevel, Fragment fragment, int requestKey) {
        Intent intent = new Intent(fragment.getActivity(), LocateOnMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("center_latitude_key", latitude);
        bundle.putDouble("center_longitude_key", longitude);
        bundle.putInt("com.velbevik.osm.views.zoom", zoomLevel);
        bundle.putString("MODE_KEY", mode.toString());
        bundle.putInt("c_s_picture", requestKey);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 923);
    }

    public static void showProgressFragment(FragmentManager fm, String data, String isAppInstalled, boolean errorMessage, int launchCount, boolean onPlayStore) {
        // Calls ResultDialogFragment.show with data, null and isAppInstalled.
        ResultDialogFragment.show(fm, data, null, isAppInstalled);
    }

    public static void showResultDialog(FragmentManager supportFragmentManager, String dataJson, String idUri, Intent mapIntent, int zoomLevel) {
        // Calls ResultDialogFragment.show with dataJson, null and idUri.
        ResultDialogFragment.show(supportFragmentManager, dataJson, null, idUri);
    }

    public static void openPostCard(int poiId, Context ctx, Intent parentIntent) {
        Intent intent = new Intent(ctx, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", poiId);
        // Sets is_picture to false and adds no file name; the parent intent travels under
        // KY_PARENT_INTENT and the caller is finished.
        intent.putExtra("is_picture", false);
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void openPostCardWithPicture(int poiId, Context ctx, String fileName, Intent parentIntent) {
        Intent intent = new Intent(ctx, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", poiId);
        // With is_picture set to true, file_name_key carries the path of the picture to use.
        intent.putExtra("is_picture", true);
        intent.putExtra("file_name_key", fileName);
        intent.putExtra("KY_PARENT_INTENT", parentIntent);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void pickImageFromFragment(BaseMtripFragment fragment) {
        // Same storage-status handling as pickImageContent, for a BaseMtripFragment: 1140 does
        // nothing, 1149 shows the Settings dialog with id 1447, and anything else starts the image
        // picker with code 81.
        int status = fragment.requestStoragePermission(81);
        if (status != 1140) {
            if (status != 1149) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                fragment.startActivityForResult(intent, 81);
                return;
            }
            showProgressDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Cancel), fragment.getString(R.string.Settings), fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name)), 1447, null);
        }
    }

    public static void openGuideAds(Context ctx) {
        Intent intent = new Intent(ctx.getApplicationContext(), GuideAdsActivity.class);
        // KY_AUTO_CLOSE is fixed at false, and the caller is finished.
        intent.putExtra("KY_AUTO_CLOSE", false);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void showWebPage(FragmentManager fm, String cancelLabel, String okLabel, String pageUrl, int urlResId, boolean loadWebExtras, boolean dismissOnBlockMent) {
        // Uses the 11-argument WebViewDialog.showDialog, with -1 first and three fixed false flags
        // in the fourth, ninth and last slots.
        WebViewDialog.showDialog(fm, -1, pageUrl, false, cancelLabel, okLabel, loadWebExtras, urlResId, false, dismissOnBlockMent, false);
    }

    public static void openInfoWebView(Context ctx, String data, String title, String url) {
        // Starts InfoTabWebViewActivity with the data, url and title. KW_VIEW_BKG -1 and the three
        // false flags are fixed, and the caller is finished.
        Intent intent = new Intent(ctx.getApplicationContext(), InfoTabWebViewActivity.class);
        intent.putExtra("data_web_view_key", data);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        intent.putExtra("KW_VIEW_BKG", -1);
        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void showTextDialog(FragmentActivity activity, String dataJson, String idRes, String isCompatDrawableState, int okResId) {
        // Arguments shift position: dataJson becomes the cancel label, idRes the ok label,
        // isCompatDrawableState the page url, and okResId the url resource id.
        showWebPage(activity.getSupportFragmentManager(), dataJson, idRes, isCompatDrawableState, okResId, false, false);
    }

    public static void showWebDialogSimple(FragmentManager fm, String urlJson, String cancelLabel, boolean showOffline) {
        // Uses the same 17-argument showDialog as showWebDialog, with title -1. cancelLabel goes
        // in the slot showWebDialog uses for content, urlJson in the sixth slot, and showOffline
        // in the twelfth.
        WebViewDialog.showDialog(fm, -1, cancelLabel, true, null, urlJson, false, -18, null, false, -1, showOffline, false, null, true, false, false);
    }

    public static void openInternalWebView(BaseMainMtripActivity ctx, boolean finishCurrent, String title, String url) {
        Intent intent = new Intent(ctx.getApplicationContext(), InternalWebViewActivity.class);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        intent.putExtra("is_load_web_view_key", true);
        intent.putExtra("ALL_EXT_B", true);
        intent.putExtra("SHOW_CP_T_C", false);
        intent.putExtra("HAS_SHARE_FEATURE", false);
        // The null header is cast to Serializable so the compiler can pick a single putExtra
        // overload; a bare null would be ambiguous.
        intent.putExtra("WEB_VIEW_EXTRA_HEADER", (Serializable) null);
        intent.putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
        launchSingleTopActivity(ctx, finishCurrent, intent);
    }

    public static void openCruiseMap(Activity ctx, int cruiseId, boolean isItineraryMap) {
        // cruiseId and isItineraryMap travel as extras, and the calling activity is finished.
        Intent intent = new Intent(ctx.getApplicationContext(), CruiseItineraryMapActivity.class);
        intent.putExtra("ZDS_CRUISEID", cruiseId);
        intent.putExtra("IS_ITINERARY_MAP", isItineraryMap);
        launchSingleTopActivity(ctx, true, intent);
    }

    public static void openTripJournal(Activity activity, boolean finishCurrent) {
        // Opens the journal screen, finishing the caller when finishCurrent is true.
        startActivity(activity, GuideTripJournalActivity.class, finishCurrent);
    }

    public static void openTripJournalTravel(Activity activity, boolean finishCurrent) {
        startActivity(activity, GuideTripJournalTravelActivity.class, finishCurrent);
    }

    /**
     * Chooses the journal screen off the main thread. A true result from
     * JournalStore.hasMainJournal opens the trip journal; false opens
     * GuideTripJournalMainActivity. Nothing happens if the activity is finishing by then.
     */
    public static void openJournalMain(final Activity activity) {
        new AsyncTask<Void, Integer, Boolean>() {
            protected Boolean doInBackground(Void[] params) {
                return loadJournalFlag();
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (activity != null && !activity.isFinishing()) {
                    // result cannot be null because loadJournalFlag returns false on error, so
                    // unboxing it here does not throw.
                    if (result) {
                        AppNavigator.openTripJournal(activity, true);
                    } else {
                        AppNavigator.startActivity(activity, GuideTripJournalMainActivity.class, true);
                    }
                }
            }

            private Boolean loadJournalFlag() {
                try {
                    // An exception while reading the journal counts as false, so the main journal
                    // screen opens instead.
                    return JournalStore.hasMainJournal(SharePostDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return false;
                }
            }
        }.execute(new Void[0]);
    }

    public static void openPoiSearchList(Activity activity) {
        // Opens the POI search list and finishes the caller.
        startActivity(activity, MoreSearchPoiListActivity.class, true);
    }

    public static void openTransportMap(Activity activity) {
        // Starts the transport map without finishing the caller, so Back returns to this screen.
        launchSingleTopActivity(activity, false, new Intent(activity, TransportMapActivity.class));
    }

    public static void pickImageFromActivity(FragmentActivity activity) {
        // Same status handling as pickImageContent, but the status comes from the static
        // BaseMainMtripActivity.checkStoragePermission and the picker result goes to the activity.
        int status = BaseMainMtripActivity.checkStoragePermission(81, activity);
        if (status != 1140) {
            if (status != 1149) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, 81);
                return;
            }
            showProgressDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), activity.getString(R.string.Settings), activity.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name)), 1447, null);
        }
    }

    public static void pickDocument(LocationPermissionFragment fragment) {
        // Code 812 is used for both the permission request and the document result.
        int v = fragment.requestStoragePermission(812);
        if (v != 1140) {
            if (v != 1149) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel"});
                fragment.startActivityForResult(intent, 812);
                return;
            }
            showProgressDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Cancel), fragment.getString(R.string.Settings), fragment.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name)), 1447, null);
        }
    }

    public static void openIAMtrip(Context context, boolean restorePrevious) {
        Intent intent = new Intent(context, GuideIAMtripActivity.class);
        // restorePrevious is written to preferences and also sent as an extra under the same key,
        // so it can be read from either place.
        AppPreferences.getInstance(context.getApplicationContext()).writeBoolean("restore_previous_p", restorePrevious);
        intent.putExtra("restore_previous_p", restorePrevious);
        launchSingleTopActivity(context, true, intent);
    }

    public static void openYourAgency(Context ctx) {
        // Starts the agency screen without finishing the caller.
        startActivity(ctx, GuideYourAgencyActivity.class, false);
    }

    public static void showMapFragment(FragmentActivity activity, int x, int y, MapMode mode, boolean useKm, int startingUrlResId) {
        // Passes the coordinates, mode, distance unit flag and resource id straight to
        // MapSelectionFragment.
        MapSelectionFragment.show(activity.getSupportFragmentManager(), x, y, mode, useKm, startingUrlResId);
    }

    /**
     * Builds a support email on a background thread and starts it from onPostExecute if the intent
     * was built and the activity is not finishing; a failure at either step is only logged.
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps.
     */
    public static void sendSupportEmail(final Activity activity, final String errorMessage) {
        new AsyncTask<Void, Long, Intent>() {
            protected Intent doInBackground(Void[] params) {
                return buildErrorEmailIntent();
            }

            protected void onPostExecute(Intent result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        if (activity != null && !activity.isFinishing()) {
                            activity.startActivity(result);
                            return;
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        return;
                    }
                }
            }

            private Intent buildErrorEmailIntent() {
                try {
                    Context context = activity.getApplicationContext();
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@guide.example", null));
                    String subject = context.getString(R.string.Guide);
                    AppConfig.load(context);
                    // The subject is the Guide string plus AppConfig.guideId, read after
                    // AppConfig.load.
                    email.putExtra(Intent.EXTRA_SUBJECT, subject + " " + AppConfig.guideId);
                    // The body is a run of leading newlines, then the Error label, errorMessage
                    // and the device report, so blank space sits above the report.
                    String msg = context.getString(R.string.Error) + ": \n\n " + errorMessage + "\n\n";
                    email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" + String.valueOf(msg + AppNavigator.buildDeviceInfo(context)));
                    return email;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds a plain-text report in order: OS and SDK versions, device, Wi-Fi, connection and
     * internet status, free internal and external memory, local and GMT time, then the app version
     * with install and update times. Both callers run it on a background thread, where the network
     * and storage queries are made.
     */
    static String buildDeviceInfo(Context ctx) {
        String msg = "\nMy devices information : \n \n" + "System version : " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        String msg2 = msg + "\n" + "Android version : " + Build.VERSION.SDK_INT;
        String msg0 = msg2 + "\nDevice info : " + Build.DEVICE + "/" + Build.MODEL + " (" + Build.PRODUCT + ")";
        String msg3 = msg0 + "\n" + "WIFI Status : ";
        boolean isWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, in which case Wi-Fi is reported as OFF.
        if (connectivityManager != null) {
            isWifi = AppUtils.hasWifiConnection(connectivityManager);
        }
        String msg4 = msg3 + (isWifi ? " ON " : " OFF ");
        String msg5 = (msg4 + "\nConnection status : ") + (AppUtils.isNetworkConnected(ctx) ? " ON " : " OFF ");
        String msg6 = (msg5 + "\nInternet access : ") + (!AppUtils.isInternetReachable(ctx) ? " OFF " : " ON ");
        String msg7 = msg6 + "\nInternal memory free : " + StringUtils.formatSize(AppUtils.getInternalFreeBytes());
        // Every date in the report uses dd/MM/yyyy  HH:mm:ss in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault());
        String msg8 = (msg7 + "\nExternal memory free : " + StringUtils.formatSize(AppUtils.getExternalFreeBytes())) + "\n\nApplication info : \n";
        String msg9 = msg8 + "\nDate : " + dateFormat.format(Calendar.getInstance().getTime());
        String msg10 = msg9 + "\nDate (GMT) : " + dateFormat.format(TimeUtils.getGmtDate());
        // The package lookup has its own try, so a failure there only leaves out the Version,
        // FDate and UDate lines.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            msg10 = msg10 + "\nVersion : " + pi.versionName;
            msg10 = msg10 + "\nFDate : " + dateFormat.format(new Date(pi.firstInstallTime));
            msg10 = msg10 + "\nUDate : " + dateFormat.format(new Date(pi.lastUpdateTime));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return msg10;
    }

    public static void showCancelMessageDialog(FragmentActivity activity, String content) {
        // Shows content under a Cancel title with the fixed id 14577.
        showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Cancel), content, 14577);
    }

    public static void showOkMessageDialog(FragmentActivity activity, String content) {
        // Shows content under an OK title with the fixed id 14554.
        showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.OK), content, 14554);
    }

    public static void showStorageRequiredDialog(FragmentActivity act) {
        // Integer division by 1048576 turns free bytes into whole megabytes, rounding down; e.g.
        // 524288000 bytes gives 500.
        long availableSpaceMb = AppUtils.getExternalFreeBytes() / 1048576L;
        // The message is filled with 2 as the required MB, the free MB figure, and the support
        // address.
        String msg = act.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__, Long.valueOf(2L), Long.valueOf(availableSpaceMb), "support@guide.example");
        showMessageDialog(act.getSupportFragmentManager(), act.getString(R.string.OK), msg, 654);
    }

    /**
     * Reaches the same screen as openIAMtrip, but the preference write and intent building run on
     * a background thread and the launch happens in onPostExecute. A null intent after an error
     * means nothing is launched.
     */
    public static void openIAMtripWithRestore(final BaseMtripActivity activity, boolean isRestorePrevious) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Integer, Intent>() {
            protected Intent doInBackground(Void[] params) {
                return buildIntent();
            }

            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                if (intent != null) {
                    AppNavigator.launchSingleTopActivity(activity, true, intent);
                }
            }

            private Intent buildIntent() {
                try {
                    Intent intent = new Intent(activity, GuideIAMtripActivity.class);
                    AppPreferences.getInstance(context).writeBoolean("restore_previous_p", isRestorePrevious);
                    intent.putExtra("restore_previous_p", isRestorePrevious);
                    return intent;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        }.execute(new Void[0]);
    }
}
