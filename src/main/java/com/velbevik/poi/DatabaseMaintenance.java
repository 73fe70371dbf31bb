package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.model.content.ContentListItem;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * A picture of a POI or of the journal (ZPICTURE row or user image file) and the upkeep of the
 * stored pictures: licences, guide picture lists, pending downloads and uploads, and the removal
 * of guides and their pictures. Downloads of media are recorded in ZDATADOWNLOAD (ZFILE is the
 * media type, ZIDMTRIP the media id).
 */
public class DatabaseMaintenance {

    /** ZIDMTRIP of the picture. */
    public int id;
    public int poiId;
    /** Share id of the user POI. */
    public int userPoiId;
    /** Local id of the POI. */
    public String localId;
    public int shareId;
    public int userId;
    public String fileName;
    public String name;
    public String caption;
    public String text;
    public Date date;
    public long time;
    public long createdAt;
    public int position;
    public int state;
    public double latitude;
    public double longitude;
    /** Journal entry the picture belongs to. */
    public String entryId;
    public boolean isPostcard;
    /** A user image on the device rather than a guide picture. */
    public boolean local;
    public int linkId;
    public String linkType;
    public String linkGroup;

    public DatabaseMaintenance() {
    }

    /** A picture of the POI, at its place. */
    public DatabaseMaintenance(Poi poi) {
        poiId = poi.mtripId;
        userPoiId = poi.shareId;
        localId = poi.localId;
        latitude = poi.getLatitude();
        longitude = poi.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp) {
        time = timestamp;
        date = new Date(timestamp);
    }

    public void setJournalId(long journalId) {
        entryId = String.valueOf(journalId);
    }

    /** A new image gets a local file name and the current date. */
    public void prepare() {
        if (StringUtils.isEmpty(fileName)) {
            fileName = "local_" + UUID.randomUUID() + ".jpg";
        }
        if (date == null) {
            setTimestamp(System.currentTimeMillis());
        }
    }

    /** prepare(), and the file name stands for a missing name. */
    public void validate() {
        prepare();
        if (StringUtils.isEmpty(name)) {
            name = fileName;
        }
    }

    // ---- picture rows

