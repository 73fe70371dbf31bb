/*
 * Shares trip links, photos and point-of-interest stories through the Facebook SDK.
 * onActivityCreated builds the callback manager, the share dialog and the capability flags and
 * registers the login callback; if any step throws, initFailed is set and shareToFacebook does
 * nothing afterwards. When online and logged in, shareToFacebook shares a link at once. When
 * online but logged out, it starts a login, and loginCallback then calls shareLink with the stored
 * pendingRequestCode. When offline, it stores the post through SharePostDao via publishLink. Login
 * and share-dialog results come back through onActivityResult, which forwards them to the callback
 * manager.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.velbevik.AppNavigator;
import com.velbevik.compass.ShareCallbacks;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * All-In-One fragment to manage all share actions with Facebook SDK
 * <p>
 * This fragment initializes the callback manager and the share dialog when its activity is created
 * This fragment is then in charge of :
 * - launching facebook login if requested and required
 * - computes the data to be shared according to given share mode
 * - publish given data on facebook right away, or keep it to be shared once a connection is available
 */
public abstract class BaseShareFragment extends BaseMtripFragment {

    /** share mode which is pending login OR can be used as identifier
     * of share mode when sharing previously set content
     */
    public int pendingRequestCode = -1;

    /**  facebook callback manager implementation
     *  => used on activity results
     */
    private CallbackManager callbackManager;
    /** facebook share dialog */
    private ShareDialog shareDialog;


