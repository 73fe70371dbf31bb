/*
 * Schedules and delivers flight online check-in reminders. scheduleCheckInAlarms reads transport
 * rows from the database and sets one exact elapsed-time alarm for each transport that has a
 * check-in URL, timed to when its pre-check-in window opens. When that alarm fires, onReceive
 * posts a notification that opens the check-in page in a web view. It also sets a second alarm
 * that removes the notification one hour after departure. The reminder intents share a custom
 * filterEquals, so comparisons made through these objects match by action, and boot completion
 * enqueues an EventIntentService action.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.velbevik.cursor.GuideActions;
import com.velbevik.database.Database;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AlarmHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.travel.TravelActions;
import com.velbevik.view.web.InternalWebViewActivity;

import org.json.JSONObject;

import java.util.Objects;

public class CheckingFlightReceiver extends BroadcastReceiver {


    public static void scheduleCheckInAlarms(Database databaseHandler) {
        Cursor cursor = null;
        try {
            // Each row is one transport. The columns read are 0 departure, 1 arrival, 2
            // destination name, 3 transport id, 7 start date, 8 check-in URL, 9 voyage id and 10
            // airline JSON.
            cursor = TripQueries.loadTransportDestinations(databaseHandler);
            while (cursor != null && cursor.moveToNext()) {
                long startDate = cursor.getLong(7);

                // Seconds until departure, which turns negative once the departure has passed.
                long dateDiff = EventIntentService.getGmtTimeDiff(startDate);

                // The default lead time is 24 hours before departure. When column 10 holds JSON,
                // the airline-specific value replaces it; that JSON is parsed before the
                // past-departure check below.
                int delayedHours = 24;
                String translations = cursor.getString(10);
                if (!StringUtils.isEmpty(translations)) {
                    delayedHours = AirlineCheckInLinks.getPreCheckInHours(new JSONObject(translations));
                }

                // Departures already in the past get no alarm.
                if (dateDiff < 0) {
                    continue;
                }
                double dateDiffInHours = (dateDiff / 60.00) / 60.00;
                // If fewer hours are left than the lead time, the window is already open and no
                // alarm is set. For example, 20 hours left with a 24-hour lead is skipped.
                if (dateDiffInHours < delayedHours) {
                    continue;
                }

                int delayedSeconds = (delayedHours * 60) * 60;
                // The trigger is the moment the window opens plus one minute, on the
                // elapsed-realtime clock. With 100,000 s left and a 24-hour lead, (100,000 −
                // 86,400) × 1,000 = 13,600,000 ms, plus 60,000 ms, is added to the current elapsed
                // time. The int delayedSeconds is promoted to long by dateDiff.
                long timeDiffMs = ((dateDiff - delayedSeconds) * 1000) + SystemClock.elapsedRealtime() + 60000;
                String onlineCheckinUrl = cursor.getString(8);

                // Rows without a check-in URL get no alarm, since the notification would have
                // nothing to open.
                if (!StringUtils.isEmpty(onlineCheckinUrl)) {
                    Context context = databaseHandler.context;
                    String destName = cursor.getString(2);
                    String arrivalDest = cursor.getString(1);
                    String departureDest = cursor.getString(0);
                    int transporId = cursor.getInt(3);
                    int voyageId = cursor.getInt(9);

                    Intent intent = buildCheckInIntent(context);
                    intent.putExtra("TITLE_KEY", context.getString(R.string.app_icone_name));
                    // The body joins the destination name, arrival and departure around a plane
                    // emoji, then puts the localized availability text on a new line. Null names
                    // become empty strings.
                    intent.putExtra("body_key", String.format("%s %s ✈️ %s:\n%s", StringUtils.nullToEmpty(destName), StringUtils.nullToEmpty(arrivalDest), StringUtils.nullToEmpty(departureDest),
                            context.getString(R.string.Online_check_in_is_now_available)));
                    // These extra keys must match the ones read back in the CFR branch of
                    // onReceive; renaming a key on only one side makes the read return its
                    // default.
                    intent.putExtra("TRANSPORT_ID_KET", transporId);
                    intent.putExtra("ONLINE_CHECKING_URL", onlineCheckinUrl);
                    intent.putExtra("START_DATE_TZR", startDate);
                    intent.putExtra("VOYAGE_ID", voyageId);

                    AlarmManager alarmSvc = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The request code is the transport id. Extras take no part in intent
                    // equality, so the id is what keeps one pending alarm per transport.
                    // FLAG_UPDATE_CURRENT refreshes the extras when the same transport is
                    // scheduled again.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, transporId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AppUtils.setExactAlarm(alarmSvc, AlarmManager.ELAPSED_REALTIME_WAKEUP, timeDiffMs, alarmIntent);
                }
            }

        } catch (Exception e) {
            // Any exception, including malformed JSON in column 10, ends the loop, so the
            // remaining rows are not scheduled. The cursor is still closed in finally.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Reminder intent aimed at this receiver, with the package name plus .action.CFR as its
     * action.
     */
    private static Intent buildCheckInIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.CFR");
    }

    /**
     * Builds an anonymous Intent subclass whose filterEquals treats any intent with the same
     * action as equal, so a comparison made through this object ignores component, data and
     * extras.
     */
    private static Intent buildActionIntent(Context context, String action) {
        return new Intent(context, CheckingFlightReceiver.class) {
            @Override
            public final boolean filterEquals(Intent subject) {
                if (subject == null) {
                    return false;
                }
                // A positive VOYAGE_ID that matches returns true early, but equal actions give
                // true either way. Only intents with a different action fall through to the
                // standard Intent comparison.
                int voyageId = subject.getIntExtra("VOYAGE_ID", -1);
                boolean b = Objects.equals(action, subject.getAction());
                if (b && voyageId > 0) {
                    int oldTourId = getIntExtra("VOYAGE_ID", -1);
                    if (voyageId == oldTourId) {
                        return true;
                    }
                }
                if (b) {
                    return true;
                }
                return super.filterEquals(subject);
            }
        }.setAction(action);
    }

    /**
     * Intent for the .action.CFRL variant, which onReceive handles in its own branch.
     */
    private static Intent buildCheckInLastIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.CFRL");
    }

    /**
     * Despite its name, this schedules nothing: it cancels both the CFR and CFRL alarms through
     * AlarmHelper, using action-keyed intents that carry no voyage id.
     */
    public static void scheduleReminders(Context context) {
        AlarmHelper.cancelAlarm(buildCheckInIntent(context), context);
        AlarmHelper.cancelAlarm(buildCheckInLastIntent(context), context);
    }

    /**
     * Performs the same two cancellations, but each intent carries the given VOYAGE_ID, and the
     * CFRL intent is cancelled first.
     */
    public static void scheduleVoyageReminders(Context context, int voyageId) {
        AlarmHelper.cancelAlarm(buildCheckInLastIntent(context).putExtra("VOYAGE_ID", voyageId), context);
        AlarmHelper.cancelAlarm(buildCheckInIntent(context).putExtra("VOYAGE_ID", voyageId), context);
    }

    public static void openFromJson(String json, BaseParseActivity baseParseActivity) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing or non-numeric transport_id or voyage_id becomes -1.
            int transporId = StringUtils.parseIntOrDefault(jsonObject.optString("transport_id"), -1);
            int voyageId = StringUtils.parseIntOrDefault(jsonObject.optString("voyage_id"), -1);
            // If both ids are positive, the specific transport of the voyage opens. If only the
            // voyage id is positive, the voyage opens through GuideActions. Otherwise nothing
            // happens.
            if (voyageId > 0 && transporId > 0) {
                TravelActions.showVoyageTransport(baseParseActivity, voyageId, transporId);
            } else {
                if (voyageId > 0) {
                    GuideActions.saveTourAndOpen(voyageId, baseParseActivity);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        // Actions are compared case-insensitively against the package name plus a suffix, the same
        // strings the builders set.
        String cancelNotificationACtion = context.getPackageName() + ".action.CANCEL_NOTIFICATION";
        if (cancelNotificationACtion.equalsIgnoreCase(intent.getAction())) {
            // This action is sent by the alarm from scheduleCancelAlarm. If the id is absent,
            // cancelById receives -1.
            int notifId = intent.getIntExtra("NOTIFICATION_ID", -1);
            NotificationHelper.cancelById(context, notifId);
        } else if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            // Alarms set through AlarmManager are cleared by a reboot, so boot completion enqueues
            // EventIntentService action 10.
            EventIntentService.enqueueAction(context, 10);
        } else if ((context.getPackageName() + ".action.CFR").equalsIgnoreCase(intent.getAction())) {
            String titleKey = intent.getStringExtra("TITLE_KEY");

            String bodyKey = intent.getStringExtra("body_key");
            long startDate = intent.getLongExtra("START_DATE_TZR", -1);
            // The transport id doubles as the notification id, so a repeat reminder for the same
            // transport replaces the notification already shown instead of adding another.
            int idNotification = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            String onlineCheckUrl = intent.getStringExtra("ONLINE_CHECKING_URL");

            // The web view target loads the check-in URL under the reminder title. The transport
            // id is sent as both TRANSPORT_ID_KET and NOTIFICATION_ID.
            Intent bookingIntent = new Intent(context, InternalWebViewActivity.class);
            bookingIntent.putExtra("fbMode", 1125);
            bookingIntent.putExtra("TRANSPORT_ID_KET", idNotification);
            bookingIntent.putExtra("NOTIFICATION_ID", idNotification);
            bookingIntent.putExtra("url_web_view_key", onlineCheckUrl);
            bookingIntent.putExtra("title_key", titleKey);
            bookingIntent.putExtra("is_load_web_view_key", true);


            bookingIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyKey);

            // The transport id and the URL are joined with a ### separator into a single string
            // extra.
            String voyageIntent = idNotification + "###" + onlineCheckUrl;
            bookingIntent.putExtra("BRODCAST_INFO_INTENT", voyageIntent);

            PendingIntent pendingIntent = NotificationHelper.createPendingIntent(context, bookingIntent, 0);

            String alert = context.getString(R.string.Alert);
            // Tapping the notification and tapping its Online check-in action both use the same
            // pending intent.
            NotificationHelper.getNotificationManager(context, alert, "ALERT_CHANNEL_1", true)
                    .notify(idNotification,
                            NotificationHelper.createBuilder(
                                    titleKey,
                                    bodyKey,
                                    "ALERT_CHANNEL_1",
                                    context, pendingIntent)
                                    .addAction(R.drawable.flight_notification, context.getString(R.string.Online_check_in), pendingIntent)
                                    .build());


            // The target is one hour (3,600,000 ms) after the start date. If that moment has
            // passed, diff is negative and the cancel alarm's trigger time falls at or before now.
            long diff = EventIntentService.getGmtTimeDiff(startDate + 3600000L);
            // diff is in seconds, as in scheduleCheckInAlarms.
            long delayAfterFlight = SystemClock.elapsedRealtime() + diff * 1000;
            scheduleCancelAlarm(context, idNotification, delayAfterFlight);

        } else if ((context.getPackageName() + ".action.CFRL").equalsIgnoreCase(intent.getAction())) {
            // This branch mirrors CFR but carries no check-in URL. Instead, voyage_id and
            // transport_id go into a JSON string that is passed through getRawValue.
            String titleKey = intent.getStringExtra("TITLE_KEY");
            String bodyKey = intent.getStringExtra("body_key");
            long startDate = intent.getLongExtra("START_DATE_TZR", -1);
            int idNotification = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            Intent bookingIntent = new Intent(context, InternalWebViewActivity.class);
            bookingIntent.putExtra("fbMode", 171255);
            bookingIntent.putExtra("TRANSPORT_ID_KET", idNotification);
            bookingIntent.putExtra("NOTIFICATION_ID", idNotification);
            bookingIntent.putExtra("title_key", titleKey);
            bookingIntent.putExtra("is_load_web_view_key", true);
            JSONObject jsonObject = new JSONObject();
            try {
                // If VOYAGE_ID is missing, -1 goes into the JSON.
                int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
                jsonObject.put("voyage_id", voyageId);
                jsonObject.put("transport_id", idNotification);
                bookingIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(jsonObject.toString()));
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }

            bookingIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyKey);
            bookingIntent.putExtra("TRANSPORT_ID_KET", idNotification);
            bookingIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(jsonObject.toString()));

            PendingIntent pendingIntent = NotificationHelper.createPendingIntent(context, bookingIntent, 0);

            String alert = context.getString(R.string.Alert);
            NotificationHelper.getNotificationManager(context, alert, "ALERT_CHANNEL_1", true)
                    .notify(idNotification,
                            NotificationHelper.createBuilder(
                                    titleKey,
                                    bodyKey,
                                    "ALERT_CHANNEL_1",
                                    context, pendingIntent)
                                    .addAction(R.drawable.flight_notification, context.getString(R.string.Online_check_in), pendingIntent)
                                    .build());

            long diff = EventIntentService.getGmtTimeDiff(startDate + 3600000L);
            // diff is in seconds, as in scheduleCheckInAlarms.
            long delayAfterFlight = SystemClock.elapsedRealtime() + diff * 1000;
            scheduleCancelAlarm(context, idNotification, delayAfterFlight);
        }
    }

    /**
     * Sets an alarm that later sends .action.CANCEL_NOTIFICATION back to this receiver to remove
     * the reminder with the same id. The request code is the transport id, but the different
     * action keeps this a separate pending intent from the CFR alarm. FLAG_ONE_SHOT lets it be
     * sent once.
     */
    private static void scheduleCancelAlarm(Context context, int idNotification, long delayAfterFlight) {
        AlarmManager alarmSvc = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent cancelNotificationsIntent = new Intent(context, CheckingFlightReceiver.class);
        cancelNotificationsIntent.setAction(context.getPackageName() + ".action.CANCEL_NOTIFICATION");
        cancelNotificationsIntent.putExtra("NOTIFICATION_ID", idNotification);
        PendingIntent cancelAlarmIntent = PendingIntent.getBroadcast(context, idNotification, cancelNotificationsIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        AppUtils.setExactAlarm(alarmSvc, AlarmManager.ELAPSED_REALTIME_WAKEUP, delayAfterFlight, cancelAlarmIntent);
    }


}
