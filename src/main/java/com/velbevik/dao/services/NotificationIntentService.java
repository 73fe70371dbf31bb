/*
 * Stores notification data in a local database and replays it later as broadcasts.
 * sendBroadcastMessage sets the has_message_nis preference and sends action 111, whose handler
 * saves the wrapped intent's fields as a row. sendPendingCheck sends action 110 only while that
 * preference is set, and its handler sends each stored row as an ordered broadcast. A final
 * receiver for each broadcast deletes the row and clears the preference once the table is empty.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velbevik.database.DatabaseInitializer;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

public class NotificationIntentService extends BroadcastReceiver {

    /**
     * A single Intent is reused for every row sent by action 110. Each row overwrites the extras
     * it sets, and keys set only by the other branch keep their earlier values.
     */
    private final Intent broadcastIntent = new Intent("ba1.com.mtrip.guides");

    /**
     * The flag is written before the broadcast is sent, so a later sendPendingCheck runs the
     * replay even if saving fails.
     */
    public static void sendBroadcastMessage(Activity context, Intent broadcastInfoIntent) {
        AppPreferences.getInstance(context.getApplicationContext()).writeBoolean("has_message_nis", true);
        Intent notificationIntent = new Intent(context, NotificationIntentService.class);
        notificationIntent.putExtra("action", 111);
        notificationIntent.putExtra("BRODCAST_INFO_INTENT", broadcastInfoIntent);
        context.sendBroadcast(notificationIntent);
    }

    public static void sendPendingCheck(Activity context) {
        boolean hasMessage = AppPreferences.getInstance(context.getApplicationContext()).getBoolean("has_message_nis", false);
        if (!hasMessage) {
            return;
        }
        Intent notificationIntent = new Intent(context, NotificationIntentService.class);
        notificationIntent.putExtra("action", 110);
        context.sendBroadcast(notificationIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseInitializer db = null;

        // An intent without an action extra gives -1 and matches neither branch, so nothing
        // happens.
        int action = -1;
        try {
            action = intent.getIntExtra("action", -1);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return;
        }
        if (action == 111) {
            try {
                db = new DatabaseInitializer(context, "notif");
                Intent broadcastInfoIntent = (Intent) intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                int fbMode = broadcastInfoIntent.getIntExtra("fbMode", -1);
                // For the four listed fbMode values, the message text and body come from the VI
                // and TI keys. Any other mode, including -1 when absent, stores title, intent
                // string and raw data instead. Both cases take the notification id from the same
                // key.
                if (fbMode == 123124356 || fbMode == 1231243569 || fbMode == 1231435694 || fbMode == 1231135694) {
                    String msg = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_VI_INTENT");
                    String body = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_TI_INTENT");
                    String bodyObject = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD");
                    db.insertNotification(
                            broadcastInfoIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1),
                            fbMode,
                            msg, body, bodyObject);

                } else {
                    int notificationId = broadcastInfoIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                    String title = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE");
                    String intentAsString = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_INTENT");
                    String bodyObject = broadcastInfoIntent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD");
                    db.insertNotification(notificationId, fbMode, title, intentAsString, bodyObject);
                }

            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            } finally {
                try {
                    // Closing is wrapped separately so a close failure is logged rather than
                    // thrown out of onReceive.
                    if (db != null) db.close();
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
            }
        } else if (action == 110) {
            Cursor c = null;
            try {
                db = new DatabaseInitializer(context, "notif");
                c = db.queryAll();
                while ((c != null) && (c.moveToNext())) {
                    int fbMode = c.getInt(c.getColumnIndex("ZBROADCAST_MODE"));
                    // Columns are mapped back to the same extra keys that action 111 read them
                    // from, so receivers see the same shape as the original intent.
                    broadcastIntent.putExtra("fbMode", fbMode);

                    String bundle = c.getString(c.getColumnIndex("ZBUNDLE"));
                    String rawData = c.getString(c.getColumnIndex("ZRAWDATA"));

                    if (fbMode == 123124356 || fbMode == 1231243569 || fbMode == 1231435694 || fbMode == 1231135694) {
                        broadcastIntent.putExtra("BRODCAST_INFO_VI_INTENT", c.getString(c.getColumnIndex("ZTITLE")));
                        broadcastIntent.putExtra("BRODCAST_INFO_TI_INTENT", bundle);
                    } else {
                        broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", c.getString(c.getColumnIndex("ZTITLE")));
                        broadcastIntent.putExtra("BRODCAST_INFO_INTENT", bundle);
                    }

                    broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_RD", rawData);

                    final int notificationId = c.getInt(c.getColumnIndex("ZNOTIFICATION_ID"));
                    broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);

                    // Final copies for the result receiver, which runs after the loop has moved on
                    // to later rows.
                    final String msg = bundle;
                    final int mode = fbMode;

                    // The anonymous receiver is the final receiver of the ordered broadcast and
                    // runs after all others. It is given no scheduler, initial code 0, and no
                    // initial data or extras.
                    context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
                            int resultCode = getResultCode();
                            DatabaseInitializer database = null;
                            try {
                                database = new DatabaseInitializer(context, "notif");
                                // For the listed modes with a non-empty message, every row with
                                // that ZBUNDLE is removed from T_MESSAGE, with quotes doubled so a
                                // bundle of it's becomes it''s. Otherwise the row is removed by
                                // notification id.
                                if (mode == 123124356 || mode == 1231243569 || mode == 1231435694 || mode == 1231135694) {
                                    if (!StringUtils.isEmpty(msg)) {
                                        database.deleteWhere("T_MESSAGE",
                                                "ZBUNDLE" + " = '" + msg.replace("'", "''") + "'");
                                    } else {
                                        database.deleteById(notificationId);
                                    }
                                } else {
                                    database.deleteById(notificationId);
                                }

                                // has_message_nis is cleared only when the table is empty
                                // afterwards, so sendPendingCheck stops sending action 110.
                                try (Cursor c = database.queryAll()) {
                                    if (c != null && c.getCount() == 0) {
                                        AppPreferences.getInstance(context).writeBoolean("has_message_nis", false);
                                    }
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            } finally {
                                if (database != null) database.close();
                            }
                        }
                    }, null, 0, null, null);
                }


            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            } finally {
                try {
                    // Cursor and database are closed in separate try blocks so that one failing
                    // close still lets the other run.
                    if (c != null) c.close();
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                try {
                    if (db != null) db.close();
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
            }

        }
    }
}
