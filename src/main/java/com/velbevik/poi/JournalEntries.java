/*
 * Reads and writes journal entry rows in ZJOURNALENTRY, mostly limited to the main journal
 * (zjournal.zismain=1) with JournalStore.filterClause appended to each such condition. The
 * day-based queries all build the same window from the start of the given day to its last
 * millisecond, converted with StringUtils.toLocalTime(..., false) before comparing with ztime.
 * Row-reading methods turn each aliased row into a JournalItem through readEntryFromCursor.
 * attachImage decodes and rotates a photo and then hands the item to saveEntry, which writes the
 * image file and persists the entry through the JsonMapper. Removal is a soft delete that sets
 * zremoved=1 and deletes the image file. Methods that return a Cursor leave closing it to the
 * caller, while the ones that build lists or single items close their own cursor in a finally
 * block.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.velbevik.database.Database;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.JsonMapper;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.dao.model.journal.JournalEntry;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.osm.model.GateGuide;
import com.velbevik.osm.views.overlay.MarkerFactory;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import org.mapsforge.android.maps.overlay.Marker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Queries and updates for the entries of the main journal, including the
 * image files attached to picture entries.
 */
public final class JournalEntries extends TimestampedPoint {

    /**
     * Distinct days that have journal entries, one row per value of the
     * pseudo-column 'date_journal'.
     */
    public static Cursor queryDistinctDates(Database database) {
        try {
            final String table = "ZJOURNALENTRY";
            String join = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ";
            // The share id falls back to the journal's own: coalesce(nullif(x,-1), y) gives y when
            // the entry value x is -1 or null, so x=-1 with y=42 yields 42, while x=7 yields 7.
            String columns = "ZJOURNALENTRY.zdate  as date_journal ,'' as date_journal_title , coalesce(  nullif(ZJOURNALENTRY.ZJOURNALIDSHARE,-1) ,zjournal.zidshare)  as ZJOURNALENTRY_ZJOURNALIDSHARE ";
            // The group by clause is carried at the end of the where text, so it must stay after
            // every condition, including the filter clause and the ztime and ZREMOVED checks. Rows
            // with a null or non-positive ztime, and removed entries, are left out before
            // grouping.
            String whereClause = "zjournal.zismain=1 " + JournalStore.filterClause(database.context)
                    + " and ifnull(ZJOURNALENTRY.ztime,-1) >0 "
                    + " and ifnull(zjournalentry.ZREMOVED,0)=0 "
                    + " group by ZJOURNALENTRY.zdate ";
            String orderBy = " ZJOURNALENTRY.ztime asc ";
            return database.queryWithJoin(table, join, new String[]{columns},
                    whereClause, null, orderBy);
        } catch (final Throwable t) {
            // Any failure is logged and turns into a null cursor, so callers must check for null.
            AppUtils.logError(t, false);
            return null;
        }
    }

    /**
     * Picture entries of the main journal that are not uploaded yet.
     */
    public static Cursor queryPictureEntries(Database database) {
        final String table = "ZJOURNALENTRY";
        final String join = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
            "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
        final String[] projection = LocalizedColumn.JOURNAL_ENTRY_COLUMNS;
        // An entry counts as not uploaded when ZISUPLOADED is null, 0 or any value other than 1;
        // markUploaded sets it to 1, which removes the entry from this result. Removed entries are
        // not filtered here, and no ordering is requested.
        final String clause = " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''  and ZJOURNAL.ZISMAIN=1  and ZJOURNALENTRY.ZTYPE = ? "
                + " and ifnull(ZJOURNALENTRY.ZISUPLOADED,0)!=1 " + JournalStore.filterClause(database.context);
        // The entry type is bound as an argument rather than inlined, so only rows whose ZTYPE is
        // exactly "picture" match.
        return database.queryWithJoin(table, join, projection, clause, new String[]{"picture"}, null);
    }

    /**
     * Entries of the day around {@code date}, leaving out the comma separated
     * local ids given in {@code excludeId}.
     */
    public static Cursor queryEntriesForDayExcluding(long date, String excludeId, Database database) {
        try {
            final Calendar d = Calendar.getInstance();
            d.setTimeInMillis(date);
            TimeUtils.startOfDay(d);

            // Bounds are converted with the false flag; the readers in this class that convert a
            // stored ztime back for display pass true instead.
            final long startDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            // The day window runs from midnight to 23:59:59.999 of the same day, inclusive through
            // BETWEEN; a date at 14:30 gives bounds of 00:00 and 23:59:59.999, both converted to
            // stored form.
            d.add(Calendar.HOUR, 23);
            d.add(Calendar.MINUTE, 59);
            d.add(Calendar.SECOND, 59);
            d.add(Calendar.MILLISECOND, 999);
            final long endDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            // An empty or null excludeId gives null arguments and no exclusion clause at all;
            // otherwise each id becomes one bound argument, so "'a', b" excludes the local ids a
            // and b.
            final String[] excludeArgs = StringUtils.isEmpty(excludeId) ? null : splitIdList(excludeId);
            final StringBuilder sql = new StringBuilder("select  ")
            .append(LocalizedColumn.joinColumns(LocalizedColumn.JOURNAL_ENTRY_COLUMNS))
                    .append(" from ZJOURNALENTRY " +
                         "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
                         "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip  " +
                         "where  ZJOURNAL.ZISMAIN=1 ")
                                .append(JournalStore.filterClause(database.context))
            .append((excludeArgs == null ? "" : "  and ZJOURNALENTRY.zidlocal not in ("+placeholders(excludeArgs.length)+")   "))
            .append(" and  ZJOURNALENTRY.ztime BETWEEN ").append(startDate).append(" AND ").append(endDate)
            .append(" order by  ZJOURNALENTRY.ztime asc ");
            // The number of placeholders written into the not in clause equals excludeArgs.length,
            // which keeps rawQuery's argument count aligned with the SQL; the day bounds
            // themselves are inlined numbers, not arguments.
            return database.rawQuery(sql.toString(), excludeArgs);
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            return null;
        }
    }

