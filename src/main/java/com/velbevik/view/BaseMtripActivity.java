/*
 * Shared base for the app's screens. It passes in-app local broadcasts on the
 * "ba10.com.mtrip.guides" action to handleBroadcast, and on each resume it asks
 * AutoSyncManadgerIntentService to sync, with flags chosen by the concrete screen type. onResume
 * registers the local receiver and onPause unregisters it, both only when isBillingAllowed() is
 * true, so the two calls stay paired; onDestroy then drops both references. Static and instance
 * helpers run account work off the main thread (password-reset email, logout) and report back
 * through dialogs or a restart at the splash screen.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.AccountService;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.map.BaseGuideBrowserMapActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;

public abstract class BaseMtripActivity extends BaseParseActivity {
	public boolean flag = false;

	private IntentFilter intentFilter2 = new IntentFilter("ba10.com.mtrip.guides");

    /**
     * Broadcasts that arrive while the activity is finishing are ignored, so no dialog or
     * navigation starts on a closing screen.
     */
    private BroadcastReceiver receiver2 = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (isFinishing())
				return;
			handleBroadcast(intent);
		}
	};

  /**
   * Runs the reset request on a background thread and maps its integer result to a dialog: 200
   * says the email was sent, -1 reports a failed server connection, and any other code says the
   * address matches no account. Message 143 is posted before the request and postArg(143) after
   * it. Nothing is shown if the activity is finishing by then.
   */
  public static void sendAuthEmail(final BaseMtripActivity activity, final String email) {
	new AsyncTask() {

		@Override
		protected void onPreExecute() {
			activity.postEmptyMessage(143);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return AccountService.sendResetPassword(email, activity.getApplicationContext());
		}

		@Override
		protected void onPostExecute(Object result) {
			Integer x = (Integer) result;

			if (activity.isFinishing())
				return;

			activity.postArg(143);

			if (x == 200) {
				AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
						email));
				}
				else {
					if (x != -1)
						AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account,
								email));
					else
						AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
								"support@travelguide.example"));
				}
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// An exception from the subclass's back handling is logged, and the app restarts at the
		// splash screen instead of crashing.
		try {
			getClass().getName();
			new Diagnostics();
			onBackNavigate();
		} catch (Exception e) {
			AppUtils.logError(e, false);
			AppNavigator.startActivity(this, GuideContainerSplashScreenActivity.class, true);
		}
	}

	public abstract void onBackNavigate();

	@Override
	public boolean onSearchRequested() {
		// Guide, my-trip, journal and trip-genius screens open the POI search list and return
		// false. Every other screen consumes the request by returning true and does nothing.
		if ((((this instanceof GuideActivity))
				|| ((this instanceof MyTripActivity))
				|| ((this instanceof GuideTripJournalActivity))
				|| ((this instanceof GuideTripJournalMainActivity))
				|| ((this instanceof TripGeniusActivity))
				)) {
			AppNavigator.openPoiSearchList(this);
		}
		else
			return true;
		return false;
	}

	/**
	 * Returns true when AppUtils reports enough external space for the argument 2L. Otherwise it
	 * shows the storage-required dialog and returns false, so callers should stop on false.
	 */
	public final boolean getBackgroundLocationPermission() {
    	if (AppUtils.hasEnoughExternalSpace(2L))
    		return true;

    	AppNavigator.showStorageRequiredDialog(this);
		return false;
	}

	/**
	 * A null database or location gives false, and a missing bounding box counts as arrived. A box
	 * that does not contain the location gives false and, if asked, the not-arrived dialog. An
	 * exception is logged and treated as arrived (true).
	 */
	public final boolean checkArrival(Location userLocation, Database database, boolean showMessage) {
		try {
			if (database == null || userLocation == null)
				return false;

			BoundingBox bounding = BoundingBox.load(database);

			if (bounding == null || bounding.contains(userLocation))
				return true;

			if (showMessage)
				AppNavigator.showOkMessageDialog(this,
						getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));

			return false;
			} catch (Exception e) {
			AppUtils.logError(e, false);
			}
		return true;
    }

	@Override
	public final boolean checkInternetConnection() {
        return checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 55: {
				// Request 55 stores the result as two opposite flags: RESULT_OK sets
				// IS_GEOFENCE_ACTIVED true and IS_GEOFENCE_AS_ISSUE false, and any other result
				// code sets them the other way round.
				AppPreferences appPrefs = AppPreferences.getInstance(getApplicationContext());
				appPrefs.writeBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != Activity.RESULT_OK);
				appPrefs.writeBoolean("IS_GEOFENCE_ACTIVED", resultCode == Activity.RESULT_OK);
				break;
			}
		}
	}

	public void startLocationService(int locationMode, boolean isQuickAction) {
		LocationService.ensureLocationEnabled(this, isQuickAction, locationMode, false);
	}

	/**
	 * Dispatches on the fbMode extra; an absent extra reads as -1 and falls to the default, which
	 * does nothing. Subclasses may override this. The finishing check repeats the receiver's guard
	 * for callers that invoke it directly.
	 */
	protected void handleBroadcast(Intent intent) {
		if (isFinishing())
			return;
		int fbMode = intent.getIntExtra("fbMode", -1);
		switch (fbMode) {
			case 122:
				openDefaultScreen();
				break;
			case 130:
				showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
				break;
			case 131:
				showDownloadError(intent);
				break;
			case 1321:
				AppNavigator.openGuideAds(this);
				break;
			case 1322:
				postEmptyMessage(1322);
				break;
			// The prompt asks the user to download guide data. Its id 14778 lets the dialog
			// callback tell it apart.
			case 121121:
        		showDialog(KeyboardUtils.getDialogTitle(getApplicationContext()), getString(R.string.try_again),
        				getString(R.string.We_need_to_download_guide_s_data) + "\n" + getString(R.string.Do_you_want_to_proceed_now__),
        				14778);
				break;
			default:
				break;
		}
	}

	@Deprecated
	protected void openDefaultScreen() {
		OfflineStorageUtils.openCurrentGuide(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs after super.onDestroy. onPause has already unregistered the receiver under the same
		// billing check, so only the references are dropped here.
		intentFilter2 = null;
		receiver2 = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isBillingAllowed()) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver2, intentFilter2);

			// These screens register the receiver but never trigger auto sync. No screen triggers
			// it while a guide download is running.
			if (((this instanceof GuideContainerSplashScreenActivity))
					|| ((this instanceof GuideIAMtripActivity))
					|| ((this instanceof GuideVoyageActivity))
		            || ((this instanceof GuideVoyageDocumentsActivity))
					|| ((this instanceof GuideLoadVoyageActivity))
		            || ((this instanceof BaseBrowsePoiActivity))
		            || ((this instanceof TravelLoginActivity)))
				return;

			if (DownloadManadgerCTIntentService.isDownloading(getApplicationContext()))
				return;

			try {
				// The three sync flags come only from the screen type: action3 is off for the
				// guide browser list and map screens, action6 is on for the guide and more-panel
				// screens, and action7 is on for the trip, my-trip, trip-genius, guide and
				// more-panel screens.
				boolean action3 = true;
				if ((this instanceof BaseBrowsePoiActivity)
						|| ((this instanceof BaseGuideBrowserListActivity))
						|| ((this instanceof BaseGuideBrowserMapActivity))
						)
					action3 = false;

				boolean action6 = false;

				if ((this instanceof GuideActivity)
			            || ((this instanceof MorePanelListActivity)))
					action6 = true;

				boolean action7 = false;
				if ((this instanceof TripActivity)
			            || ((this instanceof MyTripActivity))
			            || ((this instanceof GuideActivity))
						|| ((this instanceof MorePanelListActivity))
			            || ((this instanceof TripGeniusActivity))
			            )
					action7 = true;
				// The request carries action 6 plus the three flags, and enqueueWork hands it to
				// the service. Any exception is logged rather than thrown out of onResume.
				Intent intent = new Intent(this, AutoSyncManadgerIntentService.class);
				intent.putExtra("action", 6);
				intent.putExtra("action3", action3);
				intent.putExtra("action6", action6);
				intent.putExtra("action7", action7);
				AutoSyncManadgerIntentService.enqueueWork(this, intent);
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
		}
	}

	/**
	 * Logs the user out on a background thread through AppPreferences.logout with the shared
	 * SharePostDao, after posting message 145. Whatever logout returns, including false after a
	 * logged exception, the app restarts at the splash screen unless this activity is finishing.
	 */
	public final void runSync() {
		new AsyncTask() {

		@Override
		protected Object doInBackground(Object[] params) {
			return logoutUser();
		}

		private Boolean logoutUser() {
			try {
				AppPreferences appPrefs = AppPreferences.getInstance(getApplicationContext());
				return appPrefs.logout(getApplicationContext(), SharePostDao.getInstance(getApplicationContext()));
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			postEmptyMessage(145);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (isFinishing())
				return;
			AppNavigator.startActivity(BaseMtripActivity.this, GuideContainerSplashScreenActivity.class, true);
        }

	} .execute();
}


	@Override
	public void onPause() {
		super.onPause();

		// Uses the same check as the registration in onResume, so each unregister matches an
		// earlier register.
		if (isBillingAllowed())
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver2);
	}
}
