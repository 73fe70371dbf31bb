/*
 * Base activity that shares trip content to Facebook, either through the share dialog or, when the
 * dialog cannot show that content type, by posting directly with ShareApi. initBilling builds the
 * callback manager and dialog and registers the login callback; if that throws,
 * facebookUnavailable turns off shareWithFacebook and result forwarding. shareWithFacebook is the
 * entry point: offline requests are stored via queueShare, logged-in users go to shareByType, and
 * others go to logIn, whose callback resumes shareByType using pendingRequestCode.
 * onActivityResult forwards results to the callback manager, and onDestroy drops the Facebook
 * objects, so sharing must happen between initBilling and onDestroy.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.velbevik.AppNavigator;
import com.velbevik.compass.ShareCallbacks;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class BaseFacebookActivity extends BaseMtripActivity {

	/**
	 * When true, link and Open Graph shares go through shareDialog; otherwise they are posted
	 * directly with ShareApi. Set in initBilling from ShareDialog.canShow.
	 */
	public boolean canShareLink;
	/**
	 * Same choice as canShareLink, but for the photo content built in sharePhoto.
	 */
	protected boolean canSharePhoto;
	private CallbackManager callbackManager;
	private com.facebook.share.widget.ShareDialog shareDialog;
	/**
	 * Request code of the share in progress, written before login or sharing so loginCallback can
	 * resume it; it stays -1 until a share records one.
	 */
	public int pendingRequestCode = -1;
	
	/**
	 * Default result handler for link and photo shares: success and cancel are ignored, and errors
	 * show a dialog with the localized failure text plus the exception message when an exception
	 * is given.
	 */
	com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> shareCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {

		@Override
		public void onCancel() { }
	
		@Override
		public void onSuccess(com.facebook.share.Sharer.Result result) { }

		@Override
		public final void onError(com.facebook.FacebookException error) {
			if (error != null) {
				AppNavigator.showOkMessageDialog(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
			} else {
				AppNavigator.showOkMessageDialog(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}
		}
	};

	private boolean facebookUnavailable = false;
	/**
	 * Registered with LoginManager in initBilling; after login it resumes the share recorded in
	 * pendingRequestCode.
	 */
	com.facebook.FacebookCallback<com.facebook.login.LoginResult> loginCallback = new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

		@Override
		public final void onSuccess(com.facebook.login.LoginResult result) {
			// Checks the SDK's current access token rather than the result object, so the share
			// runs only if a token is now stored.
			if (isLoggedIn()) {
				shareByType(pendingRequestCode);
			}
		}

		@Override
		public final void onError(com.facebook.FacebookException error) {
			if (error != null) {
				AppNavigator.showOkMessageDialog(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
			} else {
				AppNavigator.showOkMessageDialog(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}
		}

		@Override
		public final void onCancel() {
			// A cancelled login still runs the pending share through shareByType.
			shareByType(pendingRequestCode);
		}
	};

	/**
	 * Builds an Open Graph review action wrapping a point_of_interest object, adding og:url and
	 * og:image only when they are non-blank. The shareCallback parameter shadows the field of the
	 * same name, so the caller's callback receives the result; any exception while building or
	 * sharing is logged instead of thrown.
	 */
	public final void shareReview(String name, String url, String imageUrl, ShareCallbacks.ShareCallback shareCallback) {
		try {
			com.facebook.share.model.ShareOpenGraphObject.Builder rBuilder = new com.facebook.share.model.ShareOpenGraphObject.Builder().putString("og:type", ":point_of_interest").putString("og:title", name);

			if (!StringUtils.isBlank(url))
				rBuilder.putString("og:url", url);
			if (!StringUtils.isBlank(imageUrl))
				rBuilder.putString("og:image", imageUrl);

			com.facebook.share.model.ShareOpenGraphObject oRestaurant = rBuilder.build();

			com.facebook.share.model.ShareOpenGraphAction oWrite = new com.facebook.share.model.ShareOpenGraphAction.Builder()
			.setActionType(":review")
			.putObject("point_of_interest", oRestaurant)
			.build();

			com.facebook.share.model.ShareOpenGraphContent.Builder qBuilder = new com.facebook.share.model.ShareOpenGraphContent.Builder();
			// The preview property name matches the key passed to putObject above; both are
			// point_of_interest.
			qBuilder.setPreviewPropertyName("point_of_interest");
			com.facebook.share.model.ShareOpenGraphContent oWriteAction = qBuilder.setAction(oWrite).build();

			if (canShareLink) {
				shareDialog.registerCallback(callbackManager, shareCallback);
				shareDialog.show(oWriteAction);

			} else {
				com.facebook.share.ShareApi.share(oWriteAction, shareCallback);
			}

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Same Open Graph structure as shareReview, but with the visit action and an optional start
	 * time; unlike shareReview it records requestCode and lets exceptions propagate.
	 */
	public final void shareVisit(int requestCode, Date startTime, String url, String name, String imageUrl, ShareCallbacks.ShareCallback shareCallback) {
		pendingRequestCode = requestCode;
		com.facebook.share.model.ShareOpenGraphObject.Builder rBuilder = new com.facebook.share.model.ShareOpenGraphObject.Builder().putString("og:type", ":point_of_interest").putString("og:title", name);

		if (!StringUtils.isBlank(imageUrl))
			rBuilder.putString("og:image", imageUrl);

		if (!StringUtils.isBlank(url))
			rBuilder.putString("og:url", url);

		if (startTime != null)
			rBuilder.putString("point_of_interest:start_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(startTime));

		com.facebook.share.model.ShareOpenGraphObject oRestaurant = rBuilder.build();

		com.facebook.share.model.ShareOpenGraphAction oEat = new com.facebook.share.model.ShareOpenGraphAction.Builder()
		.setActionType(":visit")
		.putObject("point_of_interest", oRestaurant)
		.build();

		com.facebook.share.model.ShareOpenGraphContent.Builder qBuilder = new com.facebook.share.model.ShareOpenGraphContent.Builder();
		qBuilder.setPreviewPropertyName("point_of_interest");
		com.facebook.share.model.ShareOpenGraphContent oEatAction = qBuilder.setAction(oEat).build();

		if (canShareLink) {
			shareDialog.registerCallback(callbackManager, shareCallback);
			shareDialog.show(oEatAction);

		} else {
			com.facebook.share.ShareApi.share(oEatAction, shareCallback);
		}
	}

	/**
	 * Wraps a single bitmap in photo content; a null bitmap does nothing beyond recording
	 * requestCode. The callback is read from the shareCallback field, which is null after
	 * onDestroy, in which case dialog registration is skipped.
	 */
	public final void sharePhoto(Bitmap bitmap, int requestCode) {
		com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> callback = shareCallback;
		pendingRequestCode = requestCode;

		if (bitmap != null) {
			com.facebook.share.model.SharePhoto.Builder item = new com.facebook.share.model.SharePhoto.Builder();
			item.setBitmap(bitmap);
			com.facebook.share.model.SharePhoto p = item.build();

			ArrayList<com.facebook.share.model.SharePhoto> photos = new ArrayList<com.facebook.share.model.SharePhoto>();
			photos.add(p);

			com.facebook.share.model.SharePhotoContent.Builder uBuilder = new com.facebook.share.model.SharePhotoContent.Builder();
			com.facebook.share.model.SharePhotoContent content = uBuilder.setPhotos(photos).build();

			if (canSharePhoto) {
				if (callback != null)
					shareDialog.registerCallback(callbackManager, callback);
				shareDialog.show(content);
			} else {
				com.facebook.share.ShareApi.share(content, callback);
			}
		}
	}

	/**
	 * The local isLoggedIn first holds network connectivity: offline queues the share and returns;
	 * online replaces it with the token check, after which logged-in users share at once and
	 * others log in first, with loginCallback finishing the share.
	 */
	public final void shareWithFacebook(int requestCode) {

		if (!isFacebookAvailable())
			return;

		boolean isLoggedIn = AppUtils.isNetworkConnected(getApplicationContext());
		if (isLoggedIn) {
			isLoggedIn = isLoggedIn();
		} else {
			queueShare(requestCode);
			return;
		}

		if (isLoggedIn) {
			shareByType(requestCode);
		} else {
			logIn(requestCode);
			return;
		}
	}

	public boolean isFacebookAvailable() {
		return !facebookUnavailable;
	}

	/**
	 * Static check on the SDK's current access token, true whenever a token string is held.
	 */
	public static boolean isLoggedIn() {
		return getAccessToken() != null;
	}

	/**
	 * Records requestCode for loginCallback, then requests public_profile and email read
	 * permissions, preferring the native app with fallback to web login.
	 */
	final void logIn(int requestCode) {
		pendingRequestCode = requestCode;
		com.facebook.login.LoginManager.getInstance().setLoginBehavior(com.facebook.login.LoginBehavior.NATIVE_WITH_FALLBACK);
		com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, java.util.Arrays.asList("public_profile","email"));
	}

	/**
	 * Builds the bundle for one of three request codes (303 from the user profile URL, 311 from
	 * the guide web URL, 315 from the itinerary URL), each with a caption and a localized message,
	 * then hands it to shareBundle. Any other code does nothing.
	 */
	public void shareByType(int requestCode) {

		Bundle params = new Bundle();
		Context appCtx = getApplicationContext();

		switch (requestCode) {

		case 303:
			params.putString("link", "https://" + GuideUtils.getUserProfileUrl(appCtx));
			params.putString("caption", "http://www.tripguide.example/");
			params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));
			shareBundle(params, requestCode);
			break;

		case 311:
			// Only this case guards the URL lookup: if it throws, the error is logged and the
			// partly filled bundle is still shared.
			try {
				params.putString("link", "https://" + GuideUtils.getGuideWebUrl(SharePostDao.getInstance(getApplicationContext())));
				params.putString("caption", "http://www.tripguide.example/");
				params.putString("description", "");
				params.putString("message", getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			shareBundle(params, requestCode);
			break;

		case 315:
			params.putString("link", "https://" + GuideUtils.getItineraryUrl(SharePostDao.getInstance(getApplicationContext())));
			params.putString("caption", "http://www.tripguide.example/");
			params.putString("message", getString(R.string.Check_out_my_itinerary__));
			shareBundle(params, requestCode);
			break;
		}
	}

	/**
	 * Offline counterpart of shareByType: builds the same bundles for codes 303, 311 and 315,
	 * saves each through SharePostDao under its own key, and shows a toast. Other codes do
	 * nothing, and any exception is logged.
	 */
	protected void queueShare(int requestCode) {
		try {
			Bundle params = new Bundle();
			Context appCtx = getApplicationContext();

			switch (requestCode) {

			case 303:
				params.putString("link", "https://" + GuideUtils.getUserProfileUrl(appCtx));
				params.putString("caption", "http://www.tripguide.example/");
				params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));
				SharePostDao.getInstance(getApplicationContext()).savePost("link_dashboard", params);
				GuideUtils.showShortToastRes(BaseFacebookActivity.this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
				break;

			case 311:
				params.putString("link", "https://" + GuideUtils.getGuideWebUrl(SharePostDao.getInstance(getApplicationContext())));
				params.putString("caption", "http://www.tripguide.example/");
				params.putString("description", "");
				params.putString("message", getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__));
				SharePostDao.getInstance(getApplicationContext()).savePost("link_journal", params);
				GuideUtils.showShortToastRes(BaseFacebookActivity.this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
				break;

			case 315:
				params.putString("link", "https://" + GuideUtils.getItineraryUrl(SharePostDao.getInstance(getApplicationContext())));
				params.putString("caption", "http://www.tripguide.example/");
				params.putString("message", getString(R.string.Check_out_my_itinerary__));
				SharePostDao.getInstance(getApplicationContext()).savePost("link_itinerary", params);
				GuideUtils.showShortToastRes(BaseFacebookActivity.this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
				break;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Returns the token string of the SDK's current access token, or null when no token is held.
	 */
	private static String getAccessToken() {
		com.facebook.AccessToken currentAccessToken = com.facebook.AccessToken.getCurrentAccessToken();   
		if (currentAccessToken != null) {
			String accessToken = currentAccessToken.getToken();
			return accessToken;
		} else {
			return null;
		}      
	}

	/**
	 * Public link-share entry point that always passes the shareCallback field as the result
	 * handler.
	 */
	public final void shareBundle(Bundle params, int requestCode) {
		sendLinkShare(params, shareCallback, requestCode); 					
	}

	/**
	 * Records requestCode, then builds link content from the bundle's link entry; a missing or
	 * blank link leaves the content URL unset.
	 */
	private void sendLinkShare(Bundle params, com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> callback, int requestCode) {
		pendingRequestCode = requestCode;
		String sLink = params.getString("link");
		com.facebook.share.model.ShareLinkContent.Builder fBuilder2 = new com.facebook.share.model.ShareLinkContent.Builder();
		if (!StringUtils.isBlank(sLink))
			fBuilder2.setContentUrl(Uri.parse(sLink));
		com.facebook.share.model.ShareLinkContent content = fBuilder2.build();
		// The dialog path registers the callback on shareDialog before each show; the ShareApi
		// path passes it directly with the content.
		if (canShareLink) {
			shareDialog.registerCallback(callbackManager, callback);
			shareDialog.show(content);
		} else {
			com.facebook.share.ShareApi.share(content, callback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// callbackManager exists only after initBilling succeeded, so forwarding is skipped once
		// Facebook is marked unavailable; the superclass still receives every result.
		if (isFacebookAvailable())
			callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the SDK objects and callbacks so they no longer reference this activity; the share
		// methods must not be called after this.
		callbackManager = null;
		shareDialog = null;
		loginCallback = null;
		shareCallback = null;
	}

	@Override
	public void initBilling(Bundle savedInstanceState) {

		super.initBilling(savedInstanceState);

		// If Facebook was already marked unavailable, setup is skipped and the SDK fields stay
		// null.
		if (!isFacebookAvailable()) return;
		
		getClass().getName();
		new Diagnostics();
		try {

			// loginCallback is registered against this callback manager below, and
			// onActivityResult routes SDK results through the same instance.
			callbackManager = new com.facebook.internal.CallbackManagerImpl();
			canSharePhoto = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.SharePhotoContent.class);
			canShareLink = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
			shareDialog = new com.facebook.share.widget.ShareDialog(this);
			com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

		} catch (ExceptionInInitializerError e) {

			// A static initializer failure in the SDK marks Facebook unavailable for this
			// activity, and sendSupportEmail is called with the error message when the app's
			// version code is above 1.
			facebookUnavailable = true;
			if (AppUtils.getVersionCode(getApplicationContext()) > 1) {
				AppNavigator.sendSupportEmail(this, e.getMessage());
			}

		} catch (Throwable t) {

			// Any other error during setup is handled the same way.
			facebookUnavailable = true;
			if (AppUtils.getVersionCode(getApplicationContext()) > 1) {
				AppNavigator.sendSupportEmail(this, t.getMessage());
			}
		}	
	}
}
