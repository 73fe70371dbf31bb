/*
 * Schedules and posts reminders that fire a set number of minutes before planned trip activities.
 * scheduleVisitNotifications reads activity rows and works out each event's date and time from a
 * base date, a day number and a 12-hour time string. It then sets one exact elapsed-time alarm per
 * row, carrying a localized message and a nested intent that describes the trip screen to open.
 * onReceive turns that alarm into a notification that opens GuideVoyageActivity, and
 * showVisitFromIntent later unpacks the nested intent to navigate. Boot completion enqueues two
 * EventIntentService actions.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.velbevik.database.Database;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AlarmHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.TravelActions;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class EventVisitReceiver extends BroadcastReceiver {

    /**
     * Despite its name, this sends nothing: it cancels the EVR alarm through AlarmHelper using an
     * action-only intent.
     */
    public static void sendVisitBroadcast(Context context) {
        AlarmHelper.cancelAlarm(buildVisitIntent(context), context);
    }

    private static Intent buildVisitIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.EVR");
    }


    /**
     * filterEquals returns true for any intent with the same action; a matching positive VOYAGE_ID
     * returns early with the same result. Intents with a different action fall back to the
     * standard comparison.
     */
    private static Intent buildActionIntent(Context context, String action) {
        return new Intent(context, EventVisitReceiver.class) {
            @Override
            public final boolean filterEquals(Intent subject) {
                if (subject == null) {
                    return false;
                }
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
     * Performs the same cancellation, with the voyage id attached as VOYAGE_ID.
     */
    public static void sendVisitBroadcastForVoyage(Context context, int voyageId) {
        AlarmHelper.cancelAlarm(buildVisitIntent(context).putExtra("VOYAGE_ID", voyageId), context);
    }


    public static void scheduleVisitNotifications(Database databaseHandler) {
        Cursor cursor = null;
        try {
            AppPreferences prefs = AppPreferences.getInstance(databaseHandler.context);
            // Stays empty when no locale is set, which makes the translation lookup below skip.
            String deviceLanguage = "";
            if (prefs.locale != null) {
                deviceLanguage = prefs.locale.getLanguage();
            }
            // The columns read are 0 base date, 1 day number, 2 start time, 3 activity name, 4
            // notification id, 5 reminder JSON, 6 voyage id, 7 travel type, 8 app name, 9 dest pk,
            // 10 current dest id and 11 organize flag.
            cursor = TripQueries.loadVisitReminders(databaseHandler);
            // One Calendar is reused for every row, and each row first resets it from its own base
            // date.
            Calendar calendar = Calendar.getInstance();
            // The pattern is 12-hour, so "2:30 PM" parses to 14:30.
            // AM/PM markers follow the app locale.
            SimpleDateFormat sdfTime12 = new SimpleDateFormat("h:mm a", AppPreferences.getLocale(databaseHandler.context));
            while (cursor != null && cursor.moveToNext()) {
                // Each row has its own try, so a bad row is logged and skipped while the remaining
                // rows continue.
                try {
                    String travelActivity = cursor.getString(5);
                    if (StringUtils.isEmpty(travelActivity)) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject(travelActivity);
                    // The JSON minutes value is converted to seconds so it can be compared with
                    // the seconds-based time diff; 30 minutes gives 1,800. Rows with missing or
                    // zero minutes are skipped.
                    long minutesDelayed = 60 * jsonObject.optLong("minutes");
                    if (minutesDelayed <= 0) {
                        continue;
                    }

                    int idNotifs = cursor.getInt(4);
                    long dateTs = cursor.getLong(0);
                    dateTs = StringUtils.toLocalTime(dateTs, true);
                    calendar.setTimeInMillis(dateTs);
                    int eventCityDay = cursor.getInt(1);
                    // Day numbers start at 1, so day 3 moves the date forward by two days.
                    // Calendar.add with DAY_OF_WEEK shifts whole days and carries across week and
                    // month boundaries.
                    if (eventCityDay > 1) {
                        calendar.add(Calendar.DAY_OF_WEEK, eventCityDay - 1);
                    }

                    String timeStart = cursor.getString(2);
                    if (!StringUtils.isEmpty(timeStart)) {
                        // Only the hour and minute come from the parsed time; its date part is
                        // discarded, and the seconds stay as they were on the base date. A string
                        // that fails to parse throws a ParseException, and the row is skipped.
                        Date dt = sdfTime12.parse(timeStart);
                        if (dt != null) {
                            Calendar calendarSaved = Calendar.getInstance();
                            calendarSaved.setTimeInMillis(dt.getTime());
                            calendar.set(Calendar.HOUR_OF_DAY, calendarSaved.get(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, calendarSaved.get(Calendar.MINUTE));
                        }
                    }
                    long eventTimeDiff = EventIntentService.getGmtTimeDiff(calendar.getTimeInMillis());
                    // Events already in the past, or closer than the lead time, get no alarm.
                    if (eventTimeDiff < 0 || eventTimeDiff < minutesDelayed) {
                        continue;
                    }
                    // The alarm fires one lead time before the event. With 7,200 s left and a
                    // 30-minute lead, it fires (7,200 − 1,800) × 1,000 = 5,400,000 ms from now on
                    // the elapsed clock.
                    long eventDateTimeMs = SystemClock.elapsedRealtime() + ((eventTimeDiff - minutesDelayed) * 1000);


                    String msg = null;
                    // The translation keyed by the device language is preferred. The plain text
                    // field is used when no such entry exists or the entry is empty.
                    if (jsonObject.has("translations")) {
                        JSONObject translations = jsonObject.optJSONObject("translations");
                        if (translations != null && translations.length() > 0) {
                            if (!StringUtils.isEmpty(deviceLanguage) && translations.has(deviceLanguage)) {
                                msg = translations.optString(deviceLanguage);
                            }
                        }
                    }
                    if (StringUtils.isEmpty(msg)) {
                        msg = StringUtils.nullToEmpty(jsonObject.optString("text"));
                    }

                    // Intent with no target that only carries data. It travels inside the alarm
                    // intent as VIEW_INTENT and is read back by showVisitFromIntent.
                    Intent visitIntent = new Intent();
                    String travelType = cursor.getString(7);
                    visitIntent.putExtra("APP_NAME", cursor.getString(8));
                    // The row counts as an organized trip when column 11 is positive or the travel
                    // type equals default_new, ignoring case.
                    visitIntent.putExtra("IS_ORGANIZETRIP", cursor.getInt(11) > 0 || "default_new".equalsIgnoreCase(travelType));
                    visitIntent.putExtra("CURRENT_DEST_ID", cursor.getInt(10));
                    visitIntent.putExtra("VOYAGE_ID", cursor.getInt(6));
                    visitIntent.putExtra("DAY_NUMBER", eventCityDay);
                    visitIntent.putExtra("DEST_PK", cursor.getInt(9));
                    visitIntent.putExtra("TRAVEL_TYPE", travelType);
                    Context context = databaseHandler.context;
                    // Fills the [Activity Name] and [minutes] placeholders, using the original
                    // minutes value rather than the seconds figure. A null activity name makes
                    // replace throw, and the row is skipped.
                    String body = msg.replace("[Activity Name]", cursor.getString(3))
                            .replace("[minutes]", "" + jsonObject.optLong("minutes"));


                    int voyageId = cursor.getInt(6);
                    Intent evIntent = buildVisitIntent(context);
                    evIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", idNotifs);
                    evIntent.putExtra("TITLE_KEY", context.getString(R.string.app_icone_name));
                    evIntent.putExtra("body_key", body);
                    evIntent.putExtra("VOYAGE_ID", voyageId);
                    evIntent.putExtra("VIEW_INTENT", visitIntent);
                    // A fixed NOTIFICATION_ID is shared by all visit alarms, while
                    // BRODCAST_INFO_NOTIFICATION_ID carries the per-row id.
                    evIntent.putExtra("NOTIFICATION_ID", 132431);

                    AlarmManager alarmSvc = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The request code is the row's notification id, which keeps one pending alarm
                    // per row. Scheduling the same id again replaces its extras.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, idNotifs, evIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AppUtils.setExactAlarm(alarmSvc, AlarmManager.ELAPSED_REALTIME_WAKEUP, eventDateTimeMs, alarmIntent);

                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }


    /**
     * Show the visit from intent invoked from a visit notification.
     *
     * @param baseMainMtripActivity The activity that invoked it.
     * @param intent                The intent to check about.
     */
    public static void showVisitFromIntent(BaseMainMtripActivity baseMainMtripActivity, Intent intent) {
        // A missing VIEW_INTENT leaves visitIntent null, and the reads that follow throw. Absent
        // inner extras default to -1, false or null.
        Intent visitIntent = intent.getParcelableExtra("VIEW_INTENT");
        TravelActions.openTripOrGuide(baseMainMtripActivity, R.id.myTripRL,
                visitIntent.getStringExtra("APP_NAME"),
                visitIntent.getBooleanExtra("IS_ORGANIZETRIP", false),
                visitIntent.getIntExtra("CURRENT_DEST_ID", -1),
                visitIntent.getIntExtra("VOYAGE_ID", -1),
                visitIntent.getIntExtra("DAY_NUMBER", -1),
                visitIntent.getIntExtra("DEST_PK", -1),
                visitIntent.getStringExtra("TRAVEL_TYPE"),
                false
        );
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        // Alarms are cleared by a reboot, so boot completion enqueues EventIntentService action 12
        // and then action 11.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            EventIntentService.enqueueAction(context, 12);
            EventIntentService.enqueueAction(context, 11); // and the evening review of the activities
        } else if ((context.getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction())) {
            try {
                String titleKey = context.getString(R.string.app_icone_name);
                String bodyKey = intent.getStringExtra("body_key");
                Intent visitIntent = new Intent(context, GuideVoyageActivity.class);
                visitIntent.putExtra("fbMode", 112564);

                // The per-row id set at scheduling serves as the notification id and also as the
                // pending intent's request code, so reminders for different rows stay separate.
                int idEventNotification = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                visitIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", idEventNotification);
                visitIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));
                visitIntent.putExtra("title_key", titleKey);
                visitIntent.putExtra("body_key", bodyKey);

                // The nested intent is forwarded unchanged, and its VOYAGE_ID is copied to the top
                // level. A missing VIEW_INTENT throws, the error is logged, and no notification is
                // posted.
                Intent viewIntent = intent.getParcelableExtra("VIEW_INTENT");
                visitIntent.putExtra("VIEW_INTENT", viewIntent);
                visitIntent.putExtra("VOYAGE_ID", viewIntent.getIntExtra("VOYAGE_ID", -1));

                String event = context.getString(R.string.Event);
                NotificationHelper.getNotificationManager(context, event, "ALERT_CHANNEL_1", false)
                        .notify(idEventNotification,
                                NotificationHelper.createBuilder(titleKey, bodyKey, "ALERT_CHANNEL_1", context,
                                        NotificationHelper.createPendingIntent(context, visitIntent, idEventNotification)).build());
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }
}
