/*
 * Opens a named database through SQLiteOpenHelper at schema version 1, and its four tables are
 * made by createTables with IF NOT EXISTS, so onCreate, onUpgrade and the public createTables can
 * all run it again without harm. init drops and recreates every table, while populateData empties
 * only the route tables. The T_MESSAGE helpers insert, list and delete queued notifications, and
 * the cache tables are read through query.
 */
package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;




/**
 * A small database the app creates itself (unlike the shipped guide database): the cache of
 * computed routes (T_RTRIP with their points and instructions) and the queue of notifications
 * waiting to be replayed (T_MESSAGE, in the "notif" database).
 */
public final class DatabaseInitializer extends SQLiteOpenHelper {

    private static final String ROUTES = "routes";
    /**
     * Both init and populateData loop over this list, so a table left out of it survives either
     * reset.
     */
    private static final String[] TABLES = {"T_MESSAGE", "T_RTRIP", "T_RPOINT", "T_RINSTRUCTION"};

    public DatabaseInitializer(Context context) {
        this(context, ROUTES);
    }

    public DatabaseInitializer(Context context, String name) {
        // Uses the application context when there is one, falling back to the given context; with
        // version 1, onUpgrade runs only for a file stored with an older version.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading only adds missing tables; existing tables and their rows are kept, since every
        // statement uses IF NOT EXISTS.
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS T_MESSAGE (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ZNOTIFICATION_ID INTEGER, ZBROADCAST_MODE INTEGER, ZTITLE TEXT, ZBUNDLE TEXT, ZRAWDATA TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_RTRIP (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT, ZKEY TEXT,"
                + " ZUSEMETRO INTEGER, ZTOTALTRAVELINGTIME REAL, ZSTARTLATITUDE REAL, ZSTARTLONGITUDE REAL,"
                + " ZSTOPLATITUDE REAL, ZSTOPLONGITUDE REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_RPOINT (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT, ZKEY TEXT,"
                + " ZPOSITION INTEGER, ZLATITUDE REAL, ZLONGITUDE REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS T_RINSTRUCTION (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT, ZKEY TEXT,"
                + " ZPOSITION INTEGER, ZTURNTYPE TEXT, ZMODE TEXT, ZSTREETNAMERES INTEGER, ZSECONDARYNAMERES INTEGER,"
                + " ZTERTIARYNAMERES INTEGER, ZSTREETNAME TEXT, ZSECONDARYNAME TEXT, ZTERTIARYNAME TEXT,"
                + " ZDISTANCE REAL, ZLATITUDE REAL, ZLONGITUDE REAL)");
    }

    public void createTables() {
        createTables(getWritableDatabase());
    }

    /** After an app update: the tables are rebuilt empty, so no route computed on old data is reused. */
    public void init() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        createTables(db);
    }

    /** After a trip reset: the route cache starts empty (the queued notifications stay). */
    public void populateData() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            if (!"T_MESSAGE".equals(table)) {
                // A null where removes all rows but keeps the table and its schema.
                db.delete(table, null, null);
            }
        }
    }

    public Cursor query(String table, String[] columns, String where) {
        // The where string is used as written, with no arguments, grouping or ordering, so row
        // order is unspecified.
        return getReadableDatabase().query(table, columns, where, null, null, null, null);
    }

    // ---- notifications (T_MESSAGE)

    public long insertNotification(int notificationId, int broadcastMode, String title, String bundle, String rawData) {
        ContentValues values = new ContentValues();
        values.put("ZNOTIFICATION_ID", notificationId);
        values.put("ZBROADCAST_MODE", broadcastMode);
        values.put("ZTITLE", title);
        values.put("ZBUNDLE", bundle);
        values.put("ZRAWDATA", rawData);
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert("T_MESSAGE", null, values);
    }

    /** The stored notifications, oldest first. */
    public Cursor queryAll() {
        return getReadableDatabase().query("T_MESSAGE", null, null, null, null, null, "Z_PK");
    }

    public boolean deleteById(int notificationId) {
        // Matches ZNOTIFICATION_ID, not Z_PK, so every queued row sharing that id is removed; true
        // when at least one row went.
        return getWritableDatabase().delete("T_MESSAGE", "ZNOTIFICATION_ID=?",
                new String[]{String.valueOf(notificationId)}) > 0;
    }

    public boolean deleteWhere(String table, String where) {
        // The where text is raw SQL with no arguments; null deletes every row of the table.
        return getWritableDatabase().delete(table, where, null) > 0;
    }

}
