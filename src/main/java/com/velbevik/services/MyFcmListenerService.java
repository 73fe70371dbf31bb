/*
 * Turns incoming push data messages into user notifications, choosing one of four branches by the
 * keys the payload carries: risk alerts, flight check-in actions, voyage messages, and everything
 * else. Three branches first send an ordered broadcast inside the app with a final receiver that
 * posts the notification only if no receiver changed the result code from its initial 0, so an
 * in-app receiver can suppress it; the voyage branch posts directly. Each branch logs and swallows
 * its own exceptions. A refreshed messaging token is stored and triggers a settings reset and a
 * full sync.
 */
package com.velbevik.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import org.json.JSONObject;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
	/**
	 * Reused for every flight check-in message, so extras from an earlier message remain unless
	 * overwritten.
	 */
	private final Intent alertIntent = new Intent("ba3.com.mtrip.guides");
	/**
	 * Shared by the risk and general branches; extras set by one, such as
	 * BRODCAST_INFO_BUNDLE_TITLE, stay on the intent when the other reuses it.
	 */
	private final Intent generalIntent = new Intent("ba1.com.mtrip.guides");

    @Override
	public void onMessageReceived(RemoteMessage message) {
		// Only data messages are handled; a null message or an empty data map produces no
		// notification.
		if (message == null) return;
		Map<String,String> data = message.getData();
		if(data == null || data.isEmpty()) return;
        Context context = getApplicationContext();

		// A non-empty risk_level or risk_alert takes precedence over every other key, so a payload
		// carrying both risk_alert and voyage_id goes down this branch.
		if(!StringUtils.isEmpty(StringUtils.nullToEmpty(data.get("risk_level")))
				|| !StringUtils.isEmpty(StringUtils.nullToEmpty(data.get("risk_alert")))) {
			JSONObject json = buildPayload(data);if (json == null) return;
			try {
				String adv = StringUtils.nullToEmpty(json.optString("title"));
                // The title falls back to advice when title is empty; optString yields an empty
                // string for a missing key.
                String title = StringUtils.defaultIfEmpty(adv, StringUtils.nullToEmpty(json.optString("advice")));

                String msg = StringUtils.nullToEmpty(json.optString("content"));

                // The whole payload is serialized as JSON and passed through
                // AppPreferences.getRawValue before travelling as an extra.
                generalIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(json.toString()));
				generalIntent.putExtra("fbMode", 129874346);

				// Ids range from 0 to 19, so at most 20 notifications coexist; a later message
				// drawing the same id replaces the earlier notification and, through
				// FLAG_UPDATE_CURRENT, the extras of its PendingIntent.
				int notificationId = Helpers.sRandom.nextInt(20);
				generalIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);

				// Limits delivery to receivers inside this app's own package.
				generalIntent.setPackage(context.getPackageName());
				// Null permission, no scheduler, initial code 0 and no initial data or extras; the
				// anonymous receiver runs last, after every matching receiver.
				context.sendOrderedBroadcast(generalIntent, null,
						new BroadcastReceiver() {
							@Override
							public void onReceive(Context receiverContext, Intent intent) {
								// Notify only when the result code was left unchanged
								if (getResultCode() != 0)
									return;

								// Tapping opens the splash activity as a launcher entry in a new
								// task, clearing activities above it, with the same mode, id and
								// payload extras as the broadcast.
								Intent i = new Intent(receiverContext, GuideContainerSplashScreenActivity.class);
								i.putExtra("fbMode", 129874346);
								i.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
								i.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(receiverContext).getRawValue(json.toString()));

								i.setAction(Intent.ACTION_MAIN);
								i.addCategory(Intent.CATEGORY_LAUNCHER);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

								PendingIntent pi = PendingIntent
										.getActivity(receiverContext, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
								String text = AppUtils.stripHtml(msg);
								// The collapsed text is cut: a 500-character text becomes its
								// first 350 characters plus "...", while 350 or fewer stay whole;
								// the full message is still passed as big text.
								String summary = text.length() > 350 ? text.substring(0, Math.min(text.length(), 350)) + "..." : text;

								final String CHANNEL_ID = "ALERT_CHANNEL_1";
								// Gets the notification manager for ALERT_CHANNEL_1, passing the
								// Chat string as the channel name.
								NotificationManager notificationManager = NotificationHelper.getNotificationManager(
										receiverContext,
										receiverContext.getString(R.string.Chat),
										CHANNEL_ID,
										false);
								Notification notification = NotificationHelper.createBigTextBuilder(title, summary, msg, CHANNEL_ID, receiverContext, pi).build();
								notificationManager.notify(notificationId, notification);


							}
						},
						null, 0, null, null
				);


			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		} else if("flight_online_checking".equalsIgnoreCase(data.get("twi_action"))) {
			// Reached only when neither risk key is set and twi_action equals
			// flight_online_checking, ignoring case.
			JSONObject json = buildPayload(data);if (json == null) return;
			try {
                String msg = json.optString("twi_body");
                // The title defaults to the app name string when twi_title is missing or empty.
                String title = StringUtils.defaultIfEmpty(json.optString("twi_title"), context.getString(R.string.app_icone_name));
                alertIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(json.toString()));
				alertIntent.putExtra("fbMode", 1231243569);

				int notificationId = Helpers.sRandom.nextInt(20);
				alertIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
				context.sendOrderedBroadcast(alertIntent,  null,
						new BroadcastReceiver() {
							@Override
							public void onReceive(Context receiverContext, Intent intent) {
								// Same suppression rule as the risk branch: a receiver that sets a
								// nonzero result code stops the notification.
								if (getResultCode() != 0)
									return;
								Intent i = new Intent(receiverContext, GuideContainerSplashScreenActivity.class);
								i.putExtra("fbMode", 1231243569);
								i.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
								if(json != null) {
									i.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(receiverContext).getRawValue(json.toString()));
								}

								i.setAction(Intent.ACTION_MAIN);
								i.addCategory(Intent.CATEGORY_LAUNCHER);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

								// Posts on chat_channel_1; the other three branches use
								// ALERT_CHANNEL_1.
								final String CHANNEL_ID = "chat_channel_1";
								NotificationManager notificationManager = NotificationHelper.getNotificationManager(
										receiverContext,
										receiverContext.getString(R.string.Chat),
										CHANNEL_ID,
										false);
								PendingIntent pi = PendingIntent
										.getActivity(receiverContext, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
								// Uses the plain builder, so the body gets no 350-character
								// summary step as in the risk branch.
								Notification notification = NotificationHelper.createBuilder(title, msg, CHANNEL_ID, receiverContext, pi).build();
								notificationManager.notify(notificationId, notification);
							}
						},
						null, 0, null, null
				);

			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		} else if (!StringUtils.isEmpty(StringUtils.nullToEmpty(data.get("voyage_id")))) {

			// Reached when no risk key is set, twi_action is not flight_online_checking and
			// voyage_id is non-empty; the notification is posted at once with no broadcast, so
			// nothing in the app can suppress it.
			JSONObject json = buildPayload(data);
			if (json == null) return;
			try {
				String rawTitle = json.optString("twi_title");
				String title = StringUtils.defaultIfEmpty(rawTitle, getString(R.string.app_icone_name));

				String msg = json.optString("twi_body");
				msg = StringUtils.nullToEmpty(msg);

				final String CHANNEL_ID = "ALERT_CHANNEL_1";
				// Same 0 to 19 range as the other branches; the value is both the notification id
				// and the PendingIntent request code.
				int approchingId = Helpers.sRandom.nextInt(20);
				Intent approchingIntentNotif = new Intent(context,
						GuideContainerSplashScreenActivity.class);
				approchingIntentNotif.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(json.toString()));
				approchingIntentNotif.putExtra("fbMode", 1231435694);
				// The body text also travels as BRODCAST_INFO_BUNDLE_TITLE.
				approchingIntentNotif.putExtra("BRODCAST_INFO_BUNDLE_TITLE", msg );
				approchingIntentNotif.putExtra("BRODCAST_INFO_NOTIFICATION_ID", approchingId);
				approchingIntentNotif.setAction(Intent.ACTION_MAIN);
				approchingIntentNotif.addCategory(Intent.CATEGORY_LAUNCHER);
				approchingIntentNotif
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				NotificationManager notificationManager = NotificationHelper.getNotificationManager(
						context,
						context.getString(R.string.Alert),
						CHANNEL_ID,
						false);
				PendingIntent pendingIntent = PendingIntent
						.getActivity(context, approchingId, approchingIntentNotif,
								PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = NotificationHelper.createBuilder(title, msg, CHANNEL_ID, context, pendingIntent).build();
				notificationManager.notify(approchingId, notification);


			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		} else {

			// Fallback for any other non-empty data payload.
			JSONObject json = buildPayload(data);
			if (json == null) return;
			try {

				String msg = StringUtils.nullToEmpty(json.optString("twi_body"));

				String title = StringUtils.defaultIfEmpty(json.optString("twi_title"), context.getString(R.string.app_icone_name));

				// Prefers poi_url, then url; with both missing the link is an empty string.
				String contentIntent = StringUtils.defaultIfEmpty(json.optString("poi_url"), StringUtils.nullToEmpty(json.optString("url")));
				// The message is dropped when title, body and link are all empty.
				if (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(msg) || !StringUtils.isEmpty(contentIntent)) {
					// Mode 54763 goes with a non-empty link that AppUtils.isValidUri accepts;
					// anything else, including an empty link, gets 890345.
					final int mode = (!StringUtils.isEmpty(contentIntent) && AppUtils.isValidUri(contentIntent) ? 54763 : 890345 ) ;
					generalIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(json.toString()));
					generalIntent.putExtra("fbMode", mode);
					generalIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", msg);
					int notificationId = Helpers.sRandom.nextInt(20);
					generalIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
					// Packs the id and link as id###link: id 4 and link poi/12 give "4###poi/12",
					// and an empty link gives "4###".
					generalIntent.putExtra("BRODCAST_INFO_INTENT", notificationId + "###" + contentIntent);
					context.sendOrderedBroadcast(generalIntent, null,
							new BroadcastReceiver() {
								@Override
								public void onReceive(Context receiverContext, Intent intent) {
									// Same suppression rule as the earlier branches.
									if (getResultCode() != 0)
										return;

									Intent i = new Intent(receiverContext, GuideContainerSplashScreenActivity.class);
									i.putExtra("fbMode", mode);
									i.putExtra("BRODCAST_INFO_BUNDLE_TITLE", msg);
									i.putExtra("BRODCAST_INFO_INTENT", notificationId + "###" + contentIntent);
									i.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
									if(json != null) {
										i.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(receiverContext).getRawValue(json.toString()));
									}

									i.setAction(Intent.ACTION_MAIN);
									i.addCategory(Intent.CATEGORY_LAUNCHER);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


									PendingIntent pendingIntent = PendingIntent
											.getActivity(receiverContext, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

									final String CHANNEL_ID = "ALERT_CHANNEL_1";
									NotificationManager notificationManager = NotificationHelper.getNotificationManager(
											receiverContext,
											receiverContext.getString(R.string.Alert),
											CHANNEL_ID,
											false);

									Notification notification = NotificationHelper.createBuilder(title, msg, CHANNEL_ID, receiverContext, pendingIntent)
									.build();
									notificationManager.notify(notificationId, notification);

								}
							},
							null, 0, null, null
					);
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		}
	}

	/**
	 * Returns null for a null or empty map, otherwise a JSON object built from the map's entries.
	 */
	private static JSONObject buildPayload(Map<?, ?> data)
	{
		if(data == null || data.isEmpty()) return null;
		return new JSONObject(data);
	}

	/**
	 * Acts only when the new token differs from the stored one, ignoring case; the stored default
	 * is empty, so the first non-empty token always counts as new. A change stores the token,
	 * resets AppSettings, requests a full sync and clears KEY_HAS_NOTIF_SENDED.
	 */
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		try {
            Context context = getApplicationContext();
            AppPreferences cp = AppPreferences.getInstance(context);
            String uftKey = "UFT_WEROIGER";
            String oldToken = cp.getString(uftKey, "");
            if (!StringUtils.nullToEmpty(oldToken).equalsIgnoreCase(s)) {
                cp.writeStringPref(uftKey, s);

                AppSettings.reset();
                SyncScheduler.requestFullSync(context);

                cp.writeBoolean("KEY_HAS_NOTIF_SENDED", false);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

}
