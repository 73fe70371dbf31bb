package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.velbevik.cursor.StoragePaths;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's one SQLite file (Core Data style tables: ZPOI, ZGUIDE, ZSUBJECT... keyed by Z_PK,
 * with ZIDMTRIP the server id, ZIDSHARE the user-share id and ZIDLOCAL the local id). The file is
 * StoragePaths.databaseDir/getDatabaseName, unzipped from the bundled asset on first launch.
 * The connection is opened on demand, so a call after close() reopens it.
 * Several callers name the same call differently; those names run the same code.
 */
public class Database {

    public final Context context;
    public final Context applicationContext;
    public SQLiteDatabase connection;

    public Database(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.applicationContext = this.context;
    }

    public synchronized void open() {
        if (connection == null || !connection.isOpen()) {
            StoragePaths paths = StoragePaths.getInstance(context);
            new File(paths.databaseDir).mkdirs();
            connection = SQLiteDatabase.openDatabase(paths.databaseDir + "/" + StoragePaths.getDatabaseName(context), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
    }

    public synchronized void close() {
        if (connection != null && connection.isOpen()) {
            if (connection.inTransaction()) {
                return; // a caller's transaction is open on it (BatchWriter reopens inside VoyageSync's)
            }
            connection.close();
        }
        connection = null;
    }

    private SQLiteDatabase db() {
        open();
        return connection;
    }

    // ---- cursor getters: the value of a named column, 0 / null when the column is absent or NULL

    public static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static int getIntColumn(Cursor cursor, String column) {
        return getInt(cursor, column);
    }

    public static int getIntValue(Cursor cursor, String column) {
        return getInt(cursor, column);
    }

    public static String getStringColumn(Cursor cursor, String column) {
        return getString(cursor, column);
    }

    public static String getStringValue(Cursor cursor, String column) {
        return getString(cursor, column);
    }

    public static String getTextColumn(Cursor cursor, String column) {
        return getString(cursor, column);
    }

    public static String pictureColumn() {
        return SqlFragments.pictureColumn();
    }

    // ---- queries

    public Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    public Cursor query(String sql, String[] args) {
        return rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String where, String[] args) {
        return query(table, columns, where, args, null);
    }

    public Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
        return db().query(table, columns, where, args, null, null, orderBy);
    }

    public Cursor queryOrdered(String table, String[] columns, String where, String[] args, String orderBy) {
        return query(table, columns, where, args, orderBy);
    }

    /** joins is appended to the table as given (" LEFT JOIN ... ON ..."); where may carry ORDER BY / LIMIT. */
    public Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
        return query(table, joins, columns, where, args, orderBy, false);
    }

    public Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy,
                        boolean distinct) {
        String from = joins == null ? table : table + " " + joins;
        // An empty column (a section header the sort leaves out) is left out of the list.
        ArrayList<String> named = new ArrayList<>();
        for (String column : columns == null ? new String[0] : columns) {
            if (!TextUtils.isEmpty(column)) named.add(column);
        }
        String sql = SQLiteQueryBuilder.buildQueryString(distinct, from,
                columns == null ? null : named.toArray(new String[0]), where, null, null, orderBy, null);
        return rawQuery(sql, args);
    }

    public Cursor queryTable(String table, String joins, String[] columns, String where, String[] args, String orderBy,
                             boolean distinct) {
        return query(table, joins, columns, where, args, orderBy, distinct);
    }

    public Cursor queryJoined(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
        return query(table, joins, columns, where, args, orderBy);
    }

    public Cursor queryJoin(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
        return query(table, joins, columns, where, args, orderBy);
    }

    public Cursor queryWithJoin(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
        return query(table, joins, columns, where, args, orderBy);
    }

    public Cursor queryWithJoins(String table, String joins, String[] columns, String where, String[] args,
                                 String orderBy) {
        return query(table, joins, columns, where, args, orderBy);
    }

    /** True when the table holds at least one row matching where (all rows when where is null). */
    public boolean exists(String table, String where, String[] args) {
        try (Cursor cursor = db().query(table, new String[]{"1"}, where, args, null, null, null, "1")) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    public boolean tableExists(String table, String where, String[] args) {
        return exists(table, where, args);
    }

    // ---- writes

    /** Returns the new row id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        return db().insert(table, null, values);
    }

    public long insertReturningId(String table, ContentValues values) {
        return insert(table, values);
    }

    public long insertOrReplace(String table, ContentValues values) {
        return db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Returns the number of rows changed. */
    public int update(String table, String where, ContentValues values) {
        return update(table, where, values, null);
    }

    public int update(String table, String where, ContentValues values, String[] args) {
        return db().update(table, values, where, args);
    }

    /** True when at least one row was deleted. */
    public boolean delete(String table, String where) {
        return delete(table, where, null);
    }

    public boolean delete(String table, String where, String[] args) {
        return db().delete(table, where, args) > 0;
    }

    public boolean deleteRows(String table, String where) {
        return delete(table, where);
    }

    public boolean removeWhere(String table, String where, String[] args) {
        return delete(table, where, args);
    }

    public void execSql(String sql) {
        db().execSQL(sql);
    }

    public void execSql(String sql, String[] args) {
        if (args == null) {
            db().execSQL(sql);
        } else {
            db().execSQL(sql, args);
        }
    }

    public void execSQL(String sql) {
        execSql(sql);
    }

    public void execSQL(String sql, String[] args) {
        execSql(sql, args);
    }

    public void execSqlWithArgs(String sql, String[] args) {
        execSql(sql, args);
    }

    public void execute(String sql) {
        execSql(sql);
    }

    public void execute(String sql, String[] args) {
        execSql(sql, args);
    }

    public void executeStatement(String sql, String[] args) {
        execSql(sql, args);
    }

    public SQLiteStatement compileStatement(String sql) {
        return db().compileStatement(sql);
    }

    // ---- transactions

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }
}
