package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.f;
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

/**
 * Shares links, visits, reviews and photos on Facebook. It logs in first when no token exists and
 * queues link shares while offline. The Facebook objects are built in initBilling, so they are
 * unset if that setup fails.
 */
public abstract class BaseFacebookActivity extends BaseMtripActivity {

	public boolean canShareLink;
	protected boolean canSharePhoto;
	private f callbackManager;
	private com.facebook.share.widget.c_2 shareDialog;
	/**
	 * Request code of the share to replay once login completes. -1 means none has been set.
	 */
	public int pendingRequestCode = -1;
	
	/**
	 * Only the error path does anything: it shows a message, with the error text appended when
	 * present.
	 */
	com.facebook.i<com.facebook.share.d_2.a_2> shareCallback = new com.facebook.i<com.facebook.share.d_2.a_2>() {

		@Override
		public void a() { }
	
		@Override
		public void b() { }

		@Override
		public final void a(com.facebook.k error) {
			if (error != null) {
				AppNavigator.showError(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
			} else {
				AppNavigator.showError(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}
		}
	};

	private boolean facebookUnavailable = false;
	/**
	 * After login, replays the share stored in pendingRequestCode. One no-argument callback does
	 * so only if a token now exists.
	 */
	com.facebook.i<com.facebook.login.p> loginCallback = new com.facebook.i<com.facebook.login.p>() {

		@Override
		public final void b() {
			if (isLoggedIn()) {
				shareByType(pendingRequestCode);
			}
		}

		@Override
		public final void a(com.facebook.k error) {
			if (error != null) {
				AppNavigator.showError(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later) + "\n\n" + error.getMessage());
			} else {
				AppNavigator.showError(BaseFacebookActivity.this, getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
			}
		}

		@Override
		public final void a() {
			shareByType(pendingRequestCode);
		}
	};

	public final void shareReview(String name, String url, String imageUrl) {
		try {
			// The object gets URL and image only when they are non-blank. It is then wrapped under
			// "point_of_interest" in a ":review" action.
			com.facebook.share.b.r.a_2 rBuilder = new com.facebook.share.b.r.a_2().a("og:type", ":point_of_interest").a("og:title", name);

			if (!StringUtils.isBlank(url))
				rBuilder.a("og:url", url);
			if (!StringUtils.isBlank(imageUrl))
				rBuilder.a("og:image", imageUrl);

			com.facebook.share.b.r oRestaurant = rBuilder.a();

			com.facebook.share.b.p oWrite = new com.facebook.share.b.p.a_2()
			.a(":review")
			.a("point_of_interest", oRestaurant)
			.a();

			com.facebook.share.b.q.a_2 qBuilder = new com.facebook.share.b.q.a_2();
			qBuilder.h = "point_of_interest";
			com.facebook.share.b.q oWriteAction = qBuilder.a(oWrite).a();

			// canShareLink decides between the dialog and the direct share call. Both paths report
			// through shareCallback.
			if (canShareLink) {
				shareDialog.a(callbackManager, shareCallback);
				shareDialog.b(oWriteAction);

			} else {
				com.facebook.share.c_2.a(oWriteAction, shareCallback);
			}

		} catch (Exception e) {
			// Failures are only logged; the user sees no message.
			AppUtils.logError(e, false);
		}
	}

	public final void shareVisit(int requestCode, Date startTime, String url, String name, String imageUrl, ShareCallbacks.ShareCallback shareCallback) {
		pendingRequestCode = requestCode;
		com.facebook.share.b.r.a_2 rBuilder = new com.facebook.share.b.r.a_2().a("og:type",  ":point_of_interest").a("og:title", name);

		if (!StringUtils.isBlank(imageUrl))
			rBuilder.a("og:image", imageUrl);

		if (!StringUtils.isBlank(url))
			rBuilder.a("og:url", url);

		if (startTime != null)
			rBuilder.a("point_of_interest:start_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(startTime));

		com.facebook.share.b.r oRestaurant = rBuilder.a();

		com.facebook.share.b.p oEat = new com.facebook.share.b.p.a_2()
		.a(":visit")
		.a("point_of_interest", oRestaurant)
		.a();

		com.facebook.share.b.q.a_2 qBuilder = new com.facebook.share.b.q.a_2();
		qBuilder.h = "point_of_interest";
		com.facebook.share.b.q oEatAction = qBuilder.a(oEat).a();

		if (canShareLink) {
			shareDialog.a(callbackManager, shareCallback);
			shareDialog.b(oEatAction);

		} else {
			com.facebook.share.c_2.a(oEatAction, shareCallback);
		}
	}

	public final void sharePhoto(Bitmap bitmap, int requestCode) {
		com.facebook.i<com.facebook.share.d_2.a_2> callback = shareCallback;
		pendingRequestCode = requestCode;

		// A null bitmap is ignored without any message.
		if (bitmap != null) {
			com.facebook.share.b.t.a_2 item = new com.facebook.share.b.t.a_2();
			item.b = bitmap;
			com.facebook.share.b.t p = item.a();

			ArrayList<com.facebook.share.b.t> photos = new ArrayList<com.facebook.share.b.t>();
			photos.add(p);

			com.facebook.share.b.u.a_2 uBuilder = new com.facebook.share.b.u.a_2();
			com.facebook.share.b.u content = uBuilder.a(photos).a();

			// Photos are gated on canSharePhoto, not canShareLink.
			if (canSharePhoto) {
				if (callback != null)
					shareDialog.a(callbackManager, callback);
				shareDialog.b(content);
			} else {
				com.facebook.share.c_2.a(content, callback);
			}
		}
	}

	public final void shareWithFacebook(int requestCode) {

		if (!isFacebookAvailable())
			return;

		// When offline, the share is queued instead of logging in or posting. When online, the
		// token decides between posting and logging in.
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
	 * Logged in means a current access token exists.
	 */
	public static boolean isLoggedIn() {
		return getAccessToken() != null;
	}

	final void logIn(int requestCode) {
		pendingRequestCode = requestCode;
		// The login result arrives through onActivityResult, and loginCallback then replays
		// pendingRequestCode.
		com.facebook.login.n.b().b = com.facebook.login.j.NATIVE_WITH_FALLBACK;
		com.facebook.login.n.b().a(this, java.util.Arrays.asList("public_profile","email"));
	}

	public void shareByType(int requestCode) {

		Bundle params = new Bundle();
		Context appCtx = getApplicationContext();

		// Request codes other than 303, 311 and 315 do nothing.
		switch (requestCode) {

		case 303:
			params.putString("link", "https://" + GuideUtils.getUserProfileUrl(appCtx));
			params.putString("caption", "http://www.tripguide.example/");
			params.putString("message", getString(R.string.Check_out_my_trip_dashboard__));
			shareBundle(params, requestCode);
			break;

		case 311:
			// If building the 311 params fails, the error is logged and the share still goes out
			// with whatever was set.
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

	protected void queueShare(int requestCode) {
		try {
			Bundle params = new Bundle();
			Context appCtx = getApplicationContext();

			// Builds the same payloads as shareByType, but saves them under a per-type key and
			// shows a toast instead of posting.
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

	private static String getAccessToken() {
		com.facebook.a_2 currentAccessToken = com.facebook.a_2.a();   
		if (currentAccessToken != null) {
			String accessToken = currentAccessToken.e;
			return accessToken;
		} else {
			return null;
		}      
	}

	public final void shareBundle(Bundle params, int requestCode) {
		sendLinkShare(params, shareCallback, requestCode); 					
	}

	/**
	 * Only "link" from the bundle is sent. A blank link produces content with no URL.
	 */
	private void sendLinkShare(Bundle params, com.facebook.i<com.facebook.share.d_2.a_2> callback, int requestCode) {
		pendingRequestCode = requestCode;
		String sLink = params.getString("link");
		com.facebook.share.b.f.a_2 fBuilder2 = new com.facebook.share.b.f.a_2();
		if (!StringUtils.isBlank(sLink))
			fBuilder2.a = Uri.parse(sLink);
		com.facebook.share.b.f content = fBuilder2.a();
		if (canShareLink) {
			shareDialog.a(callbackManager, callback);
			shareDialog.b(content);
		} else {
			com.facebook.share.c_2.a(content, callback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets the login and share callbacks fire. It is skipped when setup failed,
		// since callbackManager is then unset.
		if (isFacebookAvailable())
			callbackManager.a(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing these keeps the callbacks from holding the destroyed activity.
		callbackManager = null;
		shareDialog = null;
		loginCallback = null;
		shareCallback = null;
	}

	@Override
	public void initBilling(Bundle savedInstanceState) {

		super.initBilling(savedInstanceState);

		// Once setup has failed, it is never retried.
		if (!isFacebookAvailable()) return;
		
		getClass().getName();
		new Diagnostics();
		try {

			// Any failure here, including a static initializer error, marks Facebook unavailable
			// so later share calls return early.
			callbackManager = new com.facebook.internal.d_2();
			canSharePhoto = com.facebook.share.widget.c_2.a(com.facebook.share.b.u.class);
			canShareLink = com.facebook.share.widget.c_2.a(com.facebook.share.b.f.class);
			shareDialog = new com.facebook.share.widget.c_2(this);
			com.facebook.login.n.b().a(callbackManager, loginCallback);

		} catch (ExceptionInInitializerError e) {

			facebookUnavailable = true;
			// Builds with version code 1 skip the support email.
			if (AppUtils.getVersionCode(getApplicationContext()) > 1) {
				AppNavigator.sendSupportEmail(this, e.getMessage());
			}

		} catch (Throwable t) {

			facebookUnavailable = true;
			if (AppUtils.getVersionCode(getApplicationContext()) > 1) {
				AppNavigator.sendSupportEmail(this, t.getMessage());
			}
		}	
	}
}
