/*
 * Gathers guide-screen flows: permission-gated starts for the camera and location features, an
 * internet check before a guide update, a RenderScript blur, and AsyncTasks that save a tour, open
 * a guide, pick a contact channel and show an approval page. The permission flows share one
 * pattern. The activity's request call returns a code: 1140 and 1148 end the flow silently, 1149
 * opens a Cancel/Settings dialog, and other codes run checks that stop at the first failure before
 * the last location is requested. Each task checks in onPostExecute that its activity or fragment
 * still exists, since the UI may be gone by then.
 */
package com.velbevik.cursor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.location.LocationServices;
import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog3.SyncDialog;
import com.velbevik.view.travel.GuideVoyageActivity;

import com.velbevik.dao.model.ApiResult;
import com.velbevik.tools.AppConfig;
import com.velbevik.poi.ContactLookup;
import com.velbevik.poi.LocalizedText;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.ContactDialog;
import com.velbevik.api.GuideApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.tools.Analytics;
import com.velbevik.view.component.waiting.WaitingDialog;
/**
 * Guide actions and UI helpers.
 */
public final class GuideActions {

    /**
     * Does nothing unless the fragment is present, its activity is available and that activity
     * reports the background-location permission. With no network it shows a titled message dialog
     * with id 14778 and a try-again button; with a network it opens the sync dialog as a child of
     * this fragment.
     */
    public static void checkInternetForUpdate(final BaseDialogFragment fragment) {
        if (fragment != null && !fragment.isActivityUnavailable() && ((BaseMtripActivity) fragment.getActivity()).getBackgroundLocationPermission()) {
            if (!AppUtils.isNetworkConnected(fragment.getContext())) {
                MessageDialog.showWithTitle(
                        fragment.getActivity().getSupportFragmentManager(),
                        KeyboardUtils.getDialogTitle(fragment.getContext()),
                        fragment.getString(R.string.try_again),
                        fragment.getString(R.string.You_are_not_connected_to_the_Internet),
                        fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
                        14778
                );
            } else {
                SyncDialog.show(fragment.getChildFragmentManager());
            }
        }
    }

