/*
 * Activity that shows the guide catalogue in a RecyclerView with sticky headers and drives guide
 * downloads from it. A LoaderManager loader fetches the catalogue off the main thread, and
 * onLoadFinished installs a fresh GuideAdapter and restores a scroll position saved in the
 * session. While the screen is resumed, download broadcasts arrive through LocalBroadcastManager.
 * UiHandler debounces them onto the main thread, where they may raise a dialog and are passed to
 * the visible row holders. Row taps and dialog callbacks store the chosen guide in AppConfig, then
 * background tasks build its download state and start ClearDataTask or a list reload. The
 * inherited flag and the local scroll field block row updates while work or scrolling is in
 * progress.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.guides.R;
import com.velbevik.poi.Description;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PackageEntry;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.decorator.CachedStickyHeaderDecoration;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.GuideOptionsDialog;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.setting.SettingsGeneralFragment;
import com.velbevik.view.web.WebViewDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the list of guides with their download state and lets the user open,
 * buy or download a guide.
 */
public class GuideIAMtripActivity extends BaseMtripActivity implements AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks<ArrayList<PackageEntry>>, GuideOptionsDialog.DialogCallback,
		SettingsGeneralFragment.OnSettingsChangedListener, CouponCodeDialogFragment.OnCouponConfirmedListener {

	/**
	 * Loader id used by this Activity.
	 */
	private static final int LID = 0;

	/** Suffix appended to the lower-cased guide name when loading its graphics. */
	public String languageCode;

	/** First visible item, as last reported by {@link #onScroll}. */
	private int mFirstVisibleItem;

	/** Number of visible items, as last reported by {@link #onScroll}. */
	private int mVisibleItemCount;

	/** Current scrolling state. */
	private int mScrollState;

	/**
	 * Set to null in onDestroy; onLoadFinished, onLoaderReset and onScrollStateChanged check it
	 * for null before use.
	 */
	private StickyListHeadersRecyclerGridView mListView;

	/** SwipeRefreshLayout currently being displayed on screen. */
	private SwipeRefreshLayout mRefreshLayout;

	/**
	 * Receivers for these actions are registered in onResume. Both are unregistered again in
	 * onPause, so their broadcasts reach this screen only while it is resumed.
	 */
	IntentFilter updateFilter = new IntentFilter("ba1.com.mtrip.guides");
	/**
	 * Action for settingUpdateReceiver; it is set to null in onDestroy together with updateFilter.
	 */
	private IntentFilter filter7 = new IntentFilter("ba7.com.mtrip.guides");

	/** Guide short name chosen for download from the options dialog. */
	private String selectedGuideId = null;
	/** Set while the list scrolls or reloads; download updates of the rows are skipped then. */
	private boolean scroll = true;

	/** Refreshes the list rows on broadcasts of the "ba7" action. */
	private final BroadcastReceiver settingUpdateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (isFinishing()) {
				return;
			}
			int mode = intent.getIntExtra("fbMode", -1);
			String tag = this.getClass().getName();
			Diagnostics diag = new Diagnostics((byte) 0);
			// Only fbMode 122 has an effect here: the adapter rebinds every row. Other modes are
			// ignored by this receiver.
			if (mode == 122 && mListView != null) {
				RecyclerView.Adapter adapter = mListView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Handler used to make sure the UIs are updated in the main thread.
	 */
	private UiHandler uiRefreshHandler = new UiHandler(this);

	/**
	 * Receiver for download progress updates while a guide downloads in the background.
	 */
	private BroadcastReceiver dlUpdateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// The intent travels as the message object so that UiHandler can read its extras on
			// the main thread.
			Message message = uiRefreshHandler.obtainMessage();
			message.obj = intent;
			// Dropping queued messages before posting with a 200 ms delay merges bursts. For
			// broadcasts at 0, 50 and 120 ms, only the intent from 120 ms is handled, at about 320
			// ms.
			uiRefreshHandler.removeCallbacksAndMessages(null);
			uiRefreshHandler.sendMessageDelayed(message, 200L);
		}
	};

	/**
	 * Handler to ensure UI updates from the download broadcasts occur only in the
	 * main thread and not after the activity is finished.
	 */
	static final class UiHandler extends Handler {
		/**
		 * Held weakly, so a pending delayed message does not keep a destroyed activity reachable;
		 * handleMessage returns once the reference has been cleared.
		 */
		private final WeakReference<GuideIAMtripActivity> parentRef;

		/**
		 * Constructor.
		 *
		 * @param parent the parent <code>GuideIAMtripActivity</code>.
		 */
		UiHandler(final GuideIAMtripActivity parent) {
			// The no-argument Handler binds to the looper of the creating thread. The field
			// initializer runs while the activity is built on the main thread, so messages are
			// handled there.
			super();
			this.parentRef = new WeakReference<>(parent);
		}

		@Override
		public final void handleMessage(final Message msg) {
			GuideIAMtripActivity activity = this.parentRef.get();
			if (activity == null) {
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			try {
				Intent intent = (Intent) msg.obj;
				// If the activity was killed while waiting for the UI thread, get out
				if (activity.isFinishing()) {
					return;
				}
				try {
					int mode;
					mode = intent.getIntExtra("fbMode", -1);
					// The fbMode extra picks at most one dialog: 121 a download error naming the
					// guide, 121121 a prompt to download guide data, 130 the settings dialog with
					// the info extra, 131 the error details. Any other mode shows nothing.
					if (mode == 121) {
						// Cancelling dialog 2110 opens the current guide; see onDialogCancelled.
						AppNavigator.showTitledDialog(activity,
								activity.getString(R.string.Contact_us), activity.getString(R.string.try_again),
								activity.getString(
										R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
										intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
										"support@company.example"), 2110);
					} else if (mode == 121121) {
						// Cancelling dialog 14778 may cancel the sync services; see
						// onDialogCancelled.
						activity.showDialog(KeyboardUtils.getDialogTitle(activity.getApplicationContext()),
								activity.getString(R.string.try_again), activity
										.getString(R.string.We_need_to_download_guide_s_data)
										+ "\n" + activity.getString(R.string.Do_you_want_to_proceed_now__),
								14778);
					} else if (mode == 130) {
						activity.showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
					} else if (mode == 131) {
						activity.showDownloadError(intent);
					}
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
				// The row update still runs when the dialog step throws, because that step catches
				// its own exceptions.
				activity.updateVisibleItems(intent);
			} catch (Exception ex) {
				AppUtils.logError(ex, false);
			}
		}
	}

	@Override
	public final void onBackNavigate() {
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		setContentView(R.layout.guide_in_app_activity_mtrip);

		AppPreferences.setResetGmap(context, true);

		languageCode = StoragePaths.getInstance(context).getLanguageCode("");

		Locale locale = AppPreferences.getLocale(context);
		setLocale(locale);

		// set the delegate for "about this app" button:
		View aboutBtn = findViewById(R.id.aboutBtn);
		aboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The intro text is read from the database off the main thread. A load error
				// returns null, and then no dialog is shown.
				new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						return loadAboutText();
					}

					@Override
					protected void onPostExecute(String value) {
						super.onPostExecute(value);
						if (isFinishing() || value == null) {
							return;
						}
						WebViewDialog.showDialog(getSupportFragmentManager(), -1, "file://" + StoragePaths
										.getInstance(getApplicationContext()).getRootPath() + "/files",
								false, value, getString(R.string.About),
								false, -18, false, false, false);
					}

					private String loadAboutText() {
						try {
							SharePostDao s = SharePostDao.getInstance(getApplicationContext());
							return Description.loadIntroText(s);
						} catch (Exception e) {
							AppUtils.logError(e, false);
							return null;
						}
					}
				}.execute();
			}
		});

		// set the delegate of the "settings" button:
		View tv = findViewById(R.id.settingTv);
		tv.setOnClickListener(new SettingsClickListener(this));

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		mRefreshLayout.setColorSchemeResources(R.color.mainColor);
		mRefreshLayout.setOnRefreshListener(new GuideIAMtripRefreshListener(this));
		mRefreshLayout.setDistanceToTriggerSync(session.dp150Px);
		mListView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
		mListView.setHasFixedSize(true);
		mListView.setLayoutManager(new LinearLayoutManager(this));
		mListView.addItemDecoration(new CachedStickyHeaderDecoration(), 0);

		// Prepare the loader.  Either re-connect with an existing one, or start a new one.
		Bundle extras = new Bundle();
		// The launching intent's restore_previous_p extra becomes the switchMode argument of
		// GuideCatalog.loadGuides. initLoader reuses a loader with id LID if one already exists,
		// and in that case these extras are not used.
		final boolean previous = getIntent().getBooleanExtra("restore_previous_p", false);
		extras.putBoolean("restore_previous_p", previous);
		getSupportLoaderManager().initLoader(LID, extras, this);
	}

	/**
	 * restartLoader discards the current loader so the new extras take effect and a fresh load
	 * runs. onLoadFinished then installs a new adapter.
	 */
	private void restartLoader(boolean shouldRestore) {
		Bundle extras = new Bundle();
		extras.putBoolean("restore_previous_p", shouldRestore);
		getSupportLoaderManager().restartLoader(LID, extras, this);
	}

	/** Reloads the guide list without restoring previous purchases. */
	static void reloadGuides(final GuideIAMtripActivity activity) {
		activity.restartLoader(false);
	}

	/** Opens the general settings. */
	static void showSettings(final GuideIAMtripActivity activity) {
		SettingsDialogFragment.showDialog(activity.getSupportFragmentManager());
	}

	/**
	 * Option 45: opens the store page of the selected guide's own app. The package name comes
	 * from the catalogue, looked up off the main thread by the guide's catalogue key (the selected
	 * short name's); without one nothing opens.
	 */
	private void openGuideInfo() {
		final Context context = getApplicationContext();
		// load refreshes the static AppConfig.guideId, which is read on the main thread before the
		// task starts.
		AppConfig.load(context);
		final String guideId = AppConfig.guideId;
		new AsyncTask<Void, Void, PackageEntry>() {
			@Override
			protected PackageEntry doInBackground(final Void... params) {
				return GuideCatalog.findGuide(AppConfig.getValue(context, guideId), "mtrip_guides", context);
			}

			@Override
			protected void onPostExecute(final PackageEntry guide) {
				if (!isFinishing() && guide != null && !StringUtils.isEmpty(guide.packageName)) {
					AppNavigator.openPlayStore(guide.packageName, GuideIAMtripActivity.this);
				}
			}
		}.execute();
	}

	/** Reloads the guide list and restores previous purchases. */
	static void refreshGuides(final GuideIAMtripActivity activity) {
		activity.restartLoader(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = getApplicationContext();
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.registerReceiver(dlUpdateReceiver, updateFilter);
		lbm.registerReceiver(settingUpdateReceiver, filter7);
	}

	@Override
	public void onPause() {
		super.onPause();
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
		lbm.unregisterReceiver(dlUpdateReceiver);
		lbm.unregisterReceiver(settingUpdateReceiver);
	}

	@Override
	public void onDestroy() {
		// Called before the list view is released below; saveScrollPosition returns early once
		// mListView is null.
		saveScrollPosition();
		super.onDestroy();
		// A raised flag makes updateVisibleItems ignore any broadcast that is still delivered from
		// here on.
		flag = true;
		getSupportLoaderManager().destroyLoader(LID);

		languageCode = null;

		if (mListView != null) {
			mListView.release();
			mListView = null;
		}

		// The receivers were already unregistered in onPause, which runs before onDestroy, so
		// clearing these references does not leave any registration behind.
		this.updateFilter = null;
		this.dlUpdateReceiver = null;
		this.uiRefreshHandler = null;
		this.mRefreshLayout = null;
		this.filter7 = null;
	}

	/**
	 * Saves the first visible position in the session.
	 */
	private void saveScrollPosition() {
		if (mListView == null || session == null) {
			return;
		}
		// onLoadFinished reads this entry after the next load, scrolls to it once and then removes
		// it.
		session.writeInt("KY_KEY_SCROLL_STATE_", mListView.getFirstVisiblePosition());
	}

	/**
	 * Passes a download broadcast to the download rows currently on screen.
	 */
	public final void updateVisibleItems(final Intent intent) throws Exception {
		// Broadcasts that arrive while flag is raised, during a task or a teardown, are dropped
		// rather than queued.
		if (!isFinishing() && !flag) {
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int lastVisiblePosition = mListView.getLastVisiblePosition();
			// One more position is included while it is still below the child count. Example:
			// first 3, last 7 and 10 children makes the last position 8.
			int nextPosition = lastVisiblePosition + 1;
			if (nextPosition < mListView.getChildCount()) {
				lastVisiblePosition = nextPosition;
			}
			for (int position = firstVisiblePosition; !isFinishing() && position <= lastVisiblePosition; position++) {
				// Children are counted from the first visible position, so position 5 with first 3
				// is child 2. The loop stops at the end of the children or as soon as scrolling or
				// a reload begins.
				int childIndex = position - firstVisiblePosition;
				if (childIndex >= mListView.getChildCount() || scroll || flag) {
					break;
				}
				View child = mListView.getChildAt(childIndex);
				if (child != null) {
					Object tag = child.getTag();
					// Only views tagged with a DownloadHolder are updated; GuideItemHolder sets
					// that tag in its constructor.
					if (tag instanceof DownloadHolder) {
						((DownloadHolder) tag).handleDownloadIntent(intent);
					}
				}
			}
			// Mode 122 is the one that marks a row done in handleDownloadIntent, so it also
			// triggers a redraw of the whole list.
			if (intent.getIntExtra("fbMode", -1) == 122) {
				mListView.postInvalidate();
			}
		}
	}

	@Override
	protected final String getScreenName() {
		return "Guide list";
	}

	@Override
	protected final boolean shouldForceBilling() {
		return true;
	}

	@Override
	public final void onPurchaseComplete(final String code) {
		super.onPurchaseComplete(code);
		// Reloads with restore_previous_p true, the same as refreshGuides.
		restartLoader(true);
	}

	public final void onPurchaseFailed(final String code) {
		// Dialog 14554 reloads with restore when confirmed and checks the connection when
		// cancelled.
		AppNavigator.showTitledDialog(this, getString(R.string.Cancel),
				getString(R.string.try_again), code, 14554);
	}

	@Override
	public final void onDialogDismissed(final int dialogId) {
		Context context = getApplicationContext();
		switch (dialogId) {
			// Marks the guide offline and asks for a coupon. onCouponConfirmed then downloads the
			// guide with the offline flag cleared.
			case 40:
				AppConfig.setOfflineFlag(true, context);
				CouponCodeDialogFragment.show33(getSupportFragmentManager());
				break;

			// refreshConfig runs before AppConfig.guideId is read, so the value is current.
			// Remembering the id lets a later tap on that row download it directly instead of
			// reopening the options dialog (see performAction).
			case 41:
				// All cases share one switch block, so this local is also in scope in case 42,
				// which assigns it before reading it.
				String selectedGuideId;
				AppConfig.setOfflineFlag(true, context);
				AppConfig.load(context);
				selectedGuideId = AppConfig.guideId;
				this.selectedGuideId = selectedGuideId;
				downloadGuide(selectedGuideId);
				break;

			case 42:
				// Differs from case 41 only in clearing the offline flag before the download.
				AppConfig.setOfflineFlag(false, context);
				AppConfig.load(context);
				selectedGuideId = AppConfig.guideId;
				this.selectedGuideId = selectedGuideId;
				downloadGuide(selectedGuideId);
				break;

			case 43:
				AppConfig.load(context);
				// AppConfig.getValue maps the selected guide id to the SKU that is passed to
				// launchPurchase.
				String sku = AppConfig.getValue(context, AppConfig.guideId);
				launchPurchase(sku, true);
				break;

			case 44:
				// Reloads the list and restores previous purchases.
				restartLoader(true);
				break;

			case 45:
				openGuideInfo();
				break;

			default:
				break;
		}
	}

	@Override
	public final void onDialogConfirmed(final int dialogId, final String tag, final Object object) {
		if (dialogId == 14554) {
			restartLoader(true);
			return;
		}
		// Other dialog ids are handled by the base activity.
		super.onDialogConfirmed(dialogId, tag, object);
	}

	@Override
	public final void onDialogCancelled(final int dialogId, final String tag, final Object object) {
		if (dialogId == 14778) {
			// Dialog 14778 is UiHandler's prompt to download guide data. When it is cancelled,
			// sync services are cancelled only if checkConnectionOrShowError returns true.
			if (checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				VoyageSync.cancelServices(this);
			}
			return;
		}
		if (dialogId == 470139) {
			// Dialog 470139 is handled by KeyboardUtils using the tag that came with the callback.
			KeyboardUtils.handleDialogAction(this, tag, this);
			return;
		}
		if (dialogId == 14554) {
			if (checkConnectionOrShowError(
					R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
				return;
			}
			return;
		}
		if (dialogId == 2110) {
			// Dialog 2110 is UiHandler's download error dialog; cancelling it opens the current
			// guide.
			OfflineStorageUtils.openCurrentGuide(this);
			return;
		}
		if (dialogId == 2222) {
			// Dialog 2222 starts the same purchase as option 43, using the SKU of the selected
			// guide.
			Context context = getApplicationContext();
			AppConfig.load(context);
			String sku = AppConfig.getValue(context,
					AppConfig.guideId);
			launchPurchase(sku, true);
			return;
		}
		// Any id not handled above goes to the base activity.
		super.onDialogCancelled(dialogId, tag, object);
	}

	private void downloadGuide(String guideId) {
		final Context context = this.getApplicationContext();
		final boolean offline = AppConfig.isOfflineMode(context);
		// In offline mode the current position is saved, so the reloaded list returns to it.
		// Otherwise the saved position is dropped and the next load starts at the top.
		if (offline && mListView != null) {
			saveScrollPosition();
		} else {
			// clean scroll position from settings:
			session.removeKey("KY_KEY_SCROLL_STATE_");
		}
		final String guideSku = guideId;
		new AsyncTask<Void, Void, ApiResult>() {
			@Override
			protected ApiResult doInBackground(final Void... params) {
				ApiResult res;
				try {
					// Selects the guide in the database, then builds its download state using the
					// offline value captured on the main thread.
					GuideQueries.selectGuide(guideSku, SharePostDao.getInstance(context));
					res = OfflineStorageUtils
							.buildDownloadState(context, guideSku, offline, -1, false, true, true);
				} catch (Exception exp) {
					res = null;
					AppUtils.logError(exp, false);
				}
				return res;
			}

			@Override
			protected void onPostExecute(final ApiResult value) {
				super.onPostExecute(value);
				if (isFinishing()) {
					return;
				}
				// Cleared only when the activity is still alive; a finishing activity keeps the
				// flag that onPreExecute raised.
				flag = false;
				// A success or an incomplete state resets settings through ClearDataTask; a null
				// or a failed-and-complete state only reloads the list. Example: success false and
				// complete false runs ClearDataTask and also opens the guide below.
				if (value != null && (value.isSuccess() || !value.isComplete())) {
					new ClearDataTask(GuideIAMtripActivity.this).execute();
				} else {
					restartLoader(false);
				}
				// Any failed state opens the guide named by the result's sku, whether or not it is
				// complete.
				if (value != null && !value.isSuccess()) {
					OfflineStorageUtils.openGuide(GuideIAMtripActivity.this,
							value.sku, offline, -1, false);
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Raising flag here stops row updates from broadcasts until onPostExecute runs.
				flag = true;
			}
		}.execute();
	}

	@Override
	public final void onSettingsChanged() {
		if (isFinishing()) {
			return;
		}
		if (session != null) {
			// The check runs only while a session exists; DownloadCheckTask reloads the list when
			// it finishes with a result.
			new DownloadCheckTask(this).execute();
		}
	}

	/**
	 * Downloads the selected guide without the offline flag.
	 */
	@Override
	public final void onCouponConfirmed() {
		final Context context = getApplicationContext();
		AppConfig.setOfflineFlag(false, context);
		AppConfig.load(context);
		downloadGuide(AppConfig.guideId);
	}

	@Override
	public final Loader<ArrayList<PackageEntry>> onCreateLoader(final int id, final Bundle args) {
		// The loader reads the args captured here. onStartLoading calls forceLoad, so every start
		// of the loader runs a new load, even when an earlier result exists.
		return new AsyncTaskLoader<ArrayList<PackageEntry>>(this) {
			@Override
			public final ArrayList<PackageEntry> loadInBackground() {
				return loadGuideList();
			}

			private ArrayList<PackageEntry> loadGuideList() {
				try {
					// Set before the load, so updateVisibleItems skips rows until onLoadFinished
					// installs the new adapter and clears it.
					scroll = true;
					// Missing args, or a missing extra, mean that previous purchases are not
					// restored.
					final boolean switchMode = (args != null) && args.getBoolean("restore_previous_p", false);
					return GuideCatalog.loadGuides(switchMode, "mtrip_guides", GuideIAMtripActivity.this);
				} catch (Exception e) {
					AppUtils.logError(e, false);
					// A null result makes onLoadFinished remove the adapter, and scroll then stays
					// raised.
					return null;
				}
			}

			@Override
			public final void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
	}

	@Override
	public final void onLoadFinished(final Loader<ArrayList<PackageEntry>> loader, final ArrayList<PackageEntry> data) {
		// Discard data if the activity was killed while in background.
		if (isFinishing() || mListView == null || mRefreshLayout == null) {
			return;
		}
		// The swipe indicator is stopped for both a result and a null.
		mRefreshLayout.setRefreshing(false);
		if (data == null) {
			mListView.setAdapter(null);
		} else {
			mListView.setAdapter(new GuideAdapter(data));
			// Row updates resume only after a successful load.
			scroll = false;
			// Position the scroll at the saved position:
			int selectedItem = session.readInt("KY_KEY_SCROLL_STATE_", 0);
			// If the saved value is -1 or past the end, it stays in the session and the list keeps
			// its position. Example: a saved 12 with 10 guides returns here.
			if (selectedItem == -1 || selectedItem >= data.size()) {
				return;
			}
			mListView.setSelection(selectedItem);
			// clean scroll position from settings:
			session.removeKey("KY_KEY_SCROLL_STATE_");
		}
	}

	@Override
	public final void onLoaderReset(final Loader<ArrayList<PackageEntry>> loader) {
		if (isFinishing() || mListView == null) {
			return;
		}
		// The old adapter holds the data of the reset loader, so it is detached.
		mListView.setAdapter(null);
	}

	/**
	 * Records the scrolling state and redraws the list when it became idle or
	 * when more items are visible than there are child views.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		boolean refreshUI = true;
		// Any state other than idle raises scroll, which makes updateVisibleItems skip rows.
		scroll = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		mScrollState = scrollState;
		if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// While scrolling, a redraw happens only if first plus visible exceeds the child
			// count. Example: first 4 and visible 6 against 8 children gives 10 > 8, so the list
			// redraws; with 12 children it does not.
			if (mListView == null || (mFirstVisibleItem + mVisibleItemCount) <= mListView.getChildCount()) {
				refreshUI = false;
			}
		}
		if (refreshUI && this.mListView != null) {
			mListView.invalidate();
		}
	}

	/**
	 * Updates mFirstVisibleItem and mVisibleItemCount while scrolling.
	 */
	@Override
	public void onScroll(final AbsListView view,
						 final int firstVisibleItem,
						 final int visibleItemCount,
						 final int totalItemCount) {
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
	}

	/**
	 * Row for one guide. bind fills it from a PackageEntry, and performAction handles taps on the
	 * row and on its progress view.
	 */
	final class GuideItemHolder extends DownloadHolder {

		private final View separatorView;

		private PackageEntry guide;

		public String packageName;
		public final TextView titleView;
		public TextView statusView;
		public ImageView photoView;
		public boolean free;

		public GuideItemHolder(final View convertView) {
			super(convertView);
			// The tag lets updateVisibleItems find this holder from the child view; the click
			// listener sends row taps to onClick.
			convertView.setTag(this);
			convertView.setOnClickListener(this);
			separatorView = convertView.findViewById(R.id.separatorIV);
			photoView = (ImageView) convertView.findViewById(R.id.photoIV);

			AppPreferences pref = AppPreferences.getInstance(convertView.getContext());
			// The photo height is the integer quotient of the screen height and
			// AppPreferences.getCodeB().
			photoView.getLayoutParams().height = pref.screenHeight / AppPreferences.getCodeB();
			titleView = (TextView) convertView.findViewById(R.id.poiTitleTV);
			statusView = (TextView) convertView.findViewById(R.id.guideStatueTV);
		}

		@Override
		protected final void performAction() {
			if (isFinishing()) {
				return;
			}

			final Context context = getApplicationContext();
			// Stored before either branch, so AppConfig already holds this guide when the options
			// dialog callbacks read AppConfig.guideId. An unavailable guide is marked
			// offline.
			AppConfig.setSubject(this.guideId, context);
			AppConfig.setOfflineFlag((!this.guide.isAvailable()), context);

			// An available guide is opened: the task selects it and builds its download state with
			// the offline flag off.
			if (this.guide.isAvailable()) {
				new AsyncTask<Void, Void, ApiResult>() {
					@Override
					protected ApiResult doInBackground(final Void... params) {
						ApiResult res = null;
						try {
							GuideQueries.selectGuide(guideId,
									SharePostDao.getInstance(context));
							res = OfflineStorageUtils
									.buildDownloadState(context, guideId, false, -1, false, true, true);
						} catch (Exception exp) {
							AppUtils.logError(exp, false);
						}
						return res;
					}

					@Override
					protected void onPostExecute(final ApiResult value) {
						super.onPostExecute(value);
						if (isFinishing()) {
							return;
						}
						// A null, failed or incomplete state opens the guide directly.
						if (value == null || !value.isSuccess() || !value.isComplete()) {
							OfflineStorageUtils
									.openGuide(GuideIAMtripActivity.this,
											guideId, false, -1, false);
						}
						// A success or an incomplete state also runs ClearDataTask, so an
						// incomplete state does both. Example: success and complete runs only
						// ClearDataTask.
						if (value != null && session != null && (value.isSuccess() || !value.isComplete())) {
							new ClearDataTask(GuideIAMtripActivity.this).execute();
						}
					}
				}.execute();
				return;
			}
			// The guide chosen in the options dialog is downloaded; any other one opens the options dialog.
			if (guideId != null && guideId.equalsIgnoreCase(selectedGuideId)) {
				// Cleared first, so a second tap on the same row shows the options dialog again.
				selectedGuideId = null;
				downloadGuide(guideId);
			} else {
				GuideOptionsDialog.show(getSupportFragmentManager());
			}
		}

		public final void bind(final PackageEntry pe, final PackageEntry nextPe, final int pos) {
			this.position = pos;
			this.guide = pe;
			// The status starts from the entry's rank, and handleDownloadIntent changes it later
			// as broadcasts arrive.
			this.status = pe.rank;
			updateProgress(this.guide.shortName, this.status, null);
			separatorView.setVisibility(View.VISIBLE);
			// The separator is hidden for the last row and for a row followed by a hidden entry.
			if (nextPe == null) {
				separatorView.setVisibility(View.GONE);
			} else if (nextPe.hidden) {
				separatorView.setVisibility(View.GONE);
			}

			final boolean isFree = pe.free;
			this.free = isFree;
			// The status label is shown only for free guides.
			statusView.setVisibility(isFree ? View.VISIBLE : View.GONE);
			final Context context = getApplicationContext();
			if (this.guide.shortName == null) {
				this.photoView.setImageBitmap(null);
			} else {
				// Example key: short name "ABC" with language code "x" gives "abcx". The same key
				// names the cached image and builds its URL.
				final String mapKey = (guide.shortName.toLowerCase(Locale.getDefault()) + languageCode);
				final String imgUrl = GuideCatalog.buildUrl(mapKey, "graphics", context);
				StoragePaths sp = StoragePaths.getInstance(context);
				PictureLoader.load(mapKey, imgUrl, this.photoView, sp.getImageDirectory());
			}
			this.guideId = this.guide.shortName;

			this.packageName = StringUtils.nullToEmpty(this.guide.packageName);
			String title = pe.getLocalizedTitle(context);
			this.titleView.setText(title);
		}
	}

	/**
	 * Base for rows with a circular download progress view. It keeps the row's guide id and a
	 * status, where 10 shows done, 4 accepts progress updates and 2 shows aborted.
	 */
	abstract class DownloadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final CircularDownloadProgressView progressView;
		protected String guideId;
		public int status;
		public int position;

		private DownloadHolder(final View view) {
			super(view);
			progressView = (CircularDownloadProgressView) view.findViewById(R.id.circularDownloadProgressview);
			progressView.setOnClickListener(this);
		}

		protected abstract void performAction();

		@Override
		public void onClick(View view) {
			// A tap on the progress view of a row with status 2 shows the abort dialog. Every
			// other tap runs performAction, including taps on the row itself and taps when the
			// guide id is empty.
			boolean failureStart = false;
			if (view.getId() == R.id.circularDownloadProgressview && !StringUtils.isEmpty(guideId)) {
				if (status != 10) {
					if (2 == status) {
						failureStart = true;
					} else {
						performAction();
						return;
					}
				} else {
					performAction();
					return;
				}
			} else {
				performAction();
				return;
			}

			if (failureStart) {
				// display alert:
				AppNavigator.showDownloadAbortDialog(GuideIAMtripActivity.this);
			}
		}


		public final void updateProgress(final String guideId, final int status, final Intent intent) {
			this.guideId = guideId;
			if (StringUtils.isEmpty(guideId)) {
				progressView.setVisibility(View.GONE);
				return;
			}
			// A row and a broadcast are matched by the hashCode of the guide id and of the extra.
			// With no intent, bHash is -10, so a missing broadcast or one for another guide falls
			// through to the aborted or reset branch.
			final int aHash = guideId.hashCode();
			progressView.setVisibility(View.VISIBLE);

			boolean endMode = (status == 10);
			int bHash = intent != null
					? StringUtils.nullToEmpty(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode()
					: -10;
			// The done state wins over every other state and ignores the intent.
			if (endMode) {
				progressView.downloading = false;
				progressView.done = true;
				progressView.label = "h";
				progressView.postInvalidate();
				return;
			}

			if (aHash == bHash && status == 4) {
				try {
					if (intent == null) {
						if (progressView != null) {
							progressView.reset();
						}
						return;
					}
					int mode = intent.getIntExtra("fbMode", -1);
					if (mode == 124) {
						double[] valuesArray = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
						if (!isFinishing()) {
							if (progressView != null && valuesArray != null) {
								progressView.setVisibility(View.VISIBLE);
								// The percentage comes from two values: {200, 50} gives max(50, 2)
								// / 200 * 100 = 25. The second value is raised to at least a
								// hundredth of the first, so a positive first value never shows
								// below 1.
								progressView.setProgressValue(
										(int) (Math.max(valuesArray[1], Math.abs(valuesArray[0] / 100.d))
												/ valuesArray[0] * 100));
							}
						}
					} else if (mode == 121
							|| mode == 125
							|| mode == 130
							|| mode == 131) {
						// handleDownloadIntent(null) calls updateProgress with no intent, and with
						// status 4 that falls through to reset.
						handleDownloadIntent(null);
					}
				} catch (Exception exp) {
					AppUtils.logError(exp, false);
				}
			} else if (status == 2) {
				progressView.showAborted();
			} else {
				progressView.reset();
			}
		}

		public final void handleDownloadIntent(Intent intent) {
			boolean f = (this.status == 10);
			if (intent != null) {
				// Only broadcasts for the guide of this row change its state.
				boolean a = guideId.hashCode() == (intent == null ? -10
						: StringUtils.nullToEmpty(intent
								.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"))
								.hashCode());
				if (a) {
					// Mode 122 moves the row to done (10) unless it already is. Modes 124 and
					// 126126126 move it to 4, even from done.
					boolean b = intent.getIntExtra("fbMode", -1) == 126126126;
					boolean d = intent.getIntExtra("fbMode", -1) == 122;
					boolean progressing = b || intent.getIntExtra("fbMode", -1) == 124;
					if (this.status != 10 && d) {
						this.status = 10;
					} else if (progressing) {
						this.status = 4;
					}
				}
			}
			// A row that was done and still is skips the update, so repeated broadcasts leave its
			// finished view alone.
			if (f && this.status == 10) {
				return;
			}
			updateProgress(this.guideId, this.status, intent);
		}
	}

	/**
	 * Adapter over one loaded list. Each entry is either a header row or a guide row, and
	 * SectionAdapter supplies the sticky header data.
	 */
	public final class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionAdapter {

		private final ArrayList<PackageEntry> guides;

		private GuideAdapter(final ArrayList<PackageEntry> guides) {
			this.guides = guides;
		}

		/**
		 * A position out of range, or a null list, yields null; onBindViewHolder then skips the
		 * row and getItemViewType returns -1.
		 */
		private PackageEntry getGuide(final int pos) {
			if (pos >= 0 && guides != null && pos < guides.size()) {
				return guides.get(pos);
			}
			return null;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Type 0 builds a header. Every other type, 1001 or -1, builds a guide row.
			if (viewType == 0) {
				return new HeaderHolder(inflater.inflate(R.layout.list_hearder, parent, false));
			}
			return new GuideItemHolder(inflater.inflate(R.layout.guide_in_app_items, parent, false));
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			int type = this.getItemViewType(position);
			PackageEntry pe = getGuide(position);
			if (pe == null) {
				return;
			}
			if (type == 0) {
				HeaderHolder viewHolder = (HeaderHolder) holder;
				String ttx = pe.shortName;
				if (!StringUtils.isEmpty(ttx)) {
					viewHolder.titleView.setText(ttx.toUpperCase());
				} else {
					viewHolder.titleView.setText("");
				}
			} else {
				if (type == -1) {
					return;
				}
				GuideItemHolder viewHolder = (GuideItemHolder) holder;
				final int nextPos = position + 1;
				// The last row gets no next entry, which hides its separator in bind.
				if (position == this.getItemCount() - 1 || nextPos >= this.getItemCount()) {
					viewHolder.bind(pe, null, position);
				} else {
					viewHolder.bind(pe, getGuide(nextPos), position);
				}
			}
		}

		@Override
		public final int getItemViewType(final int position) {
			PackageEntry pe = getGuide(position);
			if (pe == null) {
				return -1;
			}
			// Entries that are neither hidden nor expanded are guide rows (1001). Hidden or
			// expanded entries are headers (0).
			if (!pe.hidden && !pe.expanded) {
				return 1001;
			}
			return 0;
		}

		@Override
		public final int getItemCount() {
			return (guides != null) ? guides.size() : 0;
		}

		@Override
		public final long getHeaderId(final int position) {
			PackageEntry pe = getGuide(position);
			if (pe == null) {
				return -200L;
			}
			// Only expanded entries get -201 here. getItemHeaderId also gives -201 to visible
			// available entries.
			return (pe.expanded ? -201L : -200L);
		}

		@Override
		public final RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup parent) {
			final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.list_hearder, parent, false);
			return new HeaderHolder(view);
		}

		@Override
		public final void bindHeaderViewHolder(final RecyclerView.ViewHolder holder, final int headerposition) {
			PackageEntry pe = getGuide(headerposition);
			HeaderHolder viewHolder = (HeaderHolder) holder;
			if (pe != null) {
				viewHolder.titleView.setText(StringUtils.nullToEmpty(pe.shortName).toUpperCase());
			} else {
				viewHolder.titleView.setText("");
			}

		}

		@Override
		public final boolean isHeader(int itemPosition) {
			int type = this.getItemViewType(itemPosition);
			return type == 0;
		}

		@Override
		public final long getItemHeaderId(int position) {
			PackageEntry pe = getGuide(position);
			if (pe == null) {
				return -200L;
			}
			// Expanded entries and visible available entries share header id -201. All others,
			// including positions out of range, get -200.
			if (pe.expanded || (!pe.hidden && pe.available)) {
				return -201L;
			}
			return -200L;
		}

		@Override
		public final boolean isStickyEnabled() {
			return true;
		}

		@Override
		public final int getSpanCount() {
			return 1;
		}

		@Override
		public final int getHeaderIndex(final int position) {
			// With one span, every position is its own header index and its own position in the
			// section.
			return position;
		}

		@Override
		public final int getPositionInSection(final int position) {
			return position;
		}
	}

	public static final class HeaderHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;

		public HeaderHolder(final View convertView) {
			super(convertView);
			// The inflated list_hearder root is cast straight to TextView, so that layout's root
			// view must be a TextView.
			this.titleView = (TextView) convertView;
		}
	}
}