    /**
     * Writes the ZPICTURE row of the picture's file. An existing row is updated only when
     * overwrite is set; otherwise only a missing row is inserted.
     */
    public static boolean save(DatabaseMaintenance picture, boolean overwrite, Database database) {
        try {
            ContentValues values = new ContentValues();
            if (picture.id > 0) values.put("ZIDMTRIP", picture.id);
            if (picture.poiId > 0) values.put("ZPOI", picture.poiId);
            if (picture.userPoiId > 0) values.put("ZPOIIDSHARE", picture.userPoiId);
            if (!StringUtils.isEmpty(picture.localId)) values.put("ZPOIIDLOCAL", picture.localId);
            values.put("ZIMAGEFILENAME", picture.fileName);
            values.put("ZPOSITION", picture.position);
            values.put("ZLATITUDE", picture.latitude);
            values.put("ZLONGITUDE", picture.longitude);
            if (picture.date != null) values.put("ZDATE", picture.date.getTime());
            String[] args = {String.valueOf(picture.fileName)};
            if (database.exists("ZPICTURE", "ZIMAGEFILENAME=?", args)) {
                return !overwrite || database.update("ZPICTURE", "ZIMAGEFILENAME=?", values, args) > 0;
            }
            return database.insert("ZPICTURE", values) > 0;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Removes the picture rows of a file. */
    public static boolean cleanupPicture(String fileName, Database database) {
        return !StringUtils.isEmpty(fileName) && database.delete("ZPICTURE", "ZIMAGEFILENAME=?", new String[]{fileName});
    }

    /** A picture row of the file exists. */
    public static boolean isPictureStored(String fileName, Database database) {
        return !StringUtils.isEmpty(fileName) && database.exists("ZPICTURE", "ZIMAGEFILENAME=?", new String[]{fileName});
    }

    private static String sourceTypeSql() {
        return "SELECT ZSOURCETYPE.ZNAME FROM ZPICTURE JOIN ZSOURCE ON ZSOURCE.ZMODELTYPE='picture'"
                + " AND ZSOURCE.ZMODELID=ZPICTURE.ZIDMTRIP LEFT JOIN ZSOURCETYPE ON ZSOURCETYPE.ZIDMTRIP=ZSOURCE.ZSOURCETYPE"
                + " WHERE ZPICTURE.ZIMAGEFILENAME=? LIMIT 1";
    }

    /** The licence (source type) of a picture, e.g. "creative_common"; null when it has none. */
    public static String getLicence(Database database, String fileName) {
        try (Cursor cursor = database.rawQuery(sourceTypeSql(), new String[]{String.valueOf(fileName)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The picture has a source, whose owner is credited. */
    public static boolean hasLicenceOwner(Database database, String fileName) {
        try (Cursor cursor = database.rawQuery(sourceTypeSql(), new String[]{String.valueOf(fileName)})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /** A display name for an imported image: its file name without the extension. */
    public static String resolveName(Database database, String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The picture of a file; null when no row has it. */
    public static DatabaseMaintenance findEntry(Database database, String fileName) {
        try (Cursor cursor = database.rawQuery("SELECT ZIDMTRIP, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZIMAGEFILENAME, ZLATITUDE,"
                + " ZLONGITUDE, ZPOSITION, ZDATE FROM ZPICTURE WHERE ZIMAGEFILENAME=? LIMIT 1", new String[]{fileName})) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            DatabaseMaintenance picture = new DatabaseMaintenance();
            picture.id = cursor.getInt(0);
            picture.poiId = cursor.getInt(1);
            picture.userPoiId = cursor.getInt(2);
            picture.localId = cursor.getString(3);
            picture.fileName = cursor.getString(4);
            picture.latitude = cursor.getDouble(5);
            picture.longitude = cursor.getDouble(6);
            picture.position = cursor.getInt(7);
            if (!cursor.isNull(8)) {
                picture.setTimestamp(cursor.getLong(8));
            }
            return picture;
        }
    }

    /** The pictures of a POI (z_pk), main picture first. */
    public static Cursor getPoiCursor(int poiId, Database database) {
        return database.rawQuery("SELECT ZPICTURE.Z_PK AS _id, ZPICTURE.ZIMAGEFILENAME AS ZIMAGEFILENAME,"
                + " ZPICTURE.ZIDMTRIP AS ZPICTURE_ZIDMTRIP, ZPICTURE.ZDATE AS ZPICTURE_ZDATE FROM ZPICTURE"
                + " JOIN ZPOI ON ZPOI.Z_PK=?"
                + " WHERE (ZPOI.ZIDMTRIP>0 AND ZPICTURE.ZPOI=ZPOI.ZIDMTRIP) OR (ZPOI.ZIDSHARE>0 AND ZPICTURE.ZPOIIDSHARE=ZPOI.ZIDSHARE)"
                + " OR (ifnull(ZPOI.ZIDLOCAL,'')!='' AND ZPICTURE.ZPOIIDLOCAL=ZPOI.ZIDLOCAL)"
                + " ORDER BY ZPICTURE.ZPOSITION DESC, ZPICTURE.Z_PK", new String[]{String.valueOf(poiId)});
    }

    /** Row of the cursor whose ZIMAGEFILENAME is the file; 0 when none. */
    public static int findPosition(String fileName, Cursor cursor) {
        if (cursor == null || fileName == null) {
            return 0;
        }
        int column = cursor.getColumnIndex("ZIMAGEFILENAME");
        if (column < 0) {
            return 0;
        }
        for (int row = 0; cursor.moveToPosition(row); row++) {
            if (fileName.equals(cursor.getString(column))) {
                return row;
            }
        }
        return 0;
    }

    /** Joins the POI of the pictures (table zpicture). */
    public static String poiJoinClause() {
        return " left join ZPOI on ZPOI.zidmtrip=zpicture.zpoi ";
    }

    // ---- user pictures to upload

    private static final String USER_PICTURES = " FROM ZPICTURE WHERE (ZPICTURE.ZIDMTRIP IS NULL OR ZPICTURE.ZIDMTRIP<=0)"
            + " AND ZPICTURE.ZIMAGEFILENAME LIKE 'local%'";

    /** The user's pictures not yet on the server. */
    public static Cursor queryPendingUploads(Database database) {
        return database.rawQuery("SELECT ZPICTURE.Z_PK AS _id, ZPICTURE.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME" + USER_PICTURES,
                null);
    }

    /** The user's pictures for the itinerary upload. */
    public static JSONArray queryAllPictures(Database database) {
        JSONArray pictures = new JSONArray();
        try (Cursor cursor = database.rawQuery("SELECT ZIMAGEFILENAME, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZLATITUDE, ZLONGITUDE,"
                + " ZPOSITION" + USER_PICTURES, null)) {
            while (cursor != null && cursor.moveToNext()) {
                pictures.put(new JSONObject()
                        .put("image_file_name", cursor.getString(0))
                        .put("poi_id", cursor.getInt(1))
                        .put("user_poi_id", cursor.getInt(2))
                        .put("user_poi_local_id", cursor.getString(3))
                        .put("latitude", cursor.getDouble(4))
                        .put("longitude", cursor.getDouble(5))
                        .put("position", cursor.getInt(6)));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return pictures;
    }

    // ---- guide pictures and media

    private static final String GUIDE_PICTURES = " FROM ZPICTURE JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI"
            + " JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE"
            + " WHERE ZGUIDE.ZSKU=? AND ZPICTURE.ZIDMTRIP>0 ";

    /** The pictures of a guide, to download. */
    public static ArrayList<ContentListItem> loadItems(Database database, String sku) {
        ArrayList<ContentListItem> items = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT DISTINCT ZPICTURE.ZIDMTRIP, ZPICTURE.ZURI" + GUIDE_PICTURES,
                new String[]{String.valueOf(sku)})) {
            while (cursor != null && cursor.moveToNext()) {
                ContentListItem item = new ContentListItem();
                item.id = cursor.getInt(0);
                item.url = cursor.getString(1);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Media of the guide not recorded as downloaded: type ("picture"), file name, id. A city
     * guide (and any guide when all is set) includes the pictures already listed in the guide's
     * picture index.
     */
    public static Cursor queryPendingMedia(Database database, boolean cityGuide, String sku, boolean all) {
        return database.rawQuery("SELECT DISTINCT 'picture', ZPICTURE.ZIMAGEFILENAME, ZPICTURE.ZIDMTRIP" + GUIDE_PICTURES
                + " AND NOT EXISTS (SELECT 1 FROM ZDATADOWNLOAD WHERE ZDATADOWNLOAD.ZFILE='picture'"
                + " AND ZDATADOWNLOAD.ZIDMTRIP=ZPICTURE.ZIDMTRIP AND ZDATADOWNLOAD.ZTIMESTAMP>0)"
                + (cityGuide || all ? "" : " AND NOT EXISTS (SELECT 1 FROM ZDATADOWNLOAD WHERE ZDATADOWNLOAD.ZFILE='poi_pictures'"
                + " AND ZDATADOWNLOAD.ZIDMTRIP=ZPICTURE.ZIDMTRIP AND ZDATADOWNLOAD.ZTIMESTAMP>0)"),
                new String[]{String.valueOf(sku)});
    }

    /** Records a media file (type "picture" or "graphic") as downloaded now. */
    public static boolean markMediaDownloaded(String type, int mediaId, Database database) {
        ContentValues values = new ContentValues();
        values.put("ZFILE", type);
        values.put("ZIDMTRIP", mediaId);
        values.put("ZTIMESTAMP", System.currentTimeMillis() / 1000);
        return database.insert("ZDATADOWNLOAD", values) > 0;
    }

    /** The guide's picture list was imported. */
    public static boolean hasPictureIndex(Database database, String sku) {
        return database.exists("ZDATADOWNLOAD", "ZFILE='poi_pictures' AND ZSKU=?", new String[]{String.valueOf(sku)});
    }

    /** No picture of the guide's list failed or waits for its download. */
    public static boolean arePicturesComplete(Database database, String sku) {
        return !database.exists("ZDATADOWNLOAD", "ZFILE='poi_pictures' AND ZSKU=? AND ifnull(ZTIMESTAMP,-1)<=0",
                new String[]{String.valueOf(sku)});
    }

    /** No graphic recorded for the guide waits for its download. */
    public static boolean areGraphicsComplete(Database database, String sku) {
        return !database.exists("ZDATADOWNLOAD", "ZFILE='graphic' AND ZSKU=? AND ifnull(ZTIMESTAMP,-1)<=0",
                new String[]{String.valueOf(sku)});
    }

    // ---- guides

    /** The guide is known and its content index was imported. */
    public static boolean isGuideInstalled(Database database, String sku) {
        String[] args = {String.valueOf(sku)};
        return database.exists("ZGUIDE", "ZSKU=? AND ZIDMTRIP>0", args)
                && database.exists("ZDATADOWNLOAD", "ZFILE='index' AND ZSKU=?", args);
    }

    /** The map file of the selected guide: its sku in lower case with ".map". */
    public static String getFileName(Database database) {
        try (Cursor cursor = database.rawQuery("SELECT ZSKU FROM ZGUIDE WHERE ZISSELECTED=1 LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst() && !StringUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0).toLowerCase() + ".map";
            }
        }
        return null;
    }

    /**
     * Deletes the guides of the skus (a list of quoted SQL literals, e.g. 'a','b'), and their
     * cities unless keepCities is set.
     */
    public static void deleteForSkus(String quotedSkus, Database database, boolean keepCities) {
        if (!keepCities) {
            database.execSql("DELETE FROM ZCITY WHERE ZGUIDE IN (SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU IN (" + quotedSkus + "))");
        }
        database.execSql("DELETE FROM ZGUIDE WHERE ZSKU IN (" + quotedSkus + ")");
    }

    /** After an import: drops the download records of guides that are no longer in the database. */
    public static void cleanup(Database database) {
        database.execSql("DELETE FROM ZDATADOWNLOAD WHERE ifnull(ZSKU,'')!='' AND ZSKU NOT IN (SELECT ZSKU FROM ZGUIDE"
                + " WHERE ZSKU NOT NULL)");
    }
}
