package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.velbevik.api.NotificationPublisher;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.notification.NotificationData;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.poi.DbColumns;
import com.velbevik.poi.GeofenceLoader;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AlarmHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.geo.GeoUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class NotificationReceiver extends BroadcastReceiver {

    public static void clearGeofences(Context context) {
        GeofenceManager geofenceManager = new GeofenceManager(context);
        try {
            LocationServices.getGeofencingClient(context)
                    .removeGeofences(geofenceManager.getPendingIntent())
                    .addOnSuccessListener(NoOpSuccessListenerTwo.INSTANCE)
                    .addOnFailureListener(new ContextFailureListenerTwo(context));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        AlarmHelper.cancelAlarm(buildGeofenceIntent(context), context);
        GeofenceLoader.clearAll(SharePostDao.getInstance(context));
    }

    private static Intent buildGeofenceIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.SCHEDUL.GEOFENCE");
    }

    private static Intent buildActionIntent(Context context, String action) {
        return new Intent(context, NotificationReceiver.class) {
            @Override
            public final boolean filterEquals(Intent intent) {
                if (intent == null) {
                    return false;
                }
                int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
                boolean sameAction = Objects.equals(action, intent.getAction());
                if (sameAction && voyageId > 0 && voyageId == getIntExtra("VOYAGE_ID", -1)) {
                    return true;
                }
                if (sameAction) {
                    return true;
                }
                return super.filterEquals(intent);
            }
        }.setAction(action);
    }

    public static void scheduleVoyageGeofences(int voyageId, Database db) {
        try {
            Context context = db.context;
            try {
                List<String> requestIds = GeofenceLoader.getGeofenceIds(voyageId, SharePostDao.getInstance(context));
                GeofenceManager.removeGeofences(requestIds, context);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            GeofenceLoader.deleteVoyageGeofences(voyageId, db);
            Context context2 = db.context;
            AlarmHelper.cancelAlarm(buildSchedulerIntent(context2).putExtra("VOYAGE_ID", voyageId), context2);
            AlarmHelper.cancelAlarm(buildGeofenceIntent(context2).putExtra("VOYAGE_ID", voyageId), context2);
        } catch (Exception e2) {
            AppUtils.logError(e2, false);
        }
    }

    private static Intent buildSchedulerIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.SCHEDULER");
    }

    public static void scheduleVoyageNotifications(int voyageId, Database db) {
        new Diagnostics('\u0000');
        Cursor cursor = null;
        try {
            cursor = ScheduleNotifications.queryScheduleNotifications(voyageId, db);
            VoyageQueries.setScheduled(false, db, voyageId);
            Context context = db.context;
            AppPreferences prefs = AppPreferences.getInstance(context);
            UserProfile user = prefs.loadUserInfo(context);
            Integer.valueOf(cursor != null ? cursor.getCount() : -1);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", AppPreferences.getLocale(db.context));
            int skipped = 0;
            int requestedVoyageId = voyageId;
            boolean anyScheduled = false;
            while (cursor != null && cursor.moveToNext()) {
                try {
                    String notificationId = Database.getString(cursor, "znotificationid");
                    String triggerType = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_ZTRIGGER");
                    boolean isTimeTrigger = "time".equalsIgnoreCase(triggerType);
                    boolean isLocationTrigger = "location".equalsIgnoreCase(triggerType);
                    String timeOfDay = Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZMESSAGE");
                    String location = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_ZOBJECT");
                    String locationStatus = Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZOBJECTSTATUS");
                    Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZNAME");
                    String action = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_ZACTION");
                    String actionItem = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_DATA");
                    int sqlType = Database.getInt(cursor, "SCHEDULENOTIFICATION_QUERY_TYPE");
                    String offsetUnit = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_ZUNIT");
                    String offsetDirection = DbColumns.getStringColumn(cursor, "ZSCHEDULENOTIFICATION_ZSENDAT");
                    int offset = StringUtils.parseIntOrDefault(Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZOFFSET"), 0);
                    if (requestedVoyageId == -1) {
                        voyageId = Database.getInt(cursor, "ZVOYAGE_ZIDMTRIP");
                    }
                    if (voyageId == -1) {
                        continue;
                    }
                    if (StringUtils.isEmpty(notificationId)) {
                        continue;
                    }
                    long voyageStart = DbColumns.getEpochColumn(cursor, "ZVOYAGE_ZSTARTDATE");
                    long voyageEnd = DbColumns.getEpochColumn(cursor, "ZVOYAGE_ZENDDATE");
                    long notifyAt = DbColumns.getEpochColumn(cursor, "ZSCHEDULENOTIFICATION_ZSTART_DATE");
                    long expireAt = DbColumns.getEpochColumn(cursor, "ZSCHEDULENOTIFICATION_ZENDDATE");
                    String timeMessage = fillPlaceholder(timeOfDay, "[account_name]", Database.getString(cursor, "ZGROUPINFO_ACCOUNT_NAME"));
                    if (timeMessage == null) {
                        new StringBuilder("S-").append(sqlType).append(": skip by [account_name] ");
                        continue;
                    }
                    timeMessage = fillPlaceholder(timeMessage, "[first_name]", user.getFirstName(context));
                    if (timeMessage == null) {
                        new StringBuilder("S-").append(sqlType).append(": skip by [first_name] ");
                        continue;
                    }
                    timeMessage = fillPlaceholder(timeMessage, "[last_name]", user.getLastName(context));
                    if (timeMessage == null) {
                        new StringBuilder("S-").append(sqlType).append(": skip by [last_name] ");
                        continue;
                    }
                    timeMessage = fillPlaceholder(timeMessage, "[trip_name]", Database.getString(cursor, "ZVOYAGE_ZNAME"));
                    if (timeMessage == null) {
                        new StringBuilder("S-").append(sqlType).append(": skip by [trip_name] ");
                        continue;
                    }
                    double destLat = 0.0;
                    double destLng = 0.0;
                    int baseRadius = defaultRadius(sqlType);
                    String targetSku = "";
                    double defaultRadius = baseRadius;
                    int transitType;
                    int accoId;
                    boolean departureInDestinationTimeZone;
                    boolean useTimeRange;
                    switch (sqlType) {
                        case 1:
                            notifyAt = applyTimeOfDay(notifyAt, "09:00", timeFormat);
                            expireAt = applyTimeOfDay(expireAt, "16:00", timeFormat);
                            destLat = 0.0;
                            transitType = -1;
                            departureInDestinationTimeZone = false;
                            accoId = -1;
                            destLng = 0.0;
                            useTimeRange = false;
                            break;
                        case 2: {
                            String[] fields = actionItem.split("---###---");
                            if (fields.length <= 0) {
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[destination]", fields[0]);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[destination]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            destLat = StringUtils.parseDouble(fields[1], -500.0);
                            destLng = StringUtils.parseDouble(fields[2], -500.0);
                            targetSku = StringUtils.normalize(fields[4]);
                            accoId = StringUtils.parseIntOrDefault(fields[5], -1);
                            StringUtils.parseIntOrDefault(fields[6], -1);
                            defaultRadius = StringUtils.parseDouble(fields[7], defaultRadius);
                            useTimeRange = !StringUtils.isEmpty(fields[8]);
                            String rangeStartText = StringUtils.defaultIfEmpty(fields[8], isTimeTrigger ? "09:00" : "00:00");
                            String rangeEndText = StringUtils.defaultIfEmpty(fields[9], isTimeTrigger ? "16:00" : "23:59");
                            notifyAt = applyTimeOfDay(notifyAt, rangeStartText, timeFormat);
                            expireAt = applyTimeOfDay(expireAt, rangeEndText, timeFormat);
                            transitType = -1;
                            departureInDestinationTimeZone = false;
                            break;
                        }
                        case 3: {
                            String[] fields = actionItem.split("---###---");
                            if (fields.length <= 0) {
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[accommodation_name]", fields[1]);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[accommodation_name]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[hotel_name]", fields[1]);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[hotel_name]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[check_in_time]", StringUtils.normalize(fields[2]));
                            if (timeMessage == null) {
                                logMissingPlaceholder("[check_in_time]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[check_out_time]", StringUtils.normalize(fields[3]));
                            if (timeMessage == null) {
                                logMissingPlaceholder("[check_out_time]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[cancellation_conditions]", fields[8]);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[cancellation_conditions] << OK removed from acco ", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[benefits]", fields[9]);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[benefits] << OK removed from acco ", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            accoId = StringUtils.parseIntOrDefault(fields[0], -1);
                            String rawCheckIn = StringUtils.defaultIfEmpty(fields[2], "12:00");
                            String rawCheckOut = StringUtils.defaultIfEmpty(fields[3], "09:00");
                            notifyAt = applyTimeOfDay(notifyAt, rawCheckIn, timeFormat);
                            expireAt = applyTimeOfDay(expireAt, rawCheckOut, timeFormat);
                            destLat = StringUtils.parseDouble(fields[4], -500.0);
                            destLng = StringUtils.parseDouble(fields[5], -500.0);
                            transitType = -1;
                            departureInDestinationTimeZone = false;
                            useTimeRange = false;
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            JSONObject travelDetails = !StringUtils.isEmpty(actionItem)
                                    ? new JSONObject(actionItem)
                                    : new JSONObject();
                            transitType = travelDetails.optInt("id");
                            if (sqlType == 4 && travelDetails.optBoolean("cancelled") && travelDetails.optBoolean("is_tracked")) {
                                new StringBuilder("NOK Flight canceled :S-").append(sqlType).append(":").append(notificationId).append(":").append(skipped).append("/").append(cursor.getCount()).append(": ").append(timeMessage);
                                skipped++;
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[arrival_city]", travelDetails.optString("arrival_city"));
                            if (timeMessage == null) {
                                logMissingPlaceholder("[arrival_city]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[departure_city]", travelDetails.optString("departure_city"));
                            if (timeMessage == null) {
                                logMissingPlaceholder("[departure_city]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[flight_number]", travelDetails.optString("flight_number"));
                            if (timeMessage == null) {
                                logMissingPlaceholder("[flight_number]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            JSONObject userInfos = travelDetails.optJSONObject("user_infos");
                            String eTicket = null;
                            if (userInfos != null) {
                                eTicket = userInfos.optString("e_ticket");
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[e_ticket]", eTicket);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[e_ticket]", timeOfDay, sqlType, actionItem);
                                continue;
                            } else if ((timeMessage = fillPlaceholder(timeMessage, "[baggage_allowance]", userInfos != null ? userInfos.optString("baggage_allowance") : null)) == null) {
                                logMissingPlaceholder("[baggage_allowance]", timeOfDay, sqlType, actionItem);
                                continue;
                            } else if ((timeMessage = fillPlaceholder(timeMessage, "[cancellation_conditions]", userInfos != null ? userInfos.optString("cancellation_conditions") : null)) == null) {
                                logMissingPlaceholder("[cancellation_conditions]", timeOfDay, sqlType, actionItem);
                                continue;
                            } else if ((timeMessage = fillPlaceholder(timeMessage, "[benefits]", userInfos != null ? userInfos.optString("benefits") : null)) == null) {
                                logMissingPlaceholder("[benefits]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            // Flights with a departure time zone are scheduled against elapsed real time
                            departureInDestinationTimeZone = sqlType == 4
                                    && travelDetails.optJSONObject("transport_departure_airport") != null
                                    && !StringUtils.isEmpty(travelDetails.optJSONObject("transport_departure_airport").optString("time_zone_region_name"));
                            String locationName = null;
                            switch (location) {
                                case "arrival_airport": {
                                    JSONObject arrivalAirport = travelDetails.optJSONObject("transport_arrival_airport");
                                    if (arrivalAirport != null) {
                                        locationName = arrivalAirport.optString("name");
                                        destLat = arrivalAirport.optDouble("latitude", -500.0);
                                        destLng = arrivalAirport.optDouble("longitude", -500.0);
                                    }
                                    break;
                                }
                                case "departure_airport": {
                                    JSONObject departureAirport = travelDetails.optJSONObject("transport_departure_airport");
                                    if (departureAirport != null) {
                                        locationName = departureAirport.optString("name");
                                        destLat = departureAirport.optDouble("latitude", -500.0);
                                        destLng = departureAirport.optDouble("longitude", -500.0);
                                    }
                                    break;
                                }
                                case "arrival_train_station": {
                                    JSONObject arrivalStation = travelDetails.optJSONObject("transport_arrival_airport");
                                    if (arrivalStation != null) {
                                        destLat = arrivalStation.optDouble("latitude", -500.0);
                                        destLng = arrivalStation.optDouble("longitude", -500.0);
                                    } else {
                                        destLat = travelDetails.optDouble("arrival_lat", -500.0);
                                        destLng = travelDetails.optDouble("arrival_lng", -500.0);
                                    }
                                    break;
                                }
                                case "departure_train_station": {
                                    JSONObject departureStation = travelDetails.optJSONObject("transport_departure_airport");
                                    if (departureStation != null) {
                                        destLat = departureStation.optDouble("latitude", -500.0);
                                        destLng = departureStation.optDouble("longitude", -500.0);
                                    } else {
                                        destLat = travelDetails.optDouble("departure_lat", -500.0);
                                        destLng = travelDetails.optDouble("departure_lng", -500.0);
                                    }
                                    break;
                                }
                                case "car_rental_drop-off":
                                    destLat = travelDetails.optDouble("arrival_lat", -500.0);
                                    destLng = travelDetails.optDouble("arrival_lng", -500.0);
                                    break;
                                case "car_rental_pick-up":
                                    destLat = travelDetails.optDouble("departure_lat", -500.0);
                                    destLng = travelDetails.optDouble("departure_lng", -500.0);
                                    break;
                                default:
                                    break;
                            }
                            timeMessage = fillPlaceholder(timeMessage, "[airport_name]", locationName);
                            if (timeMessage == null) {
                                logMissingPlaceholder("[airport_name]", timeOfDay, sqlType, actionItem);
                                continue;
                            }
                            if (sqlType == 5) {
                                timeMessage = fillPlaceholder(timeMessage, "[car_rental_company]", travelDetails.optString("airline_company"));
                                if (timeMessage == null) {
                                    logMissingPlaceholder("[car_rental_company]", timeOfDay, sqlType, actionItem);
                                    continue;
                                }
                            }
                            if (sqlType == 6) {
                                timeMessage = fillPlaceholder(timeMessage, "[train_number]", travelDetails.optString("transport_number"));
                                if (timeMessage == null) {
                                    logMissingPlaceholder("[train_number]", timeOfDay, sqlType, actionItem);
                                    continue;
                                }
                            }
                            if (sqlType == 7) {
                                JSONObject json_ship = travelDetails.optJSONObject("ship");
                                timeMessage = fillPlaceholder(timeMessage, "[cruise_name]", json_ship != null ? json_ship.optString("name") : null);
                                if (timeMessage == null) {
                                    logMissingPlaceholder("[cruise_name]", timeOfDay, sqlType, actionItem);
                                    continue;
                                }
                            }
                            useTimeRange = false;
                            accoId = -1;
                            break;
                        }
                        default:
                            continue;
                    }
                    if (isLocationTrigger) {
                        switch (location) {
                            case "accommodation_check_in":
                            case "car_rental_pick-up":
                            case "departure_train_station":
                            case "departure_airport": {
                                if (notifyAt <= 0L) {
                                    notifyAt = voyageStart;
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(notifyAt);
                                calendar.add(Calendar.HOUR_OF_DAY, "leaving".equalsIgnoreCase(locationStatus) ? -2 : -5);
                                voyageStart = calendar.getTimeInMillis();
                                "leaving".equalsIgnoreCase(locationStatus);
                                calendar.add(Calendar.HOUR_OF_DAY, 7);
                                voyageEnd = calendar.getTimeInMillis();
                                break;
                            }
                            case "accommodation_check_out":
                            case "car_rental_drop-off":
                            case "arrival_train_station":
                            case "arrival_airport": {
                                if (expireAt <= 0L) {
                                    expireAt = voyageEnd;
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(expireAt);
                                calendar.add(Calendar.HOUR_OF_DAY, "leaving".equalsIgnoreCase(locationStatus) ? -2 : -5);
                                voyageStart = calendar.getTimeInMillis();
                                "leaving".equalsIgnoreCase(locationStatus);
                                calendar.add(Calendar.HOUR_OF_DAY, 7);
                                voyageEnd = calendar.getTimeInMillis();
                                break;
                            }
                            case "destination": {
                                if ("leaving".equalsIgnoreCase(locationStatus)) {
                                    if (expireAt <= 0L) {
                                        expireAt = voyageEnd;
                                    }
                                } else if (notifyAt > 0L) {
                                    expireAt = notifyAt;
                                } else {
                                    expireAt = voyageStart;
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(expireAt);
                                calendar.add(Calendar.HOUR_OF_DAY, useTimeRange ? -5 : 0);
                                voyageStart = calendar.getTimeInMillis();
                                calendar.add(Calendar.HOUR_OF_DAY, useTimeRange ? 7 : 24);
                                voyageEnd = calendar.getTimeInMillis();
                                break;
                            }
                            default: {
                                String.format(" Location %s not specified ! ", location);
                                if (notifyAt > 0L) {
                                    voyageStart = notifyAt;
                                }
                                if (expireAt > 0L) {
                                    voyageEnd = expireAt;
                                }
                                break;
                            }
                        }
                        if (voyageStart < -1L) {
                            continue;
                        }
                        boolean inFuture;
                        if (departureInDestinationTimeZone) {
                            inFuture = EventIntentService.getGmtTimeDiff(voyageStart) >= 0L || EventIntentService.getGmtTimeDiff(voyageEnd) >= 0L;
                        } else {
                            inFuture = voyageStart >= System.currentTimeMillis() || voyageEnd >= System.currentTimeMillis();
                        }
                        if (!inFuture) {
                            continue;
                        }
                        JSONObject actionData = buildActionData(cursor, action, voyageId, sqlType, targetSku, transitType, accoId);
                        // Fall back to the stored location data when the segment has no usable coordinates
                        if (!GeoUtils.isValidCoordinate(destLat, destLng)) {
                            JSONObject flightJson = null;
                            String locationData = Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZLOCATIONDATA");
                            if (!StringUtils.isEmpty(locationData)) {
                                try {
                                    flightJson = new JSONObject(locationData);
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }
                            }
                            if ("specific_location".equalsIgnoreCase(location) && flightJson != null) {
                                destLat = flightJson.optDouble("latitude");
                                destLng = flightJson.optDouble("longitude");
                            }
                            if (!GeoUtils.isValidCoordinate(destLat, destLng)) {
                                continue;
                            }
                        }
                        actionData.put("latitude", destLat);
                        actionData.put("longitude", destLng);
                        actionData.put("message", timeMessage);
                        if ("leaving".equalsIgnoreCase(locationStatus)) {
                            actionData.put("transition_type", 2);
                        } else if ("arriving".equalsIgnoreCase(locationStatus)) {
                            actionData.put("transition_type", 1);
                        }
                        float geofenceRadius = baseRadius;
                        if (sqlType == 2) {
                            geofenceRadius = (float) defaultRadius;
                        } else if (offset > 0) {
                            if ("km".equalsIgnoreCase(offsetUnit)) {
                                geofenceRadius = offset * 1000;
                            } else if ("mi".equalsIgnoreCase(offsetUnit)) {
                                geofenceRadius = (float) (offset * 1.609344 * 1000.0);
                            }
                        }
                        actionData.put("radius", (double) geofenceRadius);
                        saveNotificationRecord(context, prefs, user, voyageId, notificationId, timeMessage, departureInDestinationTimeZone ? StringUtils.toLocalTime(voyageStart, false) : voyageStart, departureInDestinationTimeZone ? StringUtils.toLocalTime(voyageEnd, false) : voyageEnd, actionData, "geofence");
                        anyScheduled = true;
                    } else if (isTimeTrigger) {
                        long alarmTimeReal;
                        long alarmTimeElapsed = -1L;
                        if (sqlType == 3) {
                            if ("starts".equalsIgnoreCase(locationStatus) || "check_in".equalsIgnoreCase(locationStatus)) {
                                alarmTimeReal = StringUtils.toLocalTime(notifyAt, true);
                            } else {
                                alarmTimeReal = StringUtils.toLocalTime(expireAt, true);
                            }
                        } else if ("starts".equalsIgnoreCase(locationStatus) || "departure".equalsIgnoreCase(locationStatus)) {
                            if (departureInDestinationTimeZone) {
                                alarmTimeElapsed = EventIntentService.getGmtTimeDiff(notifyAt) * 1000L;
                                alarmTimeReal = 0L;
                            } else {
                                alarmTimeReal = StringUtils.toLocalTime(notifyAt, true);
                            }
                        } else if (departureInDestinationTimeZone) {
                            alarmTimeElapsed = EventIntentService.getGmtTimeDiff(expireAt) * 1000L;
                            alarmTimeReal = 0L;
                        } else {
                            alarmTimeReal = StringUtils.toLocalTime(expireAt, true);
                        }
                        int offsetMs = 60000;
                        if ("days".equalsIgnoreCase(offsetUnit)) {
                            offsetMs = 86400000;
                        } else if ("hours".equalsIgnoreCase(offsetUnit)) {
                            offsetMs = 3600000;
                        }
                        if ("prior".equalsIgnoreCase(offsetDirection)) {
                            offset = -offset;
                        }
                        long triggerMillis = -1L;
                        boolean skipPastDue;
                        if (departureInDestinationTimeZone) {
                            triggerMillis = SystemClock.elapsedRealtime() + alarmTimeElapsed + (long) offset * offsetMs;
                            skipPastDue = alarmTimeElapsed < 0L || triggerMillis < 0L;
                        } else {
                            Calendar baseCal = Calendar.getInstance();
                            baseCal.setTimeInMillis(alarmTimeReal);
                            baseCal.setTimeInMillis(baseCal.getTimeInMillis() + (long) offset * offsetMs);
                            alarmTimeReal = baseCal.getTimeInMillis();
                            skipPastDue = alarmTimeReal < System.currentTimeMillis();
                        }
                        if (skipPastDue) {
                            continue;
                        }
                        JSONObject actionData = buildActionData(cursor, action, voyageId, sqlType, targetSku, transitType, accoId);
                        if (notifyAt <= 0L) {
                            notifyAt = voyageStart;
                        }
                        if (expireAt <= 0L) {
                            expireAt = voyageEnd;
                        }
                        int backInHours = sqlType != 2 && sqlType != 7 ? -2 : -5;
                        int forwardInHours = sqlType != 2 && sqlType != 7 ? 2 : 5;
                        Calendar adjustCal = Calendar.getInstance();
                        adjustCal.setTimeInMillis(notifyAt);
                        adjustCal.add(Calendar.HOUR, backInHours);
                        long start = adjustCal.getTimeInMillis();
                        if (expireAt > 0L) {
                            adjustCal.setTimeInMillis(expireAt);
                            adjustCal.add(Calendar.HOUR, forwardInHours);
                            expireAt = adjustCal.getTimeInMillis();
                        }
                        saveNotificationRecord(context, prefs, user, voyageId, notificationId, timeMessage, start, expireAt, actionData, "schedule");
                        int channelId = StringUtils.toStableId(notificationId);
                        long triggerAt = departureInDestinationTimeZone ? triggerMillis : alarmTimeReal;
                        Intent dailyIntent = buildSchedulerIntent(context)
                            .putExtra("TITLE_KEY", context.getString(R.string.app_icone_name))
                            .putExtra("body_key", timeMessage)
                            .putExtra("NOTIFICATION_ID", channelId)
                            .putExtra("NOTIFICATION_SKU", notificationId)
                            .putExtra("VOYAGE_ID", voyageId)
                            .putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(actionData.toString()));
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, channelId, dailyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AppUtils.setExactAlarm(alarmManager, departureInDestinationTimeZone ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    } else {
                        "status".equalsIgnoreCase(triggerType);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
            IndexImporter.getInstance(context).flush();
            VoyageQueries.setScheduled(true, db, requestedVoyageId);
            if (anyScheduled) {
                scheduleNextGeofence(false, voyageId, context, true);
            }
        } catch (Exception e2) {
            AppUtils.logError(e2, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    private static String fillPlaceholder(String text, String placeholder, String value) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        if (!text.contains(placeholder)) {
            return text;
        }
        if (!StringUtils.isEmpty(value)) {
            return text.replace(placeholder, value);
        }
        return null;
    }

    private static void logMissingPlaceholder(String placeholder, String text, int sqlType, String data) {
        String.format("SQL-%d Missing %s when formating [%s] with data: {%s} ", Integer.valueOf(sqlType), placeholder, text, data);
    }

    private static long applyTimeOfDay(long time, String timeOfDay, SimpleDateFormat timeFormat) {
        if (!StringUtils.isEmpty(timeOfDay)) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(timeFormat.parse(timeOfDay));
                int timeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int timeMin = calendar.get(Calendar.MINUTE);
                calendar.setTimeInMillis(StringUtils.toLocalTime(TimeUtils.startOfDay(StringUtils.toLocalTime(time, true)), false));
                calendar.add(Calendar.HOUR_OF_DAY, timeHour);
                calendar.add(Calendar.MINUTE, timeMin);
                time = calendar.getTimeInMillis();
            } catch (Exception e2) {
                AppUtils.logError(e2, false);
            }
        }
        return time;
    }

    private static JSONObject buildActionData(Cursor cursor, String action, int voyageId, int sqlType, String guideSku, int transitType, int accoId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("voyage_id", voyageId);
        data.put("action", action);
        switch (action) {
            case "open_ancillary":
                data.put("action_item", String.format("mtrip://ancillary/%s", Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZACTIONITEM")));
                break;
            case "open_contact":
                data.put("action_item", "mtrip://contact");
                break;
            case "open_destination":
                data.put("action_item", String.format("mtrip://guide/%s", guideSku));
                break;
            case "open_segment":
                if (sqlType == 2) {
                    data.put("accommodation_id", accoId);
                } else if (sqlType == 4 || sqlType == 5 || sqlType == 6 || sqlType == 7) {
                    data.put("transport_id", transitType);
                }
                break;
            case "open_subject":
                data.put("action_item", String.format("mtrip://subject/%s", Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZACTIONITEM")));
                data.put("guide_sku", guideSku);
                break;
            case "open_tours_activities":
                data.put("action_item", guideSku);
                break;
            case "open_web_link":
                data.put("action_item", Database.getString(cursor, "ZSCHEDULENOTIFICATION_ZWEBLINK"));
                break;
            case "open_app":
            default:
                break;
        }
        return data;
    }

    private static int defaultRadius(int sqlType) {
        int factor = 500;
        if (sqlType == 4) {
            factor = 2000;
        }
        if (sqlType == 6 || sqlType == 5) {
            factor = 1000;
        }
        return factor;
    }

    private static NotificationData saveNotificationRecord(Context context, AppPreferences prefs, UserProfile user, int voyageId, String sku, String message, long start, long end, JSONObject action, String schedulerType) throws Exception {
        NotificationData data = new NotificationData();
        data.sku = sku;
        data.message = prefs.getRawValue(message);
        data.userId = user.userId;
        data.voyageId = voyageId;
        data.startTime = start;
        data.endTime = end;
        data.actionData = prefs.getRawValue(action.toString());
        data.type = schedulerType;
        IndexImporter.getInstance(context).save(data, false);
        return data;
    }

    public static void scheduleNextGeofence(boolean tomorrow, int voyageId, Context context, boolean notifyWhenUnavailable) {
        if (AppUtils.hasBackgroundLocationPermission(context) && AppUtils.hasLocationPermission(context)) {
            new AsyncTask() {

                @Override
                protected final Object doInBackground(Object[] objs) {
                    return computeNext();
                }

                private Long computeNext() {
                    try {
                        return GeofenceLoader.nextGeofenceTime(tomorrow, voyageId, SharePostDao.getInstance(context));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        return null;
                    }
                }

                @Override
                protected final void onPostExecute(Object result) {
                    Long nextTime = (Long) result;
                    super.onPostExecute(nextTime);
                    if (isCancelled() || nextTime == null) {
                        String.format(" Can't schedule the next geofence [isCancelled? %s, isNull? %s today? %s  %s  ] ", Boolean.valueOf(isCancelled()), Boolean.valueOf(nextTime == null), Boolean.valueOf(!tomorrow), (tomorrow || nextTime != null) ? "" : "...Trying to get the next one ");
                        if (!tomorrow && nextTime == null) {
                            NotificationReceiver.scheduleNextGeofence(true, voyageId, context, false);
                        }
                        return;
                    }
                    Intent intent = NotificationReceiver.buildGeofenceIntent(context);
                    intent.putExtra("VOYAGE_ID", voyageId);
                    AppUtils.setExactAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC_WAKEUP, nextTime, PendingIntent.getBroadcast(context, 432908, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }.execute(new Void[0]);
        } else if (notifyWhenUnavailable) {
            SyncBroadcasts.sendVoyageBroadcast(context, voyageId);
        }
    }

    public static void handleGeofenceEvent(GeofencingEvent geofencingEvent, Context context) {
        int transition = geofencingEvent.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            List<String> ids = new ArrayList<>();
            String requestIds = joinRequestIds(geofences);
            for (NotificationData notificationData : GeofenceLoader.findByRequestIds(requestIds, SharePostDao.getInstance(context))) {
                if (notificationData != null) {
                    ids.add(notificationData.sku);
                    String title = context.getString(R.string.app_icone_name);
                    String message = AppPreferences.getInstance(context).getRawText(notificationData.message);
                    int channelId = StringUtils.toStableId(notificationData.sku);
                    Intent intent = new Intent(context, GuideVoyageActivity.class)
                        .putExtra("fbMode", 11251125)
                        .putExtra("BRODCAST_INFO_NOTIFICATION_ID", channelId)
                        .putExtra("BRODCAST_INFO_NOTIFICATION_ID", channelId)
                        .putExtra("BRODCAST_INFO_BUNDLE_TITLE", title)
                        .putExtra("is_load_web_view_key", true)
                        .putExtra("BRODCAST_INFO_NOTIFICATION_RD", notificationData.actionData)
                        .putExtra("body_key", message)
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NotificationHelper.getNotificationManager(context, context.getString(R.string.Alert), "ALERT_SCHEDULER_1", true).notify(channelId, NotificationHelper.createBuilder(title, message, "ALERT_SCHEDULER_1", context, NotificationHelper.createPendingIntent(context, intent, channelId)).build());
                    NotificationPublisher.publishNotification(notificationData, context);
                }
            }
            if (!ids.isEmpty()) {
                GeofenceManager.removeGeofences(ids, context);
            }
            GeofenceLoader.removeByRequestIds(requestIds, SharePostDao.getInstance(context));
        }
    }

    private static String joinRequestIds(List<Geofence> geofences) {
        if (geofences == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < geofences.size()) {
            builder.append(DatabaseUtils.sqlEscapeString(geofences.get(i).getRequestId()));
            if (i < geofences.size() - 1) {
                builder.append(",");
            }
            i++;
        }
        return builder.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getPackageName() + ".action.CANCEL_NOTIFICATION").equalsIgnoreCase(intent.getAction())) {
            NotificationHelper.cancelById(context, intent.getIntExtra("NOTIFICATION_ID", -1));
        } else if ((context.getPackageName() + ".action.SCHEDUL.GEOFENCE").equalsIgnoreCase(intent.getAction())) {
            int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
            Intent serviceIntent = new Intent(context, LocationService.class);
            serviceIntent.putExtra("fbMode", 233342343)
                    .putExtra("LOCATION_SERVICE_REQUEST_CODE", 3992213)
                    .putExtra("LOCATION_SERVICE_REQUEST_CODE_VI", voyageId);
            context.startService(serviceIntent);
        } else if ((context.getPackageName() + ".action.SCHEDULER").equalsIgnoreCase(intent.getAction())) {
            String title = intent.getStringExtra("TITLE_KEY");
            String message = intent.getStringExtra("body_key");
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
            String url = intent.getStringExtra("ONLINE_CHECKING_URL");
            Intent contentIntent = new Intent(context, GuideVoyageActivity.class).putExtra("fbMode", 11251125).putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId).putExtra("url_web_view_key", url).putExtra("BRODCAST_INFO_BUNDLE_TITLE", title).putExtra("is_load_web_view_key", true).putExtra("BRODCAST_INFO_NOTIFICATION_RD", intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD")).setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationHelper.getNotificationManager(context, context.getString(R.string.Alert), "ALERT_SCHEDULER_1", true).notify(notificationId, NotificationHelper.createBuilder(title, message, "ALERT_SCHEDULER_1", context, NotificationHelper.createPendingIntent(context, contentIntent, notificationId)).build());
            String notificationSku = intent.getStringExtra("NOTIFICATION_SKU");
            if (!StringUtils.isEmpty(notificationSku)) {
                new AsyncTask() {

                    @Override
                    protected final Object doInBackground(Object[] objs) {
                        return loadGeofenceRecord();
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        NotificationData notificationData = (NotificationData) result;
                        super.onPostExecute(notificationData);
                        if (notificationData != null && !isCancelled()) {
                            NotificationPublisher.publishNotification(notificationData, context);
                        }
                    }

                    private NotificationData loadGeofenceRecord() {
                        try {
                            SharePostDao sharePostDao = SharePostDao.getInstance(context);
                            String requestId = DatabaseUtils.sqlEscapeString(notificationSku);
                            // The record is read before it is removed, so it can still be published.
                            ArrayList<NotificationData> notifications = GeofenceLoader.findByRequestIds(requestId, sharePostDao);
                            GeofenceLoader.removeByRequestIds(requestId, sharePostDao);
                            if (!notifications.isEmpty()) {
                                return notifications.get(0);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return null;
                    }
                }.execute(new Void[0]);
            }
        }
    }
}
