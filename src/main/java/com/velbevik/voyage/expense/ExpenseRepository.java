/*
 * Keeps the device's copy of a user's expenses in the ZEXPENSE table and reads it back.
 * queryExpenses runs the shared SELECT, which joins currency and payment mode names and looks up
 * the category name in ZTRANSLATION, and fromCursor turns the current row of that cursor into an
 * Expense. importExpenses deletes an owner's rows for a voyage before inserting the server's list,
 * then starts downloads for receipts not yet on disk and zips those already there. hasReceipts and
 * sumTotal query the same table per voyage and user, and deleteExpense removes one row by server
 * id and voyage.
 */
package com.velbevik.voyage.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The user's expenses as kept on the device (ZEXPENSE rows, owner in ZUSERID), replaced by the
 * server's list of a voyage, read with their currency, payment mode and category names. A
 * receipt is kept under StoragePaths.receiptFilePath(voyage, expense id), and the receipts of a
 * voyage are zipped under StoragePaths.receiptFilePath(voyage, owner) for the emailed report.
 */
public final class ExpenseRepository {

    /**
     * The aliases ZCURRENCY_ZNAME, ZCATEGORY_ZNAME, ZPAYMENTMODES_ZNAME and ZPAYMENTMODES_ZSYMBOL
     * are the names fromCursor and the ORDER BY clauses rely on. The LEFT JOINs keep an expense
     * whose currency or payment mode has no matching row, with null names, and the category
     * subquery takes at most one translation through LIMIT 1.
     */
    private static final String SELECT = "SELECT E.Z_PK AS _id, E.ZIDMTRIP, E.ZIDLOCAL, E.ZVOYAGEID, E.ZEXPENSEINDEX,"
            + " E.ZAMOUNT, E.ZCURRENCY, ZCURRENCY.ZNAME AS ZCURRENCY_ZNAME, E.ZNOTE, E.ZVENDOR, E.ZRECEIPTNAME,"
            + " E.ZRECEIPTPATH, E.ZDATE, E.ZUPDATEDAT, E.ZEXPENSECATEGORY,"
            + " (SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='expense_categories' AND T.ZMODELID=E.ZEXPENSECATEGORY LIMIT 1) AS ZCATEGORY_ZNAME,"
            + " E.ZPAYMENTMODE, ZPAYMENTMODES.ZNAME AS ZPAYMENTMODES_ZNAME, ZPAYMENTMODES.ZSYMBOL AS ZPAYMENTMODES_ZSYMBOL"
            + " FROM ZEXPENSE E LEFT JOIN ZCURRENCY ON ZCURRENCY.ZIDMTRIP=E.ZCURRENCY"
            + " LEFT JOIN ZPAYMENTMODES ON ZPAYMENTMODES.ZIDMTRIP=E.ZPAYMENTMODE";

    private ExpenseRepository() {
    }