    /**
     * Set in onActivityCreated from ShareDialog.canShow; when false, link and Open Graph content
     * go through ShareApi instead of the dialog.
     */
    protected boolean canShareLinks;
    protected boolean canSharePhotos;
    /**
     * Set only when onActivityCreated throws and never cleared, so one failure disables Facebook
     * sharing for this instance's lifetime.
     */
    private boolean initFailed = false;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarding to the callback manager is what lets the SDK deliver login and share-dialog
        // results to loginCallback and the registered share callbacks; it is skipped after a
        // failed setup.
        if (isInitialized())
            callbackManager.onActivityResult(requestCode, resultCode, data);
        // super then handles request code 116, the return from the wireless settings screen.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callbackManager = null;
        shareDialog = null;
        loginCallback = null;
        shareCallback = null;
    }

    public boolean isInitialized() {
        return !initFailed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checked so that a fragment whose earlier setup failed does not retry it.
        if (isInitialized()) {

            try {

                callbackManager = new CallbackManagerImpl();

                // Capabilities are read once here and decide between the dialog and ShareApi in
                // every later share call.
                canSharePhotos = ShareDialog.canShow(SharePhotoContent.class);
                canShareLinks = ShareDialog.canShow(ShareLinkContent.class);
                shareDialog = new ShareDialog(this);


                // Login results reach loginCallback only through callbackManager, which
                // onActivityResult feeds.
                LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

            } catch (Throwable e) {
                // Any Throwable, including errors raised by the SDK classes, marks the fragment as
                // uninitialized and shows the message to the user.
                initFailed = true;
                AppNavigator.showOkMessageDialog((BaseMtripActivity)getActivity(), e.getMessage());
            }
        }
    }

    public final void shareToFacebook(int pendingRequestCode) {

        if (!isInitialized()) {
            return;
        }

        // Three outcomes: online and logged in shares now, online and logged out logs in first,
        // and offline saves the post for later.
        if (AppUtils.isNetworkConnected(getContext())) { // connected: share right away

            if (!isLoggedIn() ) { //  user is not connected to facebook yet

                // Stored so loginCallback knows which link to share once login finishes.
                this.pendingRequestCode = pendingRequestCode; // keep the pending action


                // Log the user in
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                // Login asks only for the read permissions public_profile and email; the native
                // app is tried first, with fallback to web login.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));


            } else { shareLink(pendingRequestCode); }




        } else { // not connected: keep the post to share it later

            // In the offline path the link is built and saved, not shared.
            publishLink(pendingRequestCode);

        }
    }



    /**
     * True when the SDK holds a current access token whose token string is non-null.
     */
    public static boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public void shareLink( int requestCode) {

        Bundle model = new Bundle();

        Context c = getContext();

        switch (requestCode) {

            case 303 : {

                String address = GuideUtils.getUserProfileUrl(c);

                model.putString("link", "https://" + address);
                model.putString("caption", "http://www.travelcompanion.example/");
                model.putString("message", getString(R.string.Check_out_my_trip_dashboard__)) ;

                shareBundle(model, requestCode);

                break;
            }

            case 311 : {


                // If the journal lookup throws, the error is logged, the user is told and nothing
                // is shared.
                try {

                    SharePostDao sd = SharePostDao.getInstance(getContext());
                    String address = GuideUtils.getGuideWebUrl(sd);
                    model.putString("link", "https://" + address);
                    model.putString("caption", "http://www.travelcompanion.example/");
                    model.putString("description", "");

                    model.putString("message", getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));


                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
                    break;
                }


                shareBundle(model, requestCode);

                break;

            }
            case 315 : {

                // Unlike case 311, an exception from the itinerary lookup here is not caught and
                // propagates to the caller.
                String address = GuideUtils.getItineraryUrl(SharePostDao.getInstance(getContext()));

                model.putString("link", "https://" + address);
                model.putString("caption", "http://www.travelcompanion.example/");
                model.putString("message", getString(R.string.Check_out_my_itinerary__));

                shareBundle(model, requestCode);
            }

        }

    }

    /**
     * Builds the same bundles as shareLink for modes 303, 311 and 315, but saves them with
     * SharePostDao under the keys link_dashboard, link_journal and link_itinerary and shows a
     * toast saying the post will be shared later. Any exception is only logged, so when saving
     * fails the user sees no toast.
     */
    public void publishLink(int requestCode) {

        Bundle model = null;
        String address;

        try {

            model = new Bundle();

            Context c = getContext();

            switch (requestCode) {

                case 303: {

                    address = GuideUtils.getUserProfileUrl(c);

                    model.putString("link", "https://" + address);
                    model.putString("caption", "http://www.travelcompanion.example/");
                    model.putString("message", getString(R.string.Check_out_my_trip_dashboard__));

                    SharePostDao.getInstance(getContext()).savePost("link_dashboard", model);
                    GuideUtils.showShortToastRes(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);

                    break;
                }

                case 311: {

                    SharePostDao sd = SharePostDao.getInstance(getContext());
                    address = GuideUtils.getGuideWebUrl(sd);
                    model.putString("link", "https://" + address);
                    model.putString("caption", "http://www.travelcompanion.example/");
                    model.putString("description", "");

                    model.putString("message", getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));

                    SharePostDao.getInstance(getContext()).savePost("link_journal", model);

                    GuideUtils.showShortToastRes(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);

                    break;
                }
                case 315: {

                    address = GuideUtils.getItineraryUrl(SharePostDao.getInstance(getContext()));

                    model.putString("link", "https://" + address);
                    model.putString("caption", "http://www.travelcompanion.example/");
                    model.putString("message", getString(R.string.Check_out_my_itinerary__));

                    SharePostDao.getInstance(getContext()).savePost("link_itinerary", model);

                    GuideUtils.showShortToastRes(getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);

                    break;
                }

            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Returns the raw token string of the current Facebook access token, or null when no token is
     * held.
     */
    public static String getAccessToken() {

        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null)
            return token.getToken();
        else
            return null;

    }



    /**
     * Always uses shareCallback, so share results are reported only through its error dialog.
     */
    public void shareBundle(Bundle model, int requestCode) {

        shareLinkContent(model, shareCallback, requestCode);
    }


    /**
     * Stores the mode in pendingRequestCode and shares a link built only from the bundle's "link"
     * entry; the caption, message and description entries are not read here. An empty or missing
     * link yields content with no URL.
     */
    public final void shareLinkContent(Bundle model, final FacebookCallback<Sharer.Result> callback, int pendingRequestCode) {

        this.pendingRequestCode = pendingRequestCode;

        String linkuri = model.getString("link");

        ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();

        // set the link if available
        if (!StringUtils.isEmpty(linkuri))
            linkContentBuilder.setContentUrl(Uri.parse(linkuri));


        ShareLinkContent shareLinkContent = linkContentBuilder.build();


        // share through the dialog when it can show links, otherwise through the API

        if (canShareLinks) {
            // The callback is registered on callbackManager before the dialog is shown, so the
            // dialog's result can reach it through onActivityResult.
            shareDialog.registerCallback(callbackManager, callback);
            shareDialog.show(shareLinkContent);
        } else
            ShareApi.share(shareLinkContent, callback);


    }

    /**
     * Post a facebook photo given an image path
     * @param path The full path of the picture to be shared
     */
    public final void sharePhoto(String path, int pendingRequestCode) {

        // Uses shareCallback, which is null after onDestroy. An empty path shares nothing and
        // leaves pendingRequestCode unchanged.
        FacebookCallback<Sharer.Result> callback = shareCallback;
        // Share a photo
        if (!StringUtils.isEmpty(path)) {

            this.pendingRequestCode = pendingRequestCode;

            SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
            // The image is given as the URI that AppUtils.getFileUri returns for the local file
            // path.
            photoBuilder.setImageUrl(AppUtils.getFileUri(getContext(), new File(path)));

            SharePhoto photo = photoBuilder.build();

            SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();


            // share through the dialog when it can show photos, otherwise through the API
            if (canSharePhotos) {

                    // With a null callback the dialog is still shown, just without result
                    // handling.
                    if (callback != null)
                        shareDialog.registerCallback(callbackManager, callback);

                    shareDialog.show(photoContent);
            } else
                ShareApi.share(photoContent, callback);

        }

    }


    /**
     * share a point of interest (story) to facebook
     * using open graph
     * @param date the visit time, or null
     */

    final public void sharePointOfInterest(int pendingRequestCode, Date date, String link, String image, String name, ShareCallbacks.ShareCallback callback) {

            // Builds an Open Graph story: an object of type ":point_of_interest" with a title and
            // an optional image, URL and start time. The object is attached to a ":visit" action
            // under the property point_of_interest.
            this.pendingRequestCode = pendingRequestCode;


            // kind of :point_of_interest:visit
            final String mtripObj = "point_of_interest",
                    mtripTime = "point_of_interest:start_time",
                    ogType = ":point_of_interest";

            final String action = ":visit";



            ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", ogType)
                    .putString("og:title", name);

            if (!StringUtils.isEmpty(image))
                object.putString("og:image", image);

            if (!StringUtils.isEmpty(link))
                object.putString("og:url", link);

            // The visit time uses the pattern yyyy-MM-dd'T'HH:mm:ssZ in Locale.US, so digits stay
            // ASCII whatever the device language and the zone is a numeric offset such as +0200.
            if (date != null)
                object.putString(mtripTime, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date));


            ShareOpenGraphObject poi = object.build();

            // create an open graph action

            ShareOpenGraphAction storyAction = new ShareOpenGraphAction.Builder()
                    .setActionType(action)
                    .putObject(mtripObj, poi)
                    .build();


            ShareOpenGraphContent.Builder contentBuilder = new ShareOpenGraphContent.Builder();
            // The preview property name must match the key under which the object was put into the
            // action, point_of_interest.
            contentBuilder.setPreviewPropertyName(mtripObj);
            ShareOpenGraphContent shareContent = contentBuilder
                    .setAction(storyAction)
                    .build();


            // Open Graph content uses the link capability flag to choose between the dialog and
            // ShareApi.
            if (canShareLinks) {
                shareDialog.registerCallback(callbackManager, callback);
                shareDialog.show(shareContent);
            } else
                ShareApi.share(shareContent, callback);

    }


    /**
     * Default share callback: success and cancel are silent, and errors show a dialog with the SDK
     * message appended after a blank line when an exception is given.
     */
    FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public final void onSuccess(Sharer.Result result) {}

        @Override
        public final void onError(FacebookException exception) {
            if (exception != null)
                AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + exception.getMessage());
            else
                AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
        }

        @Override
        public final void onCancel() {}

    };

    /**
     * Continues the share stored in pendingRequestCode after login succeeds. A cancelled login
     * still shares when a token already exists, and errors show the same dialog as shareCallback.
     */
    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public final void onSuccess(LoginResult result) { BaseShareFragment.this.shareLink(pendingRequestCode); }

        @Override
        public final void onError(FacebookException exception) {
            if (exception != null)
                AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + exception.getMessage());
            else
                AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
        }

        @Override
        public final void onCancel() {
            if (BaseShareFragment.isLoggedIn())
                BaseShareFragment.this.shareLink(pendingRequestCode);
        }

    };

    /**
     * Default for subclasses: shows error 143 through the host activity and returns false.
     */
    public boolean handleUnavailable(int requestCode) {
        showErrorMessage(143);
        return false;
    }

    /**
     * Closes the parent dialog when this fragment sits inside a DialogFragment; otherwise it asks
     * the host activity to navigate back.
     */
    public final void dismissFragment() {
        Fragment f = getParentFragment();
        if (f instanceof DialogFragment)
            ((DialogFragment)f).dismiss();
        else
            ((BaseMtripActivity)getActivity()).onBackNavigate();
    }
}