    /**
     * Splits a comma separated id list and strips one layer of SQL quoting from each part: "'a',
     * 'b''c', d" gives a, b'c and d. Parts are trimmed, a lone quote character is kept as is, an
     * empty middle part stays an empty id, and trailing empty parts are dropped by String.split.
     */
    private static String[] splitIdList(String idList) {
        final String[] parts = idList.split(",");
        for (int i = 0; i < parts.length; i++) {
            String id = parts[i].trim();
            // Only a part both starting and ending with a quote is unwrapped, and doubled quotes
            // inside it collapse to one.
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'"))
                id = id.substring(1, id.length() - 1).replace("''", "'");
            parts[i] = id;
        }
        return parts;
    }

    /**
     * Builds the comma separated placeholder list for a bound in clause: 3 gives "?,?,?" and 0
     * gives an empty string.
     */
    private static String placeholders(int count) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Adds to {@code migrationPois} a map marker for each located journal entry
     * of the day anchored in {@code date}: every entry is wrapped in a
     * {@link GateGuide} and turned into a marker by the factory. Returns the list.
     */
    public static List<Marker> addEntriesToMap(long date,
                                                    List<Marker> migrationPois,
                                                    MarkerFactory markerFactory,
                                                    Database database) {
        // The cursor is declared outside the try so the finally block can close it even when the
        // query or a row conversion throws.
        Cursor c = null;
        try {
            final Calendar d = Calendar.getInstance();
            d.setTimeInMillis(date);
            TimeUtils.startOfDay(d);
            final long startDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            d.add(Calendar.HOUR, 23);
            d.add(Calendar.MINUTE, 59);
            d.add(Calendar.SECOND, 59);
            d.add(Calendar.MILLISECOND, 999);
            final long endDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            // Entries whose latitude or longitude is exactly -500.0 are skipped, so only entries
            // with both coordinates set are turned into markers. The day bounds are inlined into
            // the where text here.
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
                "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                " ZJOURNAL.ZISMAIN=1  and zjournalentry.ZLATITUDE !=-500.0 " +
                "and zjournalentry.ZLONGITUDE !=-500.0 " +
                "and ZJOURNALENTRY.ztime BETWEEN " + startDate + " AND " + endDate +
                JournalStore.filterClause(database.context),
                null, "ZJOURNALENTRY.ztime asc");
            // Each row is converted through readEntryFromCursor, wrapped in a GateGuide and passed
            // to the factory; markers are appended to the caller's list, so on an error the list
            // keeps whatever was added before the failure and is still returned.
            while (c != null && c.moveToNext()) {
                final GateGuide gooatsis = new GateGuide(readEntryFromCursor(c));
                final Marker marker = markerFactory.createItem(gooatsis);
                migrationPois.add(marker);
            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return migrationPois;
    }

    /**
     * The located journal entries of the main journal on the day anchored in {@code date}, the
     * same rows addEntriesToMap draws, for maps that make their own markers. Errors give the
     * entries read so far.
     */
    public static ArrayList<JournalItem> getMarkersForDay(long date, Database database) {
        ArrayList<JournalItem> entries = new ArrayList<>();
        Cursor c = null;
        try {
            final Calendar d = Calendar.getInstance();
            d.setTimeInMillis(date);
            TimeUtils.startOfDay(d);
            final long startDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            d.add(Calendar.HOUR, 23);
            d.add(Calendar.MINUTE, 59);
            d.add(Calendar.SECOND, 59);
            d.add(Calendar.MILLISECOND, 999);
            final long endDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            // Unlike addEntriesToMap, the day bounds are bound as two string arguments in this
            // query, and the filter and coordinate conditions are otherwise the same.
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
                "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                " ZJOURNAL.ZISMAIN=1  and zjournalentry.ZLATITUDE !=-500.0 " +
                "and zjournalentry.ZLONGITUDE !=-500.0 " +
                "and ZJOURNALENTRY.ztime BETWEEN ? AND ? " +
                JournalStore.filterClause(database.context),
                new String[]{String.valueOf(startDate), String.valueOf(endDate)}, "ZJOURNALENTRY.ztime asc");
            while (c != null && c.moveToNext()) {
                // Rows are returned as JournalItem objects without creating any markers; the list
                // is empty when nothing matches or the query fails at once.
                entries.add(readEntryFromCursor(c));
            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return entries;
    }

    /**
     * Maps one row into a JournalItem and expects the aliased ZTRIPJOURNALENTRY_*, ZJOURNAL_* and
     * _id column names that the callers in this class select through
     * LocalizedColumn.JOURNAL_ENTRY_COLUMNS. The cursor must already be positioned on a row; it is
     * neither moved nor closed here.
     */
    public static JournalItem readEntryFromCursor(Cursor c) {
        final String type = Database.getString(c, "ZTRIPJOURNALENTRY_ZTYPE");
        // The type check ignores case and treats everything else as 2: "Picture" gives 1, while
        // "note", an unknown value or null gives 2.
        final int iType = "picture".equalsIgnoreCase(type)?1:2;
        final JournalItem json = new JournalItem(iType, Database.getString(c, "ZJOURNAL_IDLOCAL"));
        json.typeName = type;
        json.source = Database.getString(c, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
        json.prefix = Database.getString(c, "ZTRIPJOURNALENTRY_ZTEXT");
        json.code = Database.getString(c, "ZTRIPJOURNALENTRY_ZPOINAME");
        json.ordinal = Database.getInt(c, "ZTRIPJOURNALENTRY_ZPOIIDMTRIP");
        json.idShare = Database.getInt(c, "ZTRIPJOURNALENTRY_ZIDSHARE");
        json.groupId = Database.getInt(c, "ZTRIPJOURNALENTRY_ZPOIIDSHARE");
        json.flagged = Database.getInt(c, "ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK") == 1;
        json.journalIdShare = Database.getInt(c, "ZJOURNAL_ZIDSHARE");
        json.idShare = Database.getInt(c, "ZTRIPJOURNALENTRY_ZIDSHARE");
        // The timestamp and the time field both receive the raw stored ztime; findById and the
        // note lookups convert time back with toLocalTime(..., true) afterwards, while the list
        // and marker methods keep it as stored.
        json.setTimestamp(DbColumns.getLongColumn(c, "ZTRIPJOURNALENTRY_ZTIME"));
        json.setLatitude(DbColumns.getDoubleColumn(c, "ZTRIPJOURNALENTRY_ZLATITUDE"));
        json.setLongitude(DbColumns.getDoubleColumn(c, "ZTRIPJOURNALENTRY_ZLONGITUDE"));
        json.timeText = Database.getString(c, "ZTRIPJOURNALENTRY_ZDATE");
        json.time = DbColumns.getLongColumn(c, "ZTRIPJOURNALENTRY_ZTIME");
        json.updatedAt = DbColumns.getLongColumn(c, "ZTRIPJOURNALENTRY_ZUPDATEDAT");
        json.createdAt = DbColumns.getLongColumn(c, "ZTRIPJOURNALENTRY_ZCREATEDAT");
        json.layer = Database.getString(c, "ZTRIPJOURNALENTRY_ZPOIIDLOCAL");
        // picture entries always use the fixed subject 900002
        json.provider = (json.type == 1 ? 900002 : Database.getInt(c, "ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"));
        json.subjectSymbol = Database.getString(c, "ZTRIPJOURNALENTRY_ZSBJSMB");

        json.subjectColor = AppUtils.parseColorOrDefault(Database.getString(c, "ZTRIPJOURNALENTRY_ZSBJMC"), 0);
        json.photoUrl = Database.getString(c, "ZTRIPJOURNALENTRY_ZCATEGORYNAME");
        // The _id alias holds the entry's local id; saveEntry reuses it as idLocal and deleteEntry
        // uses it to target the update.
        json.uid = Database.getString(c, "_id");
        return json;
    }

    /**
     * Journal entries of the day around {@code date} (normalized at
     * midnight), joined with their poi. Both notes and pictures are returned.
     */
    public static Cursor queryPoiEntriesForDay(long date, Database database) {
        try {
            final Calendar d = Calendar.getInstance();
            d.setTimeInMillis(date);
            TimeUtils.startOfDay(d);
            final long startDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            d.add(Calendar.HOUR, 23);
            d.add(Calendar.MINUTE, 59);
            d.add(Calendar.SECOND, 59);
            d.add(Calendar.MILLISECOND, 999);
            final long endDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
                // The zpoi join picks one link per entry in priority order, since AND binds
                // tighter than OR: a positive zpoiidmtrip matches zpoi.zidmtrip; otherwise a
                // positive zpoiidshare matches zpoi.zidshare; otherwise a non-empty ZPOIIDLOCAL
                // matches zpoi.zidlocal. For example, mtrip 12 joins only the poi with zidmtrip
                // 12, while mtrip null with share 40 joins zidshare 40. LANGUAGEDEFAULT is the
                // default language of the app guide's configuration, with a subquery fallback, and
                // LANGUAGE is the user language when its code appears in that configuration,
                // otherwise the default. Removed entries are excluded.
                return database.queryWithJoin("ZJOURNALENTRY",
                "left join zguide on zguide.zguidetype = 'app' " +
                            " left join zpoi on " +
                            " ifnull(ZJOURNALENTRY.zpoiidmtrip,-1)>0 and zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip " +
                            " OR ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0 " +
                            "   AND ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1 " +
                            "    AND zpoi.zidshare = ZJOURNALENTRY.zpoiidshare " +
                            " or ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1 " +
                            " and ifnull(ZJOURNALENTRY.zpoiidmtrip,-1)<1 " +
                            " and ifnull(ZJOURNALENTRY.ZPOIIDLOCAL,'')!='' " +
                            " and zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL " +
                            " left join zcategory on zcategory.zidmtrip=zpoi.zcategory " +
                            " left join zpicture on zpicture.zidmtrip=zpoi.zpicture " +
                " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                " then LANGUAGE.ZUSERLANGUAGE =1 " +
                " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                                SqlFragments.poiLocalizationJoin("ZPOI.ZIDMTRIP")+
                    " LEFT JOIN  zsubject ON zpoi.zsubject = zsubject.zidmtrip ",
                LocalizedColumn.JOURNAL_ENTRY_POI_COLUMNS,
                "ZJOURNAL.zismain=1 "
                                 +" and ZJOURNALENTRY.ztime BETWEEN " + startDate +
                " AND " + endDate+
                " and ifnull(zjournalentry.ZREMOVED,0)=0 " + JournalStore.filterClause(database.context),null,
                "ZJOURNALENTRY.ztime asc");
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            return null;
        }
    }

    /**
     * Attaches a new image to an entry: rotates the photo per EXIF,
     * decodes it at half size and then saves the entry.
     */
    public static JournalItem attachImage(
            JournalItem jsonInfo,
            Uri imageUri,
            Context ctx, BaseMtripActivity gJournalTask, Database database) {
        try {
            // With no image the decode steps are skipped and the item is saved with whatever icon
            // it already carries.
            if (imageUri != null) {
            // The EXIF orientation is read from a file path resolved from the URI, while the
            // pixels are later read through the content resolver.
            final String path = AppUtils.getFilePathFromUri(imageUri, ctx);
            final androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
            final int rotate;
            // Any other orientation, including the mirrored ones, leaves the image as it is.
            int orientation = exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
            if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90)
                rotate = 90;
            else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180)
                rotate = 180;
            else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270)
                rotate = 270;
            else
                rotate = 0;

            final Matrix inputMatrix = new Matrix();
            inputMatrix.postRotate(rotate);
                // A null stream returns the item unsaved, so nothing is written to the database or
                // to storage in that case.
                InputStream is = ctx.getContentResolver().openInputStream(
                        imageUri);
                if (is == null)
                    return jsonInfo;

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the image bounds into options; the decoder produces no
                // bitmap from it.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(is, null, options);
                options.inTempStorage = new byte[16 * 1024];

                // A sample size of 2 halves each dimension, so a 4000x3000 photo decodes to
                // 2000x1500 and uses about a quarter of the memory.
                options.inSampleSize = 2;

                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                options.inDither = true;

                // The bounds pass has consumed the stream, so it is closed and reopened before the
                // real decode.
                if (is != null)
                    is.close();
                is = ctx.getContentResolver().openInputStream(
                        imageUri);
                jsonInfo.icon = BitmapFactory.decodeStream(is, null, options);
                if (is != null)
                    is.close();
                // The rotation is applied to a new bitmap with filtering on: a 90 degree turn of a
                // 2000x1500 decode gives 1500x2000. With rotate 0 the matrix is the identity.
                jsonInfo.icon = Bitmap.createBitmap(jsonInfo.icon, 0, 0,
                                                    jsonInfo.icon.getWidth(), jsonInfo.icon.getHeight(),
                                                    inputMatrix, true);
            }
            // saveEntry runs only after a successful decode, or directly when no URI was given.
            return saveEntry(jsonInfo, gJournalTask, database);

        } catch (final Throwable t) {
            // On any failure the item comes back as it is, possibly with a partly replaced icon,
            // and is not saved.
            AppUtils.logError(t, false);
        }
        return jsonInfo;
    }