    public static void checkCameraPermission(final BaseMtripActivity activity) {
        int permissionResult = activity.requestCameraPermission(55);
        if (permissionResult != 1140 && permissionResult != 1148) {
            Context context = activity.getApplicationContext();
            if (permissionResult == 1149) {
                // Shows a Cancel/Settings dialog with id 1446 whose text names the app and asks
                // for the camera permission; no extra payload is passed, unlike fetchLastLocation.
                AppNavigator.showProgressDialog(activity.getSupportFragmentManager(),
                        context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)),
                        1446, null);
                return;
            }
            // The checks run in a fixed order and each one returns, so the user sees only the
            // first failure: no camera, then location services off (GPS error 45535), then missing
            // hardware, then the GPS dialog.
            if (!AppUtils.hasCamera(context)) {
                AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.No_camera_available));
                return;
            }
            if (!AppUtils.isLocationEnabled(context)) {
                activity.showGpsError(45535);
                return;
            }
            if (!AppUtils.hasRequiredHardware(context)) {
                AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__));
                return;
            }
            if (activity.showGpsDialogIfDisabled(45535)) {
                return;
            }
            // Reached only when every check passed; a successful last-location result opens the
            // augmented reality screen through ActivityNavigationListener, with 45535 passed
            // along.
            LocationService.requestLastLocation(activity, new ActivityNavigationListener(activity), 45535);
        }
    }

    public static void checkLocationPermission(final BaseMtripActivity activity) {
        // The code handling matches the camera flow but uses request id 52 and dialog id 1445, and
        // only the GPS-dialog check runs before the location request; on success,
        // FragmentShowListener shows the location prompt.
        int permissionResult = activity.requestLocationPermission(true, 52);
        if (permissionResult != 1140 && permissionResult != 1148) {
            Context context = activity.getApplicationContext();
            if (permissionResult == 1149) {
                AppNavigator.showProgressDialog(activity.getSupportFragmentManager(),
                        context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)),
                        1445, null);
                return;
            }
            if (activity.showGpsDialogIfDisabled(45525)) {
                return;
            }
            LocationService.requestLastLocation(activity, new FragmentShowListener(activity), 45525);
        }
    }

    /**
     * Like checkLocationPermission, but arg.serialize() is handed to the settings prompt. The last
     * location comes straight from the fused provider. arg is dereferenced here only on the 1149
     * path.
     */
    public static void fetchLastLocation(final BaseMainMtripActivity activity, final org.mapsforge.core.GeoPoint arg) {
        int permissionResult = activity.requestLocationPermission(true, 52);
        if (permissionResult == 1140 || permissionResult == 1148) {
            return;
        }
        if (permissionResult == 1149) {
            Context context = activity.getApplicationContext();
            AppNavigator.showProgressDialog(activity.getSupportFragmentManager(),
                    context.getString(R.string.Cancel),
                    context.getString(R.string.Settings),
                    context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)),
                    1445, arg.serialize());
            return;
        }
        if (activity.showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
            return;
        }
        // Binding the listener to the activity makes Play services drop the callback once the
        // activity stops; on success CruiseRouteLauncher receives arg and the activity.
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity, new CruiseRouteLauncher(arg, activity));
    }

    /**
     * Never throws: any failure inside applyBlur, such as RenderScript being unavailable, returns
     * the input bitmap unblurred, and a null input yields null.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, Context context) {
        try {
            return applyBlur(bitmap, context);
        } catch (Exception error) {
            return bitmap;
        }

    }

    private static Bitmap applyBlur(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        } else {
            try {
                // Copies the pixels into a fresh ARGB_8888 bitmap, so the input allocation has the
                // four-byte-per-pixel layout the U8_4 blur element expects, whatever config the
                // source had; a 100x50 bitmap needs a 5000-int buffer here. If the copy fails, the
                // error is logged and the original bitmap is blurred as is.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
                bitmap = copy;
            } catch (Exception error) {
                AppUtils.logError(error, false);
            }
            // Blurs from the input allocation into an allocation backed by a same-size ARGB_8888
            // bitmap, then copies the result back into that bitmap, leaving the source bitmap
            // unchanged.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript renderScript = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
            Allocation out = Allocation.createFromBitmap(renderScript, output);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blur.setInput(input);
            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // it can do in one pass.
            blur.setRadius(25f);
            blur.forEach(out);
            out.copyTo(output);
            renderScript.destroy();
            return output;
        }
    }

    /**
     * Ids of zero or less start nothing. Otherwise, off the main thread, the tour is made the main
     * trip and the stored travel scroll state is cleared. Afterwards a GuideVoyageActivity is told
     * to refresh by broadcast, and any other activity opens the voyage screen; the background
     * result does not change which path runs.
     */
    public static void saveTourAndOpen(final int tourId, final BaseParseActivity parseActivity) {
        if (tourId > 0) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected final void onPreExecute() {
                }

                @Override
                protected final Boolean doInBackground(Void[] voids) {
                    return saveTour();
                }

                private Boolean saveTour() {
                    try {
                        Context context = parseActivity.getApplicationContext();
                        VoyageQueries.setTripAsMain(SharePostDao.getInstance(context), tourId);
                        AppPreferences.getInstance(context).removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
                    } catch (Exception error) {
                        AppUtils.logError(error, false);
                        return Boolean.FALSE;
                    }
                    return Boolean.FALSE;
                }

                @Override
                protected final void onPostExecute(Boolean result) {
                    // Skipped if the activity finished while the database work ran.
                    if (!parseActivity.isFinishing()) {
                        BaseParseActivity activity = parseActivity;
                        if (activity instanceof GuideVoyageActivity) {
                            SyncBroadcasts.sendRefreshBroadcast(activity);
                            return;
                        }
                        AppNavigator.openVoyage(activity, false);
                    }
                }

            }.execute();
        }
    }

    /**
     * Clears the session scroll state and asks the sync scheduler for a full sync; it returns
     * false only when one of these throws, after logging the error.
     */
    public static boolean resetScrollState(final BaseMtripActivity activity) {
        try {
            activity.getSessionData().removeKey("KY_KEY_SCROLL_STATE");
            SyncScheduler.requestFullSync(activity.getApplicationContext());
            return true;
        } catch (Exception error) {
            AppUtils.logError(error, false);
            return false;
        }
    }

    /**
     * Builds the download state for a guide in the background and routes on the result. Success
     * opens the exploration map. A result that is neither successful nor complete opens the map
     * and also reopens the guide through OfflineStorageUtils. A complete but unsuccessful result
     * only reopens the guide. A null result, which loadVoyage returns on any exception, does
     * nothing.
     */
    public static final class PlaceGuideTask extends AsyncTask<Void, Void, ApiResult> {

        public PlaceGuideTask(BaseMtripActivity activity, String guideId, int index) {
            this.activity = activity;
            this.guideId = guideId;
            // Fixed at -1 and passed to both OfflineStorageUtils calls.
            this.mode = -1;
            this.index = index;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final ApiResult doInBackground(Void[] voids) {
            return loadVoyage();
        }

        @Override
        protected final void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            try {
                if (this.activity != null && !this.activity.isFinishing()) {
                    if (result != null && (result.isSuccess() || !result.isComplete())) {
                        GuideActions.resetScrollState(this.activity);
                        AppConfig.setBooleanFlag(true, this.activity.getApplicationContext());
                        AppNavigator.openExplorationMap(this.activity);
                    }
                    if (result != null && !result.isSuccess()) {
                        OfflineStorageUtils.openGuide(this.activity, result.sku, false, this.mode, false);
                    }
                }
            } catch (Exception error) {
                AppUtils.logError(error, false);
                return;
            }
        }

        private ApiResult loadVoyage() {
            try {
                return OfflineStorageUtils.buildDownloadState(this.activity.getApplicationContext(), this.guideId, false, this.mode, false, false, true);
            } catch (Exception error) {
                AppUtils.logError(error, false);
                return null;
            }
        }

    	final BaseMtripActivity activity;
    	final String guideId;
    	final int mode;
        final int index;
    }

    /**
     * Loads the contact record for an id in the background, then either lets the user choose among
     * its channels or acts on the single one present. The three fields are read as channels: title
     * as email, subtitle as phone and description as web site.
     */
    public static final class BookingInfoTask extends AsyncTask<Void, Void, LocalizedText> {

        public BookingInfoTask(int id, BaseMtripFragment fragment, String tag) {
            this.contactId = id;
            this.fragment = fragment;
            this.tag = tag;
        }

        @Override
        protected final LocalizedText doInBackground(Void[] voids) {
            return fetchContactInfo();
        }

        @Override
        protected final void onPostExecute(LocalizedText info) {
            super.onPostExecute(info);
            // Nothing happens when the fragment's activity is gone or the lookup failed and
            // returned null.
            if (this.fragment != null && !this.fragment.isActivityGone() && info != null) {
                boolean hasSubtitle = !StringUtils.isEmpty(info.subtitle);
                boolean hasTitle = !StringUtils.isEmpty(info.title);
                boolean hasDescription = !StringUtils.isEmpty(info.description);
                // More than one contact channel: let the user choose.
                if ((hasSubtitle && (hasDescription || hasTitle)) || (hasDescription && (hasSubtitle || hasTitle)) || (hasTitle && (hasSubtitle || hasDescription))) {
                    ContactDialog.show(this.fragment.getChildFragmentManager(), info, this.tag);
                    return;
                }
                // With at most one field set, title is tried first, then subtitle, then
                // description; for example, only a subtitle gives type "phone" with that value. If
                // all three are empty, type and value stay null and are still passed to
                // handleContactAction.
                String value = null;
                String type = null;
                if (!StringUtils.isEmpty(info.title)) {
                    value = info.title;
                    type = "email";
                } else if (!StringUtils.isEmpty(info.subtitle)) {
                    value = info.subtitle;
                    type = "phone";
                } else if (!StringUtils.isEmpty(info.description)) {
                    value = info.description;
                    type = "webSite";
                }
                AppUtils.handleContactAction(type, value, (BaseMtripActivity) this.fragment.getActivity());
            }
        }

        private LocalizedText fetchContactInfo() {
            try {
                return ContactLookup.loadContactInfo(this.contactId, SharePostDao.getInstance(this.fragment.getContext()));
            } catch (Exception error) {
                AppUtils.logError(error, false);
                return null;
            }
        }

    	final int contactId;
    	final BaseMtripFragment fragment;
    	final String tag;
    }

    /**
     * Fetches a page path for approval requests and shows it in a web dialog. The waiting dialog
     * is shown only when the connection check passes, but the request runs either way.
     * onPostExecute dismisses the waiting dialog in a finally block, so it is dismissed even if
     * tracking or showing the page throws.
     */
    public static final class ApprovalRequestTask extends AsyncTask<Void, Void, String> {

    	public ApprovalRequestTask(BaseMtripActivity activity) {
            this.ownerActivity = activity;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (!this.ownerActivity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            WaitingDialog.show(this.ownerActivity.getSupportFragmentManager(), 145);
        }

        @Override
        protected final String doInBackground(Void[] voids) {
            return fetchApprovalRequest();
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            if (this.ownerActivity != null && !this.ownerActivity.isFinishing()) {
            	try {
            		if (!StringUtils.isEmpty(result)) {
                        Analytics.trackScreen("Approval Request");
                        AppNavigator.showWebDialogSimple(this.ownerActivity.getSupportFragmentManager(), "", result, false);
                    }
            	} finally {
        			WaitingDialog.dismiss(this.ownerActivity.getSupportFragmentManager());
        		}
            }
        }

        private String fetchApprovalRequest() {
            try {
                ApiResponse<String> response = GuideApi.getVoyageApprovals(this.ownerActivity.getApplicationContext());
                // A null response or an empty path gives an empty string, as does any exception;
                // onPostExecute treats an empty string as nothing to show.
                if (response != null && !StringUtils.isEmpty(response.path)) {
                    return response.path;
                }
            } catch (Exception error) {
                AppUtils.logError(error, false);
            }
            return "";
        }

    	final BaseMtripActivity ownerActivity;

    }
}
