/*
 * Shared base for screens that react to notification broadcasts on the "ba1.com.mtrip.guides"
 * action. The receiver switches on the fbMode extra and opens chats, message or rating dialogs,
 * risk alerts, trip and guide screens, or a web page for an ancillary item. onResume registers the
 * receiver and asks NotificationIntentService for pending checks, and onPause unregisters it.
 * initBilling replays the same dialogs when the activity was launched with one of those fbMode
 * values. Most payloads are read through AppPreferences.getRawText, using the key in the
 * BRODCAST_INFO_NOTIFICATION_RD extra, and then parsed as JSON or shown as text.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.guides.R;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.ChatConversationFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.NonCancelableMessageDialog;
import com.velbevik.view.fragment.risk.RiskAlertDialog;
import com.velbevik.view.fragment.picker.ContactOptionsDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.travel.TravelActions;
import android.os.AsyncTask;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.view.guide.GuideTasks;
import com.velbevik.view.web.WebViewDialog;

public abstract class BaseParseActivity extends BaseMainMtripActivity {

	private IntentFilter intentFilter = new IntentFilter("ba1.com.mtrip.guides");

	/**
	 * Each handled mode first sets the broadcast result code to RESULT_OK, which the sender of an
	 * ordered broadcast can read to learn that an open screen took it. Unknown modes leave the
	 * result untouched.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			int fbMode = intent.getIntExtra("fbMode", -1);
			switch (fbMode) {
				case 123124356:
					setResultCode(Activity.RESULT_OK);
					ChatConversationFragment.showConversation(getSupportFragmentManager(),
							intent.getStringExtra("BRODCAST_INFO_TI_INTENT"),
							intent.getStringExtra("BRODCAST_INFO_VI_INTENT"));
					break;
				case 890345:
					setResultCode(Activity.RESULT_OK);
					showDialog(intent, fbMode);
					break;
				case 11256:
					setResultCode(Activity.RESULT_OK);
					showRatingDialog();
					break;
				case 54763:
					setResultCode(Activity.RESULT_OK);
					showDialog(intent, fbMode);
					break;
				case 171255:
					setResultCode(Activity.RESULT_OK);
					showDialog(intent, fbMode);
					break;
				case 129874346:
					setResultCode(Activity.RESULT_OK);
					FragmentManager supportFragmentManager = getSupportFragmentManager();
					// The risk text is looked up from the key carried in the intent, not taken
					// from the intent directly.
					String riskMessage = AppPreferences.getInstance(getApplicationContext()).getRawText(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
					getApplicationContext();
					RiskAlertDialog.showRiskAlert(supportFragmentManager, riskMessage);
					break;
				case 11251125:
					setResultCode(Activity.RESULT_OK);
					try {
						String message = AppPreferences.getInstance(getApplicationContext()).getRawText(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
						final JSONObject jsonObj = new JSONObject(message);
						final int voyageId = StringUtils.parseIntOrDefault(jsonObj.optString("voyage_id"), -1);
						final String actionItem = jsonObj.optString("action_item");
						if (actionItem.startsWith("mtrip://ancillary/")) {
							final String ancillaryId = actionItem.substring(18);
							new AncillaryPageTask(BaseParseActivity.this, ancillaryId).execute();
						} else if (actionItem.startsWith("mtrip://contact/")) {
							ContactOptionsDialog.showContactDialog(getSupportFragmentManager());
						} else if (actionItem.startsWith("mtrip://guide/")) {
							TravelActions.openTripOrGuide(BaseParseActivity.this, R.id.guideRL, actionItem.substring(14), false, jsonObj.optInt("destination_id_mtrip"),
									voyageId, -1, -1, null, false);
						} else {
							String key = jsonObj.optString("action");
							// open_segment opens the transport when both ids are positive.
							// Otherwise it falls back to a positive accommodation id, and it does
							// nothing if neither is set.
							if ("open_segment".equalsIgnoreCase(key)) {
								int transportId = StringUtils.parseIntOrDefault(jsonObj.optString("transport_id"), -1);
								if (voyageId > 0 && transportId > 0) {
									TravelActions.showVoyageTransport(BaseParseActivity.this, voyageId, transportId);
								} else {
									int accommodationId = StringUtils.parseIntOrDefault(jsonObj.optString("accommodation_id"), -1);
									if (accommodationId > 0) {
										TravelActions.launchSync(accommodationId, voyageId, BaseParseActivity.this);
									}
								}
							} else if ("open_web_link".equalsIgnoreCase(key)) {
								NonCancelableMessageDialog.showWithParcelable(getSupportFragmentManager(), getString(R.string.Later), getString(R.string.Open_link),
										intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), 230894, intent,
										actionItem);
							} else if ("open_subject".equalsIgnoreCase(key)) {
								// The subject id is whatever follows the first 16 characters of
								// action_item. A non-numeric value throws and ends up in the catch
								// below.
								TravelActions.downloadGuideData(BaseParseActivity.this, voyageId, Integer.valueOf(actionItem.substring(16)), jsonObj.optString("guide_sku"), false);
							} else if ("open_tours_activities".equalsIgnoreCase(key)) {
								TravelActions.downloadGuideData(BaseParseActivity.this, voyageId, -1, actionItem, true);
							} else if (voyageId > 0)
								GuideActions.saveTourAndOpen(voyageId, BaseParseActivity.this);
							}
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
					break;
				case 1231243569:
					setResultCode(Activity.RESULT_OK);
					// Shows the voyage dialog when both ids are positive and opens the trip when
					// only the voyage id is. With no positive voyage id, the payload is shown as a
					// plain OK message (mode 890345).
					try {
						String message = AppPreferences.getInstance(getApplicationContext()).getRawText(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
						final JSONObject jsonObj = new JSONObject(message);
						int transportId = StringUtils.parseIntOrDefault(jsonObj.optString("transport_id"), -1);
						int voyageId = StringUtils.parseIntOrDefault(jsonObj.optString("voyage_id"), -1);
						if (voyageId > 0 && transportId > 0) {
							TravelActions.showVoyageDialog(BaseParseActivity.this, voyageId, transportId);
						} else if (voyageId > 0)
							GuideActions.saveTourAndOpen(voyageId, BaseParseActivity.this);
						else
							showDialog(intent, 890345);
						} catch (Exception e) {
						AppUtils.logError(e, false);
						}
					break;
				case 1231435694:
					setResultCode(Activity.RESULT_OK);
					// Same routing as the previous case, except that positive voyage and transport
					// ids open the transport screen instead of the voyage dialog.
					try {
						String message = AppPreferences.getInstance(getApplicationContext()).getRawText(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
						final JSONObject jsonObj = new JSONObject(message);
						int transportId = StringUtils.parseIntOrDefault(jsonObj.optString("transport_id"), -1);
						int voyageId = StringUtils.parseIntOrDefault(jsonObj.optString("voyage_id"), -1);
						if (voyageId > 0 && transportId > 0) {
							TravelActions.showVoyageTransport(BaseParseActivity.this, voyageId, transportId);
						} else if (voyageId > 0)
							GuideActions.saveTourAndOpen(voyageId, BaseParseActivity.this);
						else
							showDialog(intent, 890345);
						} catch (Exception e) {
						AppUtils.logError(e, false);
						}
					break;
				case 112564:
					setResultCode(Activity.RESULT_OK);
					showCancelDialog(intent);
					break;
				case 1122356:
					setResultCode(Activity.RESULT_OK);
					NonCancelableMessageDialog.showWithParcelable(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Route),
							getString(R.string.It_s_time_to_head_back_to_your_ship__), R.string.It_s_time_to_head_back_to_your_ship__,
        					intent, null);
					break;
			case 1125:
					setResultCode(Activity.RESULT_OK);
					showDialog(intent, fbMode);
					break;
				case 399:
					setResultCode(Activity.RESULT_OK);
					showDialog(intent, fbMode);
					break;
			}
		}
	};

	@Override
	public void onDialogCancelled(int id, String figId, Object argX) {
		// Cancelling the dialog with id 171255 passes its figId to
		// CheckingFlightReceiver.openFromJson. Every other id goes to the parent handler.
		if (id == 171255) {
			CheckingFlightReceiver.openFromJson(figId, this);
		} else
			super.onDialogCancelled(id, figId, argX);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
		intentFilter = null;
	}


	@Override
	protected void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		if (!isBillingAllowed())
			return;

		Intent intent = getIntent();
		if (intent != null) {
			int fbMode = intent.getIntExtra("fbMode", -1);
			if (fbMode == 54763
				|| fbMode == 890345
				|| fbMode == 171255)
				showDialog(intent, fbMode);
			else if (fbMode == 1231256)
				showRatingDialog();
			else if (fbMode == 112564)
				showCancelDialog(intent);
		}

	}

	protected final void showDialog(Intent intent, int dialogType) {
		// Mode 399 expects BRODCAST_INFO_INTENT to hold two integers joined by "###". For
		// "12###34" it starts the geofence result screen with _id 12 and ZSUBJECT_ZIDMTRIP 34,
		// passes this activity's launch intent as KY_PARENT_INTENT, and finishes this screen.
		if (dialogType == 399) {
			final String arg = intent.getStringExtra("BRODCAST_INFO_INTENT");
			String[] arr = arg.split("###");

			final Intent actionIntent = new Intent(this, BrowseResultPoiGeofenceActivity.class);
			actionIntent.putExtra("fbMode", 399);
			actionIntent.putExtra("_id", Integer.valueOf(arr[0]));
			actionIntent.putExtra("ZSUBJECT_ZIDMTRIP", Integer.valueOf(arr[1]));
			actionIntent.putExtra("KY_PARENT_INTENT", getIntent());
			startActivity(actionIntent);
			finish();
			} else {
			int notificationID = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);

			// The tag is "dialog" + mode + "_" + notification id. Mode 54763 with id 7 gives
			// "dialog54763_7", and a missing id gives "dialog54763_-1".
			String dialogFigId = "dialog" + dialogType + "_" + notificationID;
			String message = AppPreferences.getInstance(getApplicationContext()).getRawText(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));

			// 171255 gets a Later/Open dialog under its own id, and 890345 a single OK message.
			// Every other mode, such as 54763 or 1125, gets a Later/Open dialog under id 54763.
			if (dialogType == 171255) {
				AppNavigator.showDialogFragment(getSupportFragmentManager(), getString(R.string.Later), getString(R.string.Open_verb),
						intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), dialogType, message, false, dialogFigId, false);
			} else if (dialogType == 890345) {
				MessageDialog.showWithTag(getSupportFragmentManager(), getString(R.string.OK), intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
	        		dialogType, message, dialogFigId);
			} else {
				AppNavigator.showDialogFragment(getSupportFragmentManager(), getString(R.string.Later), getString(R.string.Open_verb),
						intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), 54763, message, false, dialogFigId, false);
			}
		}
	}

    protected final void showRatingDialog() {
		// No rating prompt on the review list screen itself.
		if (!(this instanceof UserReviewListActivity))
			AppNavigator.showMessageDialog(getSupportFragmentManager(), getString(R.string.Rate_it__),
					getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__),
					R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
	}

	protected void showCancelDialog(Intent intent) {
        // The body text comes from the body_key extra, and the whole intent travels with the
        // dialog under id 734522534.
        NonCancelableMessageDialog.showWithParcelable(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Open_verb),
        				intent.getStringExtra("body_key"), 734522534,
        				intent, null);
	}

	@Override
	public void onResume() {
		super.onResume();

		getClass().getName();
		new Diagnostics();

		if (isBillingAllowed()) {
			// RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app. The
			// AndroidX core in the build (1.1) lacks ContextCompat.registerReceiver, so the platform
			// call is made where it takes flags (API 26).
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else registerReceiver(receiver, intentFilter);
			// Runs on every resume that registers the receiver, so checks are requested while the
			// screen can still receive their broadcasts.
			NotificationIntentService.sendPendingCheck(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (isBillingAllowed())
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {}
	}

    /**
     * Looks up an ancillary item's URL in the background and shows it in a WebViewDialog when the
     * URL comes back non-empty. It holds the activity directly and checks isFinishing before
     * showing anything.
     */
    static final class AncillaryPageTask extends AsyncTask {

    	private final String ancillaryId;
    	private final BaseParseActivity activity;
    	AncillaryPageTask(BaseParseActivity baseParseActivity, final String s) {
    		super();
    		activity = baseParseActivity;
    		ancillaryId = s;
    	}

    	@Override
    	protected Object doInBackground(Object[] params) {
    		return fetchHtml();
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		String whishlistUrl = (String) result;
    		super.onPostExecute(whishlistUrl);

    		if (activity.isFinishing())
    			return;

    		if (!StringUtils.isEmpty(whishlistUrl))
    			WebViewDialog.showDialog(activity.getSupportFragmentManager(), -1, whishlistUrl, true, true, false);
    	}

    	/**
    	 * Takes the url field of the ancillary record for ancillaryId and appends booking
    	 * parameters through GuideTasks. Any exception is logged and yields null, which
    	 * onPostExecute skips.
    	 */
    	private String fetchHtml() {
    		try {
    			SharePostDao sharePostDao = SharePostDao.getInstance(activity.getApplicationContext());
    			String content = AncillaryQueries.getAncillary(ancillaryId, SharePostDao.getInstance(activity.getApplicationContext())).url;
    			content = GuideTasks.appendBookingParams(sharePostDao, content);
    			return content;
    		} catch (Exception e) {
    			AppUtils.logError(e, false);
    		}
    		return null;
    	}
    }
}
