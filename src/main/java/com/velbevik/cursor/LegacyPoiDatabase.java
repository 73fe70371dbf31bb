package com.velbevik.cursor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.tools.AppUtils;

/**
 * A legacy per-guide database (poi_db_<sku>_5) opened next to the app database, so its user rows
 * can be copied over before the file is deleted.
 */
public final class LegacyPoiDatabase {
    public final ContentValues values = new ContentValues();
    /**
     * The legacy file.
     */
    public final Database oldDb;
    /**
     * The app database the rows are copied into.
     */
    public final Database newDb;
    private final String name;

    public LegacyPoiDatabase(Context context, String name) {
        this.name = name;
        final String path = StoragePaths.getInstance(context).databaseDir + "/" + name;
        this.oldDb = new Database(context) {
            @Override
            public synchronized void open() {
                if (connection == null || !connection.isOpen()) {
                    connection = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                }
            }
        };
        this.newDb = SharePostDao.getInstance(context);
    }

    public String getName() {
        return name;
    }

    /**
     * Copies the rows of from (with its joins) matching where into to. fromColumns[i] fills
     * toColumns[i]. Returns the number of rows copied.
     */
    public int migrateTable(String from, String to, String joins, String[] fromColumns, String[] toColumns, String where) {
        int count = 0;
        Cursor c = null;
        try {
            c = oldDb.rawQuery("select " + join(fromColumns) + " from " + from + " " + joins
                    + (where != null ? " where " + where : ""), null);
            while (c != null && c.moveToNext()) {
                ContentValues row = new ContentValues();
                String tripShareId = null;
                String tripLocalId = null;
                for (int i = 0; i < toColumns.length && i < c.getColumnCount(); i++) {
                    String column = toColumns[i].trim();
                    String value = c.isNull(i) ? null : c.getString(i);
                    // "x as ztrip_zidshare" / "x as ztrip_zidlocal" name the legacy trip, which
                    // is looked up again among the copied trips.
                    if (column.endsWith("ztrip_zidshare")) {
                        tripShareId = value;
                    } else if (column.endsWith("ztrip_zidlocal")) {
                        tripLocalId = value;
                    } else {
                        row.put(column, value);
                    }
                }
                if (tripShareId != null || tripLocalId != null) {
                    row.put("ZTRIP", findTrip(tripShareId, tripLocalId));
                }
                if (newDb.insert(to, row) > 0) {
                    count++;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return count;
    }

    /**
     * migrateTable over every row of from.
     */
    public int migrateAllRows(String from, String to, String joins, String[] fromColumns, String[] toColumns) {
        return migrateTable(from, to, joins, fromColumns, toColumns, null);
    }

    /**
     * Removes the attractions matching where from the legacy file once they were copied.
     */
    public int migrateAttractions(String where) {
        values.clear();
        return oldDb.delete("ZATTRACTION", where, null) ? 1 : 0;
    }

    /**
     * Sets the visited flag of every POI that has a visited row among the copied POI visits.
     */
    public void rebuildVisits() {
        newDb.execSQL("update zpoi set zvisited=1 where zidmtrip>0 and zidmtrip in (select zpoi from zpoivisit where zvisited=1)");
    }

    public void close() {
        oldDb.close();
    }

    private Integer findTrip(String shareId, String localId) {
        Cursor c = null;
        try {
            c = newDb.rawQuery("select z_pk from ztrip where (zidshare>0 and zidshare=?) or (ifnull(zidlocal,'')!='' and zidlocal=?) limit 1",
                    new String[]{String.valueOf(shareId), String.valueOf(localId)});
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    private static String join(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(column);
        }
        return sb.toString();
    }
}
