/*
 * Drives one place page inside a pager, as an abstract fragment that subclasses finish through
 * getLayoutId, initViews and loadPoi. onCreate reads the place number and mode from the arguments,
 * onViewCreated passes the inflated layout to initViews, and onActivityCreated starts the first
 * loadPoi. Location, heading and photo-load callbacks act only while the page is visible, loaded
 * and attached, and photo state and heading reach the UI as messages on a handler shared with
 * PoiPagerFragment. Activity results and share request codes lead to photo tasks, Facebook or
 * email shares and routing. onDestroy cancels the task, recycles the photo bitmap and releases the
 * place.
 */
package com.velbevik.view.fragment.poi.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.guides.R;
import com.velbevik.AppNavigator;
import com.velbevik.compass.ShareCallbacks;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.image.ImageUrls;
import com.velbevik.share.EmailSharer;
import com.velbevik.task.PhotoTask;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Review;
import com.velbevik.poi.Trip;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.task.AsyncLoader;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.PermissionDialog;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.poi.listener.PoiListener;
import com.velbevik.view.web.HtmlUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host callbacks can arrive after the page is detached, so the callback bodies below check
 * isActivityGone, poi or the handler before touching views or data.
 */
public abstract class BasePoiFragment
	extends BaseFragment
	implements
	View.OnClickListener,
	PhotoTask.Callback,
	PoiDetailFragment.Listener,
	PermissionDialog.DialogActionListener,
	BaseDialogFragment.DialogCallback,
	PoiPagerFragment.PoiPageCallback,
	PoiListener.Callback {

	/**
	 * All what-codes here go to the same handler, so they must stay distinct from one another.
	 */
	private static final int MSG_UPDATE_HEADING = 4;

	/**
	 * Photo-state codes, posted by showPhotoLoaded, showPhotoLoading and showPhotoDefault from the
	 * image callback.
	 */
	private static final int MSG_SHOW_PHOTO_LOADED = 5;
	private static final int MSG_SHOW_PHOTO_LOADING = 3;
	private static final int MSG_SHOW_PHOTO_DEFAULT = 2;

	/**
	 * Used as the link in every share bundle; the caption is either this value or its form with
	 * the scheme cut off.
	 */
	private static final String APP_URL = "http://www.guideapp.example/";
	/**
	 * Review and visit shares append id, "/", language, "/" and the selected guide sku to this
	 * base.
	 */
	private static final String POI_REDIRECT_URL = "https://www.guideshare.example/redirect_to_poi/";
	/**
	 * A picture URL is this base followed by the place's mtripId.
	 */
	private static final String POI_PICTURE_REDIRECT_URL = "https://www.guideshare.example/redirect_to_poi_picture/";

	/**
	 * Null until a subclass loads it and again after onDestroy; the share and text builders below
	 * read it without a null check, so they need a loaded place.
	 */
	public Poi poi;
	/**
	 * Mirrors the user-visible hint; together with skipLoad it gates distance updates and
	 * isDestroyed.
	 */
	protected boolean visible = false;
	/**
	 * Starts true, so location updates (other than action 5000) and heading updates are ignored
	 * until it is cleared.
	 */
	protected boolean skipLoad = true;

	/**
	 * Taken from the "num" argument, or 1 without arguments; passed to loadPoi and returned by
	 * toString.
	 */
	protected int poiNum;
	protected ImageViewWithCallBack photoView;
	protected ImageCallback loadListener;
	protected View loadingView;
	protected View photoContainer;

	protected int position;
	/**
	 * Taken from the "mode_poi_dialog" argument, or 1000 without arguments.
	 */
	protected int modePoiDialog;

	/**
	 * When false, getDescriptionHtml skips the categories and so returns null.
	 */
	protected boolean showDescription;

	protected String language;
	/**
	 * Lazy cache filled by getPoiExtras and cleared in onDestroy.
	 */
	private CurrencyRate userPoiInfo;

	/**
	 * Cancelled on both detach and destroy so its results do not reach a dead page.
	 */
	protected AsyncLoader<Void, Object, Boolean> task;
	/**
	 * Nulled in onDestroy; the show methods test it for null, while updateHeading relies on
	 * isDestroyed being true once poi is null.
	 */
	private PoiPagerFragment.PoiMessageHandler handler = new PoiPagerFragment.PoiMessageHandler(this);

	/**
	 * Read once in onCreate; a preference change is seen only when the fragment is created again.
	 */
	private boolean unitsMetric;

	/**
	 * createImageCallback runs from the constructor, so an override runs before any subclass field
	 * initializers.
	 */
	public BasePoiFragment() {
		loadListener = createImageCallback();
	}

	@Override
	public String toString() {
		// The page number as text, for example "3" for poiNum 3.
		return "" + poiNum;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visible = isVisibleToUser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the container attaches the returned view.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getClass().getName();
		new Diagnostics();
		// Views are set up here, before onActivityCreated starts loadPoi, so loading code can rely
		// on them.
		initViews(view);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Stops a running load from delivering results into a detached page.
		if (task != null) {
			task.cancel();
		}
	}

	@Override
	public final void startLocationService(int action, boolean force) {
		// The force flag is ignored; the action is passed as the loadPoi argument, so loadPoi
		// receives action codes as well as place numbers.
		loadPoi(action);
	}

	@Override
	public final void goBack() {
		((BaseMtripActivity) getActivity()).onBackNavigate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load waits until the activity exists, after initViews has run.
		loadPoi(poiNum);
	}

	@Override
	public final void onLocationChanged(int action, int status, Location location) {
		super.onLocationChanged(action, status, location);

		// Both a fix and a place are needed; action 5000 forces the update even on a hidden page
		// or while skipLoad is true.
		if (location != null && poi != null) {
			if ((visible && isActivityGone() == false && skipLoad == false)
				|| action == 5000) {
				// The straight-line distance to the place is stored on poi in the chosen units,
				// and then the refreshDistance hook redraws it.
				final float distance = LocationUtils.distanceBetween(
					location.getLatitude(), location.getLongitude(),
					poi.getLatitude(), poi.getLongitude());
				poi.updateDistance(getContext(), distance, unitsMetric);
				refreshDistance();
			}
		}
	}

	/**
	 * Hook for subclasses to show the new distance; does nothing here.
	 */
	protected void refreshDistance() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (task != null) {
			task.cancel();
			task = null;
		}

		new StringBuilder("onDestroy poi ").append(poiNum);

		// With the handler null, later showPhoto calls post nothing.
		language = null;
		handler = null;

		// The bitmap is recycled and the view then cleared at once, so the view never draws a
		// recycled bitmap; the callback is dropped so a late load cannot call into this page.
		if (photoView != null) {
			final Drawable drawable = photoView.getDrawable();

			if (drawable instanceof BitmapDrawable) {
				final Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				if (bmp != null) {
					bmp.recycle();
				}
			}

			// Release the bitmap drawable
			photoView.setImageBitmap(null);
			photoView.setImageCallBack(null);
			photoView = null;
		}

		// Once poi is null, isDestroyed returns true and updateHeading stops posting.
		if (poi != null) {
			poi.release();
			poi = null;
		}

		userPoiInfo = null;
		loadListener = null;
	}

	@Override
	public final boolean isActivityGone() {
		// Also counts the page as gone once it is detached, even while the activity lives.
		return super.isActivityGone() || isDetached();
	}

	@Override
	public void onDialogCancelled(int action, String msg, Object data) {
		// Declining the Maps-application question still shows the place: the map URL built from
		// poi opens in the browser.
		if (action == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__ && !isActivityGone()) {
			if (poi != null) {
				final String url = MapDao.buildMapUrl(poi);
				AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results are handled; the two Facebook branches return early and skip the
		// super call at the end.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				// The share chooser returns its choice as the intent action: send_by_fbk starts
				// share 302, send_by_mail sends "city | category" with the description, or a
				// single space when it is null.
				case 80: {
					String action = null;
					if (data != null) {
						action = data.getAction();
					}
					if ("send_by_fbk".equalsIgnoreCase(action)) {
						((BaseFacebookActivity) getActivity()).shareWithFacebook(302);
						return;
					}
					if ("send_by_mail".equalsIgnoreCase(action)) {
						SharePostDao db = SharePostDao.getInstance(getContext());
						// Needs a loaded poi; this branch has no null check.
						String city = CityQueries.getPoiCityName(db, poi.poiId);
						new EmailSharer((BaseMtripActivity) getActivity()).execute(poi.mtripId,
							(city + " | " + poi.categoryName),
							(poi.description != null ? poi.description : " "),
							poi.name,
							poi.picture);
					}
				}
				break;
				// The camera wrote to the file named in session data under "C_IMAGE_FILE_NAME_";
				// that file is posted as photo request type 81.
				case 84:
					if (poi != null) {
						String output = ((BaseMtripActivity) getActivity()).getSessionData().
							getString("C_IMAGE_FILE_NAME_", "");

						PhotoTask photoTask = new PhotoTask(81, this, getContext());
						photoTask.execute(AppUtils.getFileUri(getContext(), new File(output)), poi.poiId);
					}
					break;
				// Picked images arrive as the intent data URI, so data must be non-null here.
				case 81:
				case 83:
				case 248:
					if (poi != null) {
						PhotoTask photoTask = new PhotoTask(requestCode, this, getContext());
						photoTask.execute(data.getData(), poi.poiId);
					}
					break;
				// Same path as the send_by_fbk choice, share code 302.
				case 91:
					((BaseFacebookActivity) getActivity()).shareWithFacebook(302);
					return;
				case 647:
					((BaseMtripActivity) getActivity()).restart();
					break;
				// The route ends at the place id stored in preferences, with the start taken from
				// the returned intent.
				case 923:
					MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDialogConfirmed(int id, String msg, Object data) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the page uses number 1 and mode 1000.
		poiNum = args != null ? args.getInt("num") : 1;
		modePoiDialog = args != null ? args.getInt("mode_poi_dialog") : 1000;

		final Context context = getContext();
		// Language is read once here; locale changes are seen only after the fragment is created
		// again.
		language = AppPreferences.getInstance(context).locale.getLanguage();
		unitsMetric = AppPreferences.isMetricDistance(context);
	}

	@Override
	public Poi getPoi() {
		return poi;
	}

	@Override
	public void onPhotoResult(Integer requestType, Integer status, String reference) {
		showErrorMessage(143);
	}

	@Override
	public void onPhotoFailed(int code) {
		showWarning(143);
	}

	/**
	 * Builds share content per request code and hands it to the host activity; unknown codes do
	 * nothing, and any exception, including a missing poi or visit, is logged and ends the share.
	 */
	@Override
	public final void shareToFacebook(int requestCode) {
		try {
			switch (requestCode) {

				// The message is the saved review text when one exists; the name is "place name -
				// guide name".
				case 300: {
					getContext();
					Bundle params = new Bundle();
					SharePostDao.getInstance(getContext());
					params.putString("link", GuideUtils.toHttpsUrl(APP_URL));
					params.putString("caption", GuideUtils.truncateUrlScheme(APP_URL));
					params.putString("description", GuideUtils.getBlankString());
					final SharePostDao db = SharePostDao.getInstance(getContext());
					final Review post = Review.findByPoiId(poi.poiId, db);
					if (post != null) {
						params.putString("message", post.text);
					}
					params.putString("picture", POI_PICTURE_REDIRECT_URL + poi.mtripId);
					params.putString("name", poi.name + " - " + GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext())));
					((BaseFacebookActivity) getActivity()).shareBundle(params, requestCode);
				}
				break;

				case 302: {
					final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
					getContext();
					Bundle params = new Bundle();
					SharePostDao.getInstance(getContext());
					params.putString("link", GuideUtils.toHttpsUrl(APP_URL));
					params.putString("caption", APP_URL);

					// Picture choice: mtripId above 0 uses the redirect URL; otherwise shareId
					// above 0 with a non-blank menuText uses menuText; else no picture key is set.
					// Example: mtripId 0, shareId 7 and menuText set gives picture = menuText.
					if (poi.mtripId > 0) {
						params.putString("picture", POI_PICTURE_REDIRECT_URL + poi.mtripId);
					} else if (poi.shareId > 0 && !AppUtils.isBlank(poi.menuText)) {
						params.putString("picture", poi.menuText);
					}

					// The name is "description2 - guide name", or just the guide name when
					// description2 is empty.
					if (StringUtils.isEmpty(poi.description2) == false) {
						params.putString("name", poi.description2 + " - " + GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext())));
					} else {
						params.putString("name", GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext())));
					}

					activity.shareBundle(params, requestCode);
				}
				break;

				case 304: {
					final String url = poi.picture;
					// Shares the place picture as a bitmap decoded from the local file path.
					Bitmap bitmap = ImageUtils.decodeFile(url, getContext());
					((BaseFacebookActivity) getActivity()).sharePhoto(bitmap, requestCode);
				}
				break;

				case 310: {
					getContext();
					final String guideName = GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext()));
					Bundle params = new Bundle();
					SharePostDao.getInstance(getContext());
					params.putString("link", GuideUtils.toHttpsUrl(APP_URL));
					params.putString("caption", GuideUtils.truncateUrlScheme(APP_URL));
					params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
					params.putString("picture", POI_PICTURE_REDIRECT_URL + poi.mtripId);
					params.putString("name", poi.name + " - " + guideName);
					((BaseFacebookActivity) getActivity()).shareBundle(params, requestCode);
				}
				break;

				// Shares only when a saved review exists. Example: mtripId 42, language "en" and
				// sku S give the redirect base followed by "42/en/S".
				case 312: {
					final SharePostDao db = SharePostDao.getInstance(getContext());
					final Review post = Review.findByPoiId(poi.poiId, db);
					if (post != null) {
						final BaseFacebookActivity activity = (BaseFacebookActivity) getActivity();
						final String text = post.text;
						final String url = POI_REDIRECT_URL + poi.mtripId + "/"
							+ AppPreferences.getLocale(getContext()).getLanguage() + "/"
							+ GuideQueries.getSelectedSku(SharePostDao.getInstance(getContext()));
						final String image = Poi.getPoiPictureFileName(SharePostDao.getInstance(getContext()), poi.mtripId);
						// The callback updates the Facebook-ask flag of the review.
						final ShareCallbacks.ShareCallback callback = new ShareCallbacks.ShareCallback() {
							@Override
							public final void onCancel() {
								if (isActivityGone()) {
									return;
								}
								Review.setFacebookAsk(SharePostDao.getInstance(getContext()), poi.poiId);
							}

							@Override
							public final void onError(com.facebook.FacebookException error) {
								if (isActivityGone()) {
									return;
								}
								Review.setFacebookAsk(SharePostDao.getInstance(getContext()), poi.poiId);
								if (error != null) {
									AppNavigator.showCancelDialog(getActivity(), getString
										(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later)
										+ "\n\n" + error.getMessage());
									return;
								}
								AppNavigator.showCancelDialog(getActivity(), getString
									(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
							}

							@Override
							public final void onSuccess(com.facebook.share.Sharer.Result result) {
								if (!isActivityGone()) {
									Review.clearFacebookAsk(SharePostDao.getInstance(getContext()), poi.poiId);
								}
							}
						};
						activity.shareReview(text, url, image, callback);
					}
				}
				break;

				case 314: {

					final Context context = getContext();

					final SharePostDao db = SharePostDao.getInstance(getContext());
					// The visit must exist; without it, building url throws, the outer catch logs
					// it and nothing is shared.
					final JournalItem visit = JournalEntries.loadNoteByPoiId(poi.mtripId, db);

					final String lang = AppPreferences.getLocale(context).getLanguage();

					// The visit's ordinal serves as the id in both the URL and the picture lookup.
					final String url = POI_REDIRECT_URL + visit.ordinal + "/" + lang
						+ "/" + GuideQueries.getSelectedSku(SharePostDao.getInstance(getContext()));
					final String description = visit.code;
					final String image = Poi.getPoiPictureFileName(SharePostDao.getInstance(getContext()), visit.ordinal);

					((BaseFacebookActivity) getActivity()).shareVisit(requestCode, visit.getTimestamp(), url, description, image, new ShareCallbacks.ShareCallback() {

						@Override
						public final void onError(com.facebook.FacebookException error) {
							if (isActivityGone()) {
								return;
							}
							if (error != null) {
								AppNavigator.showCancelDialog(getActivity(), getString
									(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later)
									+ "\n\n" + error.getMessage());
								return;
							}
							AppNavigator.showCancelDialog(getActivity(), getString
								(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later));
						}

						@Override
						public final void onSuccess(com.facebook.share.Sharer.Result result) {
							// On success a toast confirms and the visit is marked as shared.
							if (visit != null && isActivityGone() == false) {
								GuideUtils.showShortToastRes(getActivity(), R.string.Published_on_Facebook);
								JournalEntries.markSharedOnFacebook(visit.ordinal,
									SharePostDao.getInstance(getContext()));
							}
						}

						// Cancelling a visit share changes nothing.
						@Override
						public final void onCancel() {
						}
					});
				}
				break;
			}

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	@Override
	public final void onPermissionDenied(int requestCode) {
		// Only denial for request codes 83 and 248 shows the warning; other codes are ignored.
		if (requestCode == 83 || requestCode == 248) {
			showWarning(143);
		}
	}

	@Override
	public final void updateHeading(float angle) {
		// Stops after onDestroy, when the handler is null, and while the page is hidden or not
		// loaded.
		if (isDestroyed()) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = MSG_UPDATE_HEADING;
		// The angle travels boxed as a Float in obj.
		msg.obj = angle;
		handler.sendMessage(msg);
	}

	@Override
	public boolean isDestroyed() {
		// True if any holds: no place, place not loaded, skipLoad set, page hidden or fragment
		// detached.
		return poi == null || poi.isLoaded() == false || skipLoad || !visible || isDetached();
	}

	/**
	 * A place added or changed from this page is shown again.
	 */
	@Override
	public void onPoiDetailClosed(int poiId, boolean newPoi) {
		reloadPoi();
	}

	@Override
	public void onPoiListChanged() {
		// A changed list reloads this page's place the same way as a closed detail dialog.
		reloadPoi();
	}

	/**
	 * The pager showed this page; it loads when it becomes visible.
	 */
	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public final boolean isHostGone() {
		return isActivityGone();
	}

	@Override
	public final void reloadPoi() {
		loadPoi(poiNum);
	}

	@Override
	public final void onDialogAction(int requestCode) {
		// Code 0 starts image picking and code 1 starts the other result-returning screen; other
		// codes are ignored.
		if (requestCode == 0) {
			AppNavigator.pickImageFromFragment(this);
		} else if (requestCode == 1) {
			AppNavigator.openTripGeniusForResult(this);
		}
	}

	/**
	 * Hook called when PoiLoadTask is cancelled; does nothing here.
	 */
	protected void onPoiLoadCancelled() {
	}

	@Override
	public void onActionCompleted(int id) {
	}

	/**
	 * The badge shows only for a place with mtripId above 0 and no picture; otherwise, or with no
	 * place, it is gone.
	 */
	protected final void updateBadgeVisibility() {
		if (photoContainer != null) {
			photoContainer.setVisibility(poi != null && poi.mtripId > 0 && StringUtils.isEmpty(poi.picture) ? View.VISIBLE : View.GONE);
		}
	}

	protected abstract void initViews(View view);

	/**
	 * Receives poiNum from the lifecycle and reload paths, and the action code from
	 * startLocationService.
	 */
	protected abstract void loadPoi(int action);

	protected abstract int getLayoutId();

	/**
	 * Hook that receives the PoiLoadTask result while the activity is alive; does nothing here.
	 */
	protected void onDataLoaded(boolean successLoading) {
	}

	/**
	 * On load, no picture gives the loaded state and a picture the loading state, both at one
	 * third of the screen height (640 for a height of 1920). On error the height drops to a
	 * quarter (480), the loading view hides, and no picture gives the default background; every
	 * path of onError returns true.
	 */
	protected ImageCallback createImageCallback() {
		return new ImageCallback() {
			@Override
			public final void onLoaded() {

				if (isActivityGone()) return;

				if (photoView == null || poi == null) return;

				if (StringUtils.isEmpty(poi.picture)) {
					photoView.getLayoutParams().height = getPhotoHeight();
					showPhotoLoaded();

				} else {
					if (loadingView != null) {
						// The loading indicator is shown only when the place has several pictures.
						if (poi != null && poi.hasMultiplePictures) {
							loadingView.setVisibility(View.VISIBLE);
						}
					}

					photoView.getLayoutParams().height = getPhotoHeight();
					showPhotoLoading();
				}
			}

			@Override
			public final boolean onError() {

				if (isActivityGone()) return true;

				if (photoView == null || poi == null) return true;

				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}

				// Set the height to the smallest size
				photoView.getLayoutParams().height = appData.screenHeight / 4;

				if (StringUtils.isEmpty(poi.picture)) {
					photoView.setImageBitmap(null);
					photoView.setBackgroundResource(R.drawable.default_destination_bkg);
					showPhotoLoaded();
				} else {
					showPhotoDefault();
				}

				return true;
			}
		};
	}

	protected final int getPhotoHeight() {
		return appData.screenHeight / 3;
	}

	/**
	 * Posts only while the handler exists and the activity is alive; the handler applies the state
	 * on its own thread.
	 */
	protected final void showPhotoLoaded() {
		if (handler != null && isActivityGone() == false) {
			handler.sendEmptyMessage(MSG_SHOW_PHOTO_LOADED);
		}
	}

	protected final void showPhotoLoading() {
		if (handler != null && isActivityGone() == false) {
			handler.sendEmptyMessage(MSG_SHOW_PHOTO_LOADING);
		}
	}

	protected final void showPhotoDefault() {
		if (handler != null && isActivityGone() == false) {
			handler.sendEmptyMessage(MSG_SHOW_PHOTO_DEFAULT);
		}
	}

	/**
	 * True when the current trip has a visit for this place.
	 */
	protected final boolean isFavorite() {
		return Trip.hasVisitForPoi(poi, SharePostDao.getInstance(getContext()));
	}

	/**
	 * Returns null unless categories are found, even when the room count is known. Example: 12
	 * rooms give "<br>", the colored, emphasized label, "<br>", an emphasized "12" and "<br>",
	 * followed by the categories; errors are logged and give null.
	 */
	protected final Spanned getDescriptionHtml() {

		try {
			if (isActivityGone()) return null;

			String desc = "";
			int rooms = poi.numberOfRooms;

			if (rooms > 0) {
				desc += "<br>";
				desc += HtmlUtils.emphasize(HtmlUtils.colorize(getString(R.string.Number_of_rooms)
					, getResources().getString(R.string.pref_type_text_suggested_main_color_USING_GET_STRING))
				);
				desc += "<br>" + HtmlUtils.emphasize(String.valueOf(rooms)) + "<br>";
			}

			String categories = showDescription ? poi.getCategoriesText(SharePostDao.getInstance(getContext())) : "";
			if (categories != null && categories.length() > 0) {
				String text = (StringUtils.isEmpty(desc) ? "" : desc) + categories;
				return AppUtils.fromHtml(text);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	protected final Spanned getSummaryHtml() {

		try {
			if (isActivityGone()) return null;

			String description = "";

			// Price text is added only when extras exist and the place has a subjectId above 0.
			if (getPoiExtras() != null && poi != null && poi.subjectId > 0) {
				String value = poi.getPriceText(SharePostDao.getInstance(getContext()), getContext());
				if (value != null && value.trim().length() > 0) {
					description += value;
				}
			}

			if (description.length() > 0) {
				String fullText = StringUtils.isEmpty(description) ? "" : description;

				// A trailing break is cut: "A<br>B<br>" becomes "A<br>B".
				if (fullText.endsWith("<br>")) {
					try {
						fullText = fullText.substring(0, fullText.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				return AppUtils.fromHtml(fullText);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	/**
	 * Loaded on first use; when loadSelected gives null, the next call loads again.
	 */
	public final CurrencyRate getPoiExtras() {
		if (userPoiInfo == null) {
			userPoiInfo = CurrencyRate.loadSelected(SharePostDao.getInstance(getContext()));
		}
		return userPoiInfo;
	}

	/**
	 * Tracks two page paths: guide/Poi_View/bookingUrl2/category/name, and the shorter
	 * /Poi_View/bookingUrl2, with the two flags swapped.
	 */
	protected final void logPoiView() {
		if (poi != null && isActivityGone() == false) {
			getContext();
			new EventBuilder()
				.put("item_id", poi.mtripId)
				.put("item_category", poi.analyticsCategoryName)
				.put("item_name", poi.name);
			AnalyticsTracker.trackPage(
				poi.analyticsGuideName + "/Poi_View/" + poi.bookingUrl2 + "/" + poi.analyticsCategoryName + "/" + poi.name,
				false, true, getContext());

			AnalyticsTracker.trackPage("/Poi_View/" + poi.bookingUrl2,
				true, false, getContext());
		}
	}

	protected final Object[] getAnalyticsParams() {
		final String photoPath = poi.picture;
		final int pictureId = poi.pictureId;
		String urlImage = null;
		// An image URL is built only when the picture path is non-empty and pictureId is above 0;
		// otherwise null is sent.
		if (StringUtils.isEmpty(photoPath) == false && pictureId > 0) {
			urlImage = ImageUrls.buildImageUrl(pictureId, photoPath);
		}
		return new Object[]{1118, photoPath, poi.note, urlImage};
	}

	protected final Object[] getShareParams() {
		final String address = poi.getAddress();
		// Only a non-blank address is converted from HTML; a null or blank one is passed through
		// unchanged.
		return new Object[]{115, !StringUtils.isEmpty(address) && address.trim().length() > 0 ? AppUtils.fromHtml(address) : address};
	}

	protected final Object[] getAddressParams() {
		Object desc = HtmlUtils.parseHtml(poi.description, getContext());
		// A null parse result becomes an empty string, so callers always get a value under 112.
		if (desc == null) {
			desc = "";
		}
		return new Object[]{112, desc};
	}

	/**
	 * Returns null when the page is gone or the loader is cancelled, and {112, ""} for an empty
	 * description or on error, so callers must handle both.
	 */
	protected final Object[] loadDescription(AsyncLoader loader) {

		try {
			String desc = poi.description;
			if (StringUtils.isEmpty(desc) == false) {

				// Strip the html tags
				Pattern p = Pattern.compile("<.*?>", Pattern.DOTALL);
				Matcher m = p.matcher(desc);
				StringBuffer buf = new StringBuffer();
				while (m.find()) {
					String cleanup = "";
					m.appendReplacement (buf, cleanup) ;
				}
				m.appendTail (buf);
				desc = buf.toString();

				desc = HtmlUtils.decodeEntities(HtmlUtils.collapseWhitespace(desc)).trim();

				// Checked after the costly cleanup so a cancelled load skips the HTML conversion.
				if (isActivityGone() || loader.asyncTask.isCancelled()) return null;
				final int maxChars = 2000;
				// Caps the text at 2000 characters; shorter text is kept whole.
				final int end = Math.min(desc.length(), maxChars);
				desc = desc.substring(0, end);
				return new Object[]{112, AppUtils.fromHtml(desc)};
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		return new Object[]{112, ""};
	}

	/**
	 * Runs in the background and passes its flag to onDataLoaded only if the activity is still
	 * alive; cancellation goes to onPoiLoadCancelled.
	 */
	protected final class PoiLoadTask extends AsyncLoader {

		@Override
		public final Object doInBackground() {
			return loadFlag();
		}

		@Override
		public final void onPostExecute(Object loaded) {
			// The cast expects a non-null Boolean from doInBackground.
			Boolean loadedFlag = (Boolean) loaded;
			if (isActivityGone() == false) {
				onDataLoaded(loadedFlag.booleanValue());
			}
		}

		private Boolean loadFlag() {
			try {
				if (isActivityGone()) {
					return false;
				}

				return false;
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			return false;
		}

		@Override
		public final void onCancelled() {
			onPoiLoadCancelled();
		}


	}
}