    /**
     * Writes the entry's image to the device storage and saves the journal
     * entry; when a view is given, the addition is reported to analytics.
     */
    public static JournalItem saveEntry(JournalItem jsonInfo,
            BaseMtripActivity gJournalTask,
            Database database) {
        try {
            final Context context = database.context;
            // The image file is written before the entry row, under the storage image path built
            // from the item's source file name.
            ImageUtils.writeJpeg(jsonInfo.icon,
                    new File(StoragePaths.getInstance(context).getImagePath(jsonInfo.source)));
            // The sync prompt flag is set and a sync is started only when the entry belongs to a
            // shared journal (journalIdShare above 0) and auto sync is on.
            boolean checkSync = (jsonInfo.journalIdShare > 0 && AppPreferences
                    .isAutoSyncEnabled(context));
            if (checkSync)
                AppPreferences.setUserAskSyncJ(context, true);
            final JsonMapper mapper = IndexImporter.getInstance(context);

            final JournalEntry model = new JournalEntry();
            model.idShare = jsonInfo.idShare;
            // The item's name field carries the local id of the journal the entry belongs to.
            model.journalIdLocal = jsonInfo.name;

            model.journalIdShare = jsonInfo.journalIdShare;
            model.entryType = jsonInfo.type == 1 ? "picture" : "note";

            model.longitude = jsonInfo.getLongitude();
            model.latitude = jsonInfo.getLatitude();
            model.text = jsonInfo.prefix;
            model.imageFileName = jsonInfo.source;

            long timeNow = System.currentTimeMillis();
            // Values of 0 or 1 count as unset: time 0 becomes the current time, while a real
            // stored time is kept. createdAt follows the same rule, whereas updatedAt is always
            // reset to now.
            model.time = jsonInfo.time > 1 ? jsonInfo.time : timeNow;
            model.date = !StringUtils.isEmpty(jsonInfo.timeText) ? jsonInfo.timeText
                    : DateFormats.getDayFormat().format(timeNow);

            // An item read from the database keeps its local id, and a new one gets a generated
            // id.
            model.idLocal = !StringUtils.isEmpty(jsonInfo.uid) ? jsonInfo.uid
                    : StringUtils.generateId();
            model.createdAt = jsonInfo.createdAt > 1 ? jsonInfo.createdAt : timeNow;
            model.updatedAt = timeNow;
            model.synced = false;
            model.isNote = jsonInfo.type != 1;
            model.poiId = jsonInfo.ordinal;
            model.userPoiId = jsonInfo.groupId;
            model.poiIdLocal = jsonInfo.layer;

            // The sync start and the analytics report only follow a successful save; a failed save
            // still returns the item, with the image file already written.
            boolean success = mapper.save(model, true);
            if (success) {
                if (checkSync)
                    SyncScheduler.startSyncIfEnabled(context);
                if(gJournalTask != null){
                    final StringBuilder label = new StringBuilder();
                    final EventBuilder ev = new EventBuilder();
                    // A linked poi (ordinal above 0) takes precedence, so a picture with a poi is
                    // reported as "Check-in". Otherwise type 1 gives "Picture", type 2 gives
                    // "Note", and any other type leaves the label empty.
                    if(jsonInfo.ordinal > 0){
                        label.append("Check-in");
                        ev.put("type", "checkin").put("item_category", "journal");
                    } else {
                        switch(jsonInfo.type){
                            case 1: label.append("Picture");
                                        ev.put("type", "picture").put("item_category", "journal"); break;
                            case 2: label.append("Note");
                                        ev.put("type", "note").put("item_category", "journal"); break;
                        }
                    }
                    AnalyticsTracker.trackEvent("add", label.toString(), null, true, false, context);
                }
            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return jsonInfo;
    }

    /**
     * Picture entries of the main journal on the day around date, oldest first, with removed
     * entries left out and no coordinate filter; errors return the entries read so far.
     */
    public static ArrayList<JournalItem> listPictureEntriesForDay(
            long date, Database database) {
        ArrayList<JournalItem> outdated = new ArrayList<>();
        Cursor c = null;
        try {
            final Calendar d = Calendar.getInstance();
            d.setTimeInMillis(date);
            TimeUtils.startOfDay(d);
            final long startDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            d.add(Calendar.HOUR, 23);
            d.add(Calendar.MINUTE, 59);
            d.add(Calendar.SECOND, 59);
            d.add(Calendar.MILLISECOND, 999);
            final long endDate = StringUtils.toLocalTime(d.getTimeInMillis(), false);
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
                "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                "ZJOURNAL.zismain=1 " +
                " and ZJOURNALENTRY.ztype= ? " +
                " and ZJOURNALENTRY.ztime BETWEEN " + startDate + " AND " + endDate +
                " and ifnull(zjournalentry.ZREMOVED,0)=0 " +
                                JournalStore.filterClause(database.context),
                new String[] { "picture" },
                "ZJOURNALENTRY.ztime asc");
            // Each row becomes a JournalItem with its time left in stored form.
            while (c != null && c.moveToNext()) {
                outdated.add(readEntryFromCursor(c));
            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return outdated;
    }

    /**
     * Locates a note journal entry linked to the poi identified by the
     * internal z_pk and converts its stored time.
     */
    public static JournalItem loadNoteByPoiPk(int poiId,
                                                                    Database database) {
        Cursor c = null;
        JournalItem jsonInfo = null;
        try {
            // The poi is matched by its internal z_pk through the same three-step zpoi join used
            // by queryPoiEntriesForDay, and only note entries qualify because the type is bound as
            // "note".
            final String sql_conditions =
                    "ZJOURNAL.ZISMAIN=1 "
                    + " and zpoi.z_pk = "+poiId
                    + " and zjournalentry.ztype= ? " + JournalStore.filterClause(database.context);
            c = database.queryWithJoin("ZJOURNALENTRY",
                    new StringBuilder("left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip   LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) > 0 AND                zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip OR                ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0               AND    ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1   ")
                    .append("            AND   zpoi.zidshare = ZJOURNALENTRY.zpoiidshare  OR                 ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1                AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1                 AND  ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != ''               AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL ")
                    .toString(),
                    LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                    sql_conditions, new String[] { "note" },
                    "ZJOURNALENTRY.ztime asc");
            // Only the first row is read, which is the earliest note given the ascending ztime
            // order. A time of 0 or less is left unconverted.
            if (null != c && c.moveToFirst()) {
                jsonInfo = readEntryFromCursor(c);

                if (jsonInfo.time > 0)
                    jsonInfo.time = StringUtils.toLocalTime(
                            jsonInfo.time,
                            true);

            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            // Any failure gives null, the same result as no match.
            jsonInfo = null;
        } finally {
            AppUtils.closeCursor(c);
        }

        return jsonInfo;
    }

    /**
     * Finds the earliest note of the main journal linked to the given
     * poi id and converts its stored time.
     *
     * @param shareId
     * @param database
     * @return the note, or null
     */
    public static JournalItem loadNoteByPoiId(int shareId, Database database) {
        Cursor c = null;
        JournalItem jsonInfo = null;
        try {
            // This lookup compares ZPOIIDMTRIP directly and needs no zpoi join, unlike
            // loadNoteByPoiPk; removed notes are not filtered.
            final String conditions = "ZJOURNAL.ZISMAIN=1 "
                    + " and ZJOURNALENTRY.ZPOIIDMTRIP = " + shareId
                    + " and zjournalentry.ztype= ? " + JournalStore.filterClause(database.context);
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  " +
                "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                conditions, new String[] { "note" },
                "ZJOURNALENTRY.ztime asc");
            if (null != c && c.moveToFirst()) {
                jsonInfo = readEntryFromCursor(c);
                if (jsonInfo.time > 0)
                    jsonInfo.time = StringUtils.toLocalTime(
                            jsonInfo.time,
                            true);

            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            jsonInfo = null;
        } finally {
            AppUtils.closeCursor(c);
        }

        return jsonInfo;
    }

    /**
     * Resolves the image filenames of the entries with the given
     * local ids.
     */
    public static Cursor queryImageFileNames(String[] entryIds,
            Database database) {
        // The ids are quoted and inlined into the in clause rather than bound, and the rows come
        // back oldest first, with the local id aliased as _id.
        return database.query("ZJOURNALENTRY",
                new String[] {
                    "ZIDLOCAL as _id",
                    "ZIMAGEFILENAME" },
                "ZIDLOCAL in (" + quoteIdList(entryIds)
                        + ")",
                null,
                "ZJOURNALENTRY.ztime asc");
    }

    /**
     * Quotes each id and doubles inner quotes: ["a", "b'c"] gives "'a','b''c'" once trimTrailing
     * strips the comma after the last id. A null element becomes 'null', and a null array is
     * logged and gives an empty string.
     */
    private static String quoteIdList(String[] ids) {
        StringBuilder query = new StringBuilder();
        try {
            for (int i = 0; i < ids.length; i++) {
                query.append("'" + String.valueOf(ids[i]).replace("'", "''")
                        + "'" + ",");
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return StringUtils.trimTrailing(",", query.toString());
    }

    /**
     * Converts a collection of String identifiers into a SQL comma
     * separated list quoted, used to build dynamic "in" clauses.
     */
    public static String toSqlList(ArrayList<String> desiredIds) {
        // Same quoting as quoteIdList but for a list: ["x", "y"] gives "'x','y'". A null list is
        // logged and gives an empty string.
        StringBuilder query = new StringBuilder();
        try {
            for (String ids : desiredIds) {
                query.append("'" + String.valueOf(ids).replace("'", "''") + "'"
                        + ",");
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return StringUtils.trimTrailing(",", query.toString());
    }

    /**
     * Updates the text of an entry together with its time and date and
     * marks it as not synced. Returns true if the update succeeded.
     */
    public static boolean updateEntryText(String journalEntryId,
            String text, long date, Database database) {
        boolean success = false;
        // An empty or null id returns false without touching the database.
        if (StringUtils.isEmpty(journalEntryId))
            return success;
        try {
            final ContentValues updateValues = new ContentValues();
            // ZTIME stores date exactly as given, while ZDATE is the day-format text of that same
            // value, so both always describe the same day.
            updateValues.put("ZTIME", date);
            updateValues.put("ZDATE",
                    DateFormats.getDayFormat().format(date));
            updateValues.put("ztext", text);
            updateValues.put("ZISSYNC", 0);
            updateValues.put("ZUPDATEDAT", System.currentTimeMillis());

            // Success means at least one row had a matching zidlocal; a missing entry returns
            // false.
            success = database.update(
                    "ZJOURNALENTRY", "zidlocal = ? ", updateValues,

                    new String[] { journalEntryId }) > 0;

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return success;
    }

    /**
     * Flags an entry as uploaded.
     */
    public static boolean markUploaded(String entryId, Database database) {
        boolean success = false;
        // An empty or null id returns false without any update.
        if (StringUtils.isEmpty(entryId))
            return success;
        try {

            final ContentValues updateValues = new ContentValues();
            // Only the upload flag is written; ZUPDATEDAT is left unchanged here.
            updateValues.put("ZISUPLOADED", 1);

            success = database.update(
                    "ZJOURNALENTRY", "zidlocal = ? ", updateValues,
                    new String[] { entryId }) > 0;

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return success;
    }

    /**
     * Extracts all journal entries associated with the given poi z_pk,
     * both notes and pictures.
     */
    public static Cursor queryPoiEntriesByPk(int poiId, Database database) {
        // The zpoi join has the same three-step priority as queryPoiEntriesForDay. Removed entries
        // are not filtered, and most columns keep their plain names, with only _id, the type and
        // the image file name aliased.
        try {
            final StringBuilder joinBuilder = new StringBuilder();
            joinBuilder
                    .append("left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip   LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) > 0 AND                zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip  OR                ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0               AND    ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1   ")
                    .append("            AND   zpoi.zidshare = ZJOURNALENTRY.zpoiidshare  OR                 ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1                AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1                 AND  ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != ''               AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL ");
            return database.queryWithJoin(
                    "ZJOURNALENTRY",
                    joinBuilder.toString(),
                    new String[] { "ZJOURNALENTRY.ZIDLOCAL  as _id",
                        "ZJOURNALENTRY.ztime" ,
                "ZJOURNALENTRY.ZTYPE  as ZTRIPJOURNALENTRY_ZTYPE",
                "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
                "ZJOURNALENTRY.ZTEXT" ,
                "ZJOURNALENTRY.ZPOINAME" ,
                "ZJOURNALENTRY.ZPOIIDMTRIP" ,
                "ZJOURNALENTRY.ZIDSHARE" ,
                "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK" ,
                "ZJOURNALENTRY.ZJOURNALIDLOCAL" ,
                "ZJOURNALENTRY.ZLATITUDE" ,
                "ZJOURNALENTRY.ZLONGITUDE" ,
                "ZJOURNALENTRY.ZSHAREDAT" ,
                "ZJOURNALENTRY.ZUPDATEDAT",
                "ZJOURNALENTRY.ZPOIIDLOCAL",
                "ZJOURNALENTRY.ZSUBJECTIDMTRIP"},
                    "ZJOURNAL.zismain=1 " + JournalStore.filterClause(database.context)
                            + " and zpoi.z_pk= "
                            + poiId, null,
                    "ZJOURNALENTRY.ztime asc");
        } catch (final Throwable t) {
            // Failures are logged and give a null cursor.
            AppUtils.logError(t, false);
            return null;
        }

    }

    /**
     * Retrieves journal entry data starting from the image filename
     * associated with the entry.
     */
    public static DatabaseMaintenance loadPictureByFileName(String fileName,
                                                                                                Database database) {
        Cursor c = null;
        DatabaseMaintenance journalCursor = null;
        try {
            // The lookup is by exact image file name only, with no main-journal, filter-clause or
            // removed check; only the first row is read when several share the name.
            c = database.query(
                    "ZJOURNALENTRY",
                    new String[] {
                        "ZJOURNALENTRY.ZIDLOCAL as _id",
                        "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
                        "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
                        "ZJOURNALENTRY.ZCREATEDAT as ZTRIPJOURNALENTRY_ZCREATEDAT",
                        "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
                        "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
                        "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
                        "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
                                                                        },

                    "ZJOURNALENTRY.ZIMAGEFILENAME = ? ",
                    new String[] { fileName }, null);

            if (null != c && c.moveToFirst()) {
                journalCursor = new DatabaseMaintenance();
                journalCursor.localId = c.getString(c
                        .getColumnIndex("_id"));

                journalCursor.fileName = c.getString(c
                        .getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                journalCursor.setLatitude(c.getDouble(c.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE")));
                journalCursor.setLongitude(c.getDouble(c.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE")));
                journalCursor.createdAt = c.getLong(c.getColumnIndex("ZTRIPJOURNALENTRY_ZCREATEDAT"));
                // The stored time is always converted back with the true flag, even when it is 0,
                // unlike the >0 guard used in findById.
                journalCursor.time = StringUtils.toLocalTime(c.getLong(c
                        .getColumnIndex("ZTRIPJOURNALENTRY_ZTIME")), true);
                journalCursor.text = c.getString(c
                        .getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"));
                journalCursor.shareId = c.getInt(c
                        .getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"));

            }
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            journalCursor = null;
        } finally {
            AppUtils.closeCursor(c);
        }
        return journalCursor;
    }

    /**
     * Marks the entry with the given image file name as removed and deletes
     * its image file. Returns the local id of the removed entry, or null.
     */
    public static String deleteEntry(String entryId, Database database) {
        String localId = null;
        // The argument is matched against ZIMAGEFILENAME through findByFileName, not against the
        // local id, and the row is then updated by the uid that was found.
        final JournalItem m = findByFileName(entryId,
                database);
        if (null != m) {
            // The file is deleted before the row is flagged, so a failed update still leaves the
            // image file gone.
            deleteImageFile(database.context, m.source);
            ContentValues updateValues = new ContentValues();
            updateValues.put("zremoved", "1");

            updateValues.put("ZUPDATEDAT", System.currentTimeMillis());
            final int updated = database.update(
                    "ZJOURNALENTRY", "ZJOURNALENTRY.zidlocal=?", updateValues,
                    new String[] { m.uid });
            // The local id is returned only when the update touched a row; no matching file name
            // gives null without any change.
            if (updated > 0)
                localId = m.uid;
        }
        return localId;
    }

    /**
     * Finds the earliest entry with the given image file name in any journal, removed entries
     * included, and returns it with its time in stored form; no match or an error gives null.
     */
    public static JournalItem findByFileName(String fileName,
            Database database) {
        JournalItem m = null;
        Cursor c = null;
        try {
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                "ZJOURNALENTRY.ZIMAGEFILENAME = ? ", new String[] { fileName },
                "ZJOURNALENTRY.ztime asc " );
            if (null != c && c.moveToFirst()) {
                m = readEntryFromCursor(c);
            }

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return m;
    }

    /**
     * Deletes an entry's image from the storage image path; an empty name returns false, and a
     * file that is already missing counts as success.
     */
    public static boolean deleteImageFile(Context context, String imagePath) {
        boolean result = false;
        if (StringUtils.isEmpty(imagePath))
            return result;
        try {
            final File file = new File(
                StoragePaths.getInstance(context).getImagePath(imagePath));
            if (file.exists())
                result = file.delete();
            else
                result = true;
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return result;
    }

    /**
     * Marks an entry as removed (soft delete) and deletes its image file
     * from the device.
     *
     * @param entryId
     * @param database
     * @return boolean
     */
    public static boolean markRemoved(String entryId,
            Database database) {
        boolean result = false;
        // Only the file deletion depends on the lookup; the removed flag update below runs even
        // when no entry was found.
        final JournalItem m = findById(entryId, database);
        if (null != m)
            deleteImageFile(database.context, m.source);
        final ContentValues updateValues = new ContentValues();
        updateValues.put("zremoved", "1");
        updateValues.put("ZUPDATEDAT", System.currentTimeMillis());
        // The result reflects only the row update, not whether the image file was deleted.
        result = database.update(
                              "ZJOURNALENTRY", " ZJOURNALENTRY.zidlocal=? ", updateValues,
                new String[] { entryId }) > 0;
        return result;
    }

    /**
     * Loads one entry of any journal by local id and converts a positive stored time back with the
     * true flag; an empty id, no match or an error gives null.
     */
    public static JournalItem findById(String entryId,
            Database database) {
        JournalItem m = null;
        Cursor c = null;
        try {
            // The empty check runs inside the try, so the finally block still runs, with a null
            // cursor.
            if (StringUtils.isEmpty(entryId))
                return m;
            c = database.queryWithJoin("ZJOURNALENTRY",
                "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                LocalizedColumn.JOURNAL_ENTRY_COLUMNS,
                "ZJOURNALENTRY.zidlocal = ? ", new String[] { entryId },
                "ZJOURNALENTRY.ztime asc" );
            if (null != c && c.moveToFirst()) {
                m = readEntryFromCursor(c);
                if (m.time > 0)
                    m.time = StringUtils.toLocalTime(
                            m.time, true);

            }

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
            m = null;
        } finally {
            AppUtils.closeCursor(c);
        }
        return m;
    }

    /**
     * Flags all entries linked to the given poi as already shared
     * on Facebook.
     */
    public static boolean markSharedOnFacebook(int shareId,
            Database database) {
        boolean result = false;
        try {
            final ContentValues updateValues = new ContentValues();
            updateValues.put("ZALREADYSHAREONFACEBOOK", 1);
            updateValues.put("ZUPDATEDAT", System.currentTimeMillis());
            // Every entry whose ZPOIIDMTRIP equals the given id is flagged, and the result is true
            // when at least one row changed.
            final int rowsUpdated = database.update("ZJOURNALENTRY", "ZPOIIDMTRIP="
                    + shareId, updateValues, null);
            result = rowsUpdated > 0;
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return result;
    }

    /**
     * Indicates if an entry linked to the given poi has already been
     * shared on Facebook.
     */
    public static boolean isSharedOnFacebook(int poiId, Database database) {
        // Non-positive ids return false without a query.
        if (poiId <= 0)
            return false;
        boolean result = false;
        Cursor c = null;
        try {
            // The limit is appended inside the where text and no order is given, so only the first
            // row found is checked, and the result is true only when that row's flag is exactly 1.
            c = database.query("ZJOURNALENTRY",
                    new String[] { "ZALREADYSHAREONFACEBOOK" },
                    "ZPOIIDMTRIP=" + poiId + " limit 1 ", null, null);
            if (null != c && c.moveToFirst()
                    && c.getInt(0) == 1)
                result = true;
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * Clears the journal sync prompt flag and updates the coordinates of
     * the entry with the given image file name.
     */
    public static boolean updateLocation(
            String imageFileName, double latitude, double longitude,
            Database database) {
        boolean result = false;
        try {
            // The sync prompt flag is cleared before the update and stays cleared even if no row
            // matches or the update fails.
            AppPreferences.setUserAskSyncJ(database.context, false);

            final ContentValues updateValues = new ContentValues();
            updateValues.put("ZLATITUDE", latitude);
            updateValues.put("ZLONGITUDE", longitude);
            // All rows with the given image file name receive the new coordinates, and the result
            // is true when at least one changed.
            result = database.update(
                    "ZJOURNALENTRY",
                    " ZIMAGEFILENAME = ? ",
                    updateValues,
                    new String[] { imageFileName }) > 0;
        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
        return result;
    }

}
