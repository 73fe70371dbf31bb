/*
 * Static helpers that read typed values from a Cursor row by column name, plus builders for two
 * small SQL pieces: a null-or-empty guard expression and a comma-separated list of expense ids.
 */
package com.velbevik.poi;

import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.database.Database;
import com.velbevik.voyage.expense.Expense;
import com.velbevik.tools.StringUtils;

public abstract class DbColumns {

    public static String getStringColumn(Cursor cursor, String column) {
        return StringUtils.nullToEmpty(Database.getString(cursor, column));
    }

    public static float getFloatColumn(Cursor cursor, String column) {
        return cursor.getFloat(cursor.getColumnIndex(column));
    }

    /**
     * Reads the value as text through Database.getString and converts it with StringUtils.toLong,
     * unlike the numeric getters, which use the cursor's typed accessors.
     */
    public static long getEpochColumn(Cursor cursor, String column) {
        return StringUtils.toLong(Database.getString(cursor, column));
    }

    public static long getLongColumn(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static double getDoubleColumn(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    /**
     * For column zname this yields "case when ifnull(zname,'')=='' then ' ' else zname end", so
     * null and empty values both become a single space.
     */
    public static String nonEmptyExpression(String column)
    {
        return String.format("case when ifnull(%s,'')=='' then ' ' else %s end", column, column);
    }

    /**
     * Ids follow the SparseArray's ascending key order, and a comma goes only between entries:
     * three expenses with ids 4, 9 and 2 give "4,9,2", and an empty array gives an empty string.
     */
    public static String joinIds(SparseArray<Expense> expenses) {
        StringBuilder buffer = new StringBuilder();
        for (int i =0; i < expenses.size(); i++)
        {
            buffer.append(expenses.valueAt(i).id);
            if (i < expenses.size() -1)
                buffer.append(",");
        }
        return buffer.toString();
    }
}