    /** The user's expenses, ordered so that rows of one section header follow each other. */
    public static Cursor queryExpenses(Database db, ExpenseColumn order, int userId) {
        // Each grouping sorts by the chosen name first and by newest date within a group; any
        // other column, null included, falls back to date order alone.
        String orderBy;
        if (order == ExpenseColumn.PAYMENT_METHOD) {
            // NOCASE puts names that differ only in letter case into one group.
            orderBy = "ZPAYMENTMODES_ZNAME COLLATE NOCASE, E.ZDATE DESC";
        } else if (order == ExpenseColumn.CURRENCY) {
            // Currency names are compared case-sensitively, unlike the payment and category
            // groupings.
            orderBy = "ZCURRENCY_ZNAME, E.ZDATE DESC";
        } else if (order == ExpenseColumn.TYPE) {
            orderBy = "ZCATEGORY_ZNAME COLLATE NOCASE, E.ZDATE DESC";
        } else {
            orderBy = "E.ZDATE DESC";
        }
        try {
            // userId is a bound argument; only the fixed orderBy text is concatenated into the
            // SQL.
            return db.rawQuery(SELECT + " WHERE E.ZUSERID=? ORDER BY " + orderBy, new String[]{String.valueOf(userId)});
        } catch (Exception e) {
            // A failing query is logged and reported as a null cursor, so callers must check for
            // null before reading rows.
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** The expense of the cursor's current row (a queryExpenses cursor). */
    public static Expense fromCursor(Cursor c) {
        Expense e = new Expense();
        // Columns are looked up by name, so the cursor must carry the columns and aliases of
        // SELECT.
        e.id = c.getInt(c.getColumnIndex("ZIDMTRIP"));
        e.localId = c.getString(c.getColumnIndex("ZIDLOCAL"));
        e.voyageId = c.getInt(c.getColumnIndex("ZVOYAGEID"));
        e.expenseIndex = c.getInt(c.getColumnIndex("ZEXPENSEINDEX"));
        e.amount = c.getDouble(c.getColumnIndex("ZAMOUNT"));
        e.currency = new CurrencyRate(c.getInt(c.getColumnIndex("ZCURRENCY")));
        // The name comes from the LEFT JOIN and is null when no ZCURRENCY row matched the id.
        e.currency.name = c.getString(c.getColumnIndex("ZCURRENCY_ZNAME"));
        e.note = c.getString(c.getColumnIndex("ZNOTE"));
        e.vendor = c.getString(c.getColumnIndex("ZVENDOR"));
        e.receiptName = c.getString(c.getColumnIndex("ZRECEIPTNAME"));
        e.receiptPath = c.getString(c.getColumnIndex("ZRECEIPTPATH"));
        long date = c.getLong(c.getColumnIndex("ZDATE"));
        // Zero, which importExpenses stores for a missing date, becomes null rather than the
        // epoch.
        e.date = date > 0 ? new Date(date) : null;
        long updated = c.getLong(c.getColumnIndex("ZUPDATEDAT"));
        e.updatedAt = updated > 0 ? new Date(updated) : null;
        e.category = new ExpenseOption(c.getInt(c.getColumnIndex("ZEXPENSECATEGORY")));
        e.category.name = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
        e.paymentMode = new ExpenseOption(c.getInt(c.getColumnIndex("ZPAYMENTMODE")));
        e.paymentMode.name = c.getString(c.getColumnIndex("ZPAYMENTMODES_ZNAME"));
        e.paymentMode.symbol = c.getString(c.getColumnIndex("ZPAYMENTMODES_ZSYMBOL"));
        return e;
    }

    /**
     * Replaces the owner's expenses of the voyage with the "expenses" of the server's list.
     * Receipts missing on the device are fetched from the receipts bucket (listener hears of each
     * transfer); those on the device are zipped for the report. False when the list is missing or
     * the zip fails.
     */
    public static boolean importExpenses(Database db, JSONObject json, int voyageId, int ownerId, Context context, TransferListener listener) {
        // Without an "expenses" array the method returns false before anything is deleted, so the
        // stored rows survive.
        JSONArray list = json.optJSONArray("expenses");
        if (list == null) {
            return false;
        }
        // All of the owner's rows for the voyage go first, so an empty array leaves none; other
        // users' rows in the same voyage stay.
        db.delete("ZEXPENSE", "ZVOYAGEID=? AND ZUSERID=?", new String[]{String.valueOf(voyageId), String.valueOf(ownerId)});
        StoragePaths paths = StoragePaths.getInstance(context);
        ArrayList<File> receipts = new ArrayList<>();
        TransferUtility transfers = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no row.
            if (item == null) {
                continue;
            }
            // Both date arguments use the server date format.
            Expense e = new Expense(item, DateFormats.getServerDateFormat(), DateFormats.getServerDateFormat(), voyageId, item.optInt("id"));
            ContentValues values = new ContentValues();
            values.put("ZIDMTRIP", e.id);
            values.put("ZIDLOCAL", e.localId);
            values.put("ZVOYAGEID", voyageId);
            values.put("ZUSERID", ownerId);
            values.put("ZEXPENSEINDEX", e.expenseIndex);
            values.put("ZAMOUNT", e.amount);
            // A missing currency, category or payment mode is stored as 0, as are missing dates,
            // which fromCursor reads back as null.
            values.put("ZCURRENCY", e.currency != null ? e.currency.idMtrip : 0);
            values.put("ZNOTE", e.note);
            values.put("ZVENDOR", e.vendor);
            values.put("ZRECEIPTNAME", e.receiptName);
            values.put("ZRECEIPTPATH", e.receiptPath);
            values.put("ZDATE", e.date != null ? e.date.getTime() : 0);
            values.put("ZUPDATEDAT", e.updatedAt != null ? e.updatedAt.getTime() : 0);
            values.put("ZEXPENSECATEGORY", e.category != null ? e.category.id : 0);
            values.put("ZPAYMENTMODE", e.paymentMode != null ? e.paymentMode.id : 0);
            db.insert("ZEXPENSE", values);
            // Only an expense with both a remote path and a file name has a receipt to fetch or
            // zip; the row itself is already inserted.
            if (StringUtils.isEmpty(e.receiptPath) || StringUtils.isEmpty(e.receiptName)) {
                continue;
            }
            // The local file goes in the folder for the expense index, under the last segment of
            // receiptName: "scans/r1.jpg" gives r1.jpg in that folder.
            File receipt = new File(paths.receiptFilePath(voyageId, e.expenseIndex), new File(e.receiptName).getName());
            if (receipt.exists()) {
                receipts.add(receipt);
            } else {
                // Built once per import, and only if some receipt has to be downloaded.
                if (transfers == null) {
                    transfers = TransferUtility.builder().s3Client(S3Uploader.getClient(context)).context(context).build();
                }
                // A downloaded receipt is never added to receipts, so this call's zip holds only
                // files already on disk; the transfer runs in the background and reports to
                // listener.
                transfers.download("cdn.company.example", e.receiptPath, receipt).setTransferListener(listener);
            }
        }
        // The zip path takes ownerId where the receipt folders take an expense index; the zip is
        // written even when receipts is empty.
        return zip(receipts, new File(paths.receiptFilePath(voyageId, ownerId)));
    }

    private static boolean zip(ArrayList<File> files, File target) {
        // The result of mkdirs is ignored; a folder that can't be made surfaces as the
        // FileOutputStream exception, which returns false.
        target.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entry names are the parent folder's name, an underscore, then the file name, so
                // same-named receipts in differently named folders get distinct entries.
                out.putNextEntry(new ZipEntry(file.getParentFile().getName() + "_" + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // Copies in 8192-byte chunks until read signals the end of the file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            // Any failure while opening, reading or writing is logged and reported as false.
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Whether an expense of the owner in the voyage has a receipt. */
    public static boolean hasReceipts(Database db, int voyageId, int ownerId) {
        // ifnull makes both NULL and '' count as no receipt.
        return db.exists("ZEXPENSE", "ZVOYAGEID=? AND ZUSERID=? AND ifnull(ZRECEIPTPATH,'')!=''",
                new String[]{String.valueOf(voyageId), String.valueOf(ownerId)});
    }

    /**
     * Sum of the user's expenses of the voyage in the converter's currency (through ZCURRENCY
     * rates; an expense in a currency without a rate counts as is).
     */
    public static double sumTotal(Database db, int voyageId, int userId, CurrencyRate converter) {
        // Each amount adds amount × converter rate ÷ its currency's rate: 50 at rate 2 with a
        // converter rate of 1.5 adds 37.5. A currency without a positive rate adds its amount
        // unchanged, and a converter rate of 0 or less is taken as 1.
        try (Cursor c = db.rawQuery("SELECT SUM(CASE WHEN ZCURRENCY.ZRATE>0 THEN E.ZAMOUNT*?/ZCURRENCY.ZRATE ELSE E.ZAMOUNT END)"
                        + " FROM ZEXPENSE E LEFT JOIN ZCURRENCY ON ZCURRENCY.ZIDMTRIP=E.ZCURRENCY WHERE E.ZVOYAGEID=? AND E.ZUSERID=?",
                new String[]{String.valueOf(converter.rate > 0 ? converter.rate : 1), String.valueOf(voyageId), String.valueOf(userId)})) {
            // SUM over no rows is NULL, which getDouble reads as 0; the cursor is closed by
            // try-with-resources.
            return c != null && c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /** Removes the expense the server has deleted. */
    public static boolean deleteExpense(Database db, Expense expense) {
        // Matches by server id and voyage, not by owner.
        return db.delete("ZEXPENSE", "ZIDMTRIP=? AND ZVOYAGEID=?", new String[]{String.valueOf(expense.id), String.valueOf(expense.voyageId)});
    }
}
