/*
 * Moves group information between ZGROUPINFO and the rest of the app. importGroups turns the first
 * JSON object of a server array into a GroupInfoBase via fromJson, saves it through IndexImporter
 * and downloads its picture. loadByGroupId reads one row back as a GroupInfo. Pictures are stored
 * in the pictures directory under StringUtils.cacheKey of their URL. deleteCachedPictures rebuilds
 * those paths from the zpictureurl column, so it must run before deleteAll empties the table, or
 * the files are no longer found.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.api.FileDownloader;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.dao.model.base.GroupInfoBase;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class GroupInfo extends GroupInfoBase {
    public GroupInfo(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The user id becomes loadByGroupId's argument, which is matched against zgroupinfo.zuser, not
     * zgroupid.
     */
    public static GroupInfo loadCurrent(Database db) {
        int userId = AppPreferences.getUserId(db.context);
        return loadByGroupId(userId, db);
    }

    /**
     * Returns the first matching row, or null when none matches or the query fails. A row matches
     * when its zgroupid equals a positive CURRENT_TRAVEL_GROUP_ID or, for a positive argument,
     * when its zuser equals the argument; AND binds tighter than OR here. For example, with main
     * voyage group 7 and argument 42, rows with zgroupid 7 or zuser 42 match, and with argument 0
     * only group 7 matches.
     */
    public static GroupInfo loadByGroupId(int groupId, Database db) {
        GroupInfo res = null;
        Cursor c = null;
        try {
            // CURRENT_TRAVEL_GROUP_ID is the group of the voyage with zismain = 1, or, when there
            // is none, of the voyage with the highest zidmtrip. Without voyages it is null and
            // fails the >0 test.
            String query = "SELECT ZGROUPINFO.ZGROUPID as ZGROUPINFO_ZGROUPID, " +
                    "ZGROUPINFO.ZNAME as ZGROUPINFO_ZNAME, " +
                    "ZGROUPINFO.zphone as ZGROUPINFO_zphone, " +
                    "ZGROUPINFO.zemail as ZGROUPINFO_zemail, " +
                    "ZGROUPINFO.zwebsite as ZGROUPINFO_zwebsite, " +
                    "ZGROUPINFO.zdescription as ZGROUPINFO_zdescription, " +
                    "ZGROUPINFO.zfb_page as ZGROUPINFO_zfb_page, " +
                    "ZGROUPINFO.zpictureurl as ZGROUPINFO_zpictureurl, " +
                    "ZGROUPINFO.zidshare as ZGROUPINFO_zidshare, " +
                    "ZGROUPINFO.zaddress1 as ZGROUPINFO_zaddress1, " +
                    "ZGROUPINFO.zaddress2 as ZGROUPINFO_zaddress2, " +
                    "ZGROUPINFO.ztwpage as ZGROUPINFO_ztwpage, " +
                    "ZGROUPINFO.zcity as ZGROUPINFO_zcity, " +
                    "ZGROUPINFO.zcountry as ZGROUPINFO_zcountry, " +
                    "ZGROUPINFO.zzip  as ZGROUPINFO_zzip, " +
                    "ZGROUPINFO.zforward_email  as ZGROUPINFO_zforward_email, " +
                    "ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES  as ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES, " +
                    "ZGROUPINFO.ZGROUPCONTACTS  as ZGROUPINFO_ZGROUPCONTACTS, " +
                    "ZGROUPINFO.ZOFFICEID  as ZGROUPINFO_ZOFFICEID, " +
                    "ZGROUPINFO.ZCORPORATEID  as ZGROUPINFO_ZCORPORATEID" +
                    ", ( coalesce(   (  SELECT zvoyage.ZGROUPID              FROM zvoyage             WHERE zismain = 1),(  SELECT zvoyage.ZGROUPID              FROM zvoyage            order by zvoyage.zidmtrip desc limit 1))        ) as CURRENT_TRAVEL_GROUP_ID" +
                    " FROM ZGROUPINFO WHERE  CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID " +
                    (groupId > 0 ? " or zgroupinfo.zuser=" + groupId : "") +
                    " order by  case when CURRENT_TRAVEL_GROUP_ID>0 then 1 else 10 end asc ";
            c = db.rawQuery(query, null);
            if (c != null && c.moveToFirst()) {
                res = new GroupInfo(Database.getIntColumn(c, "ZGROUPINFO_ZGROUPID"));
                res.name = DbColumns.getStringColumn(c, "ZGROUPINFO_ZNAME");
                res.phone = DbColumns.getStringColumn(c, "ZGROUPINFO_zphone");
                res.email = DbColumns.getStringColumn(c, "ZGROUPINFO_zemail");
                res.website = DbColumns.getStringColumn(c, "ZGROUPINFO_zwebsite");
                res.description = DbColumns.getStringColumn(c, "ZGROUPINFO_zdescription");
                res.facebookPage = DbColumns.getStringColumn(c, "ZGROUPINFO_zfb_page");
                res.pictureUrl = DbColumns.getStringColumn(c, "ZGROUPINFO_zpictureurl");
                res.idShare = Database.getIntColumn(c, "ZGROUPINFO_zidshare");
                res.address1 = DbColumns.getStringColumn(c, "ZGROUPINFO_zaddress1");
                res.address2 = DbColumns.getStringColumn(c, "ZGROUPINFO_zaddress2");
                res.twitterPage = DbColumns.getStringColumn(c, "ZGROUPINFO_ztwpage");
                res.city = DbColumns.getStringColumn(c, "ZGROUPINFO_zcity");
                res.country = DbColumns.getStringColumn(c, "ZGROUPINFO_zcountry");
                res.zip = DbColumns.getStringColumn(c, "ZGROUPINFO_zzip");
                res.forwardEmail = DbColumns.getStringColumn(c, "ZGROUPINFO_zforward_email");
                // Only a stored 1 counts as true; 0, null or any other value gives false.
                res.canReviewActivities = Database.getIntColumn(c, "ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES") == 1;
                res.corporateId = DbColumns.getStringColumn(c, "ZGROUPINFO_ZCORPORATEID");
                res.officeId = DbColumns.getStringColumn(c, "ZGROUPINFO_ZOFFICEID");
                res.groupContacts = Database.getTextColumn(c, "ZGROUPINFO_ZGROUPCONTACTS");
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            res = null;
        } finally {
            // Runs on every path, so the cursor is closed after no row or an error as well.
            AppUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * True only when groupContacts parses as a JSON object holding a website, email or phone key;
     * the value under the key is not inspected. Blank text or invalid JSON gives false, and the
     * JSON error is logged.
     */
    public final boolean hasContactInfo() {
        if (!StringUtils.isBlank(groupContacts)) {
            try {
                JSONObject contacts = new JSONObject(groupContacts);
                if (contacts.has("website") || contacts.has("email") || contacts.has("phone")) {
                    return true;
                }
            } catch (JSONException e) {
                AppUtils.logError(e, false);
            }
        }
        return false;
    }

    /**
     * Only the first array element is used; a null array or a non-object first element returns
     * before anything is saved. downloadPicture is passed to save and also gates the direct
     * download below, which runs only when no file exists yet at the cache path. Failures,
     * including those of the download, are logged and not rethrown.
     */
    public static void importGroups(Database db, JSONArray groupsJarr, int userId, boolean downloadPicture) {
        if (groupsJarr == null) {
            return;
        }
        try {
            boolean isTablet = AppPreferences.getInstance(db.context).isTablet;
            JSONObject groupInfoJ = groupsJarr.optJSONObject(0);
            if (groupInfoJ == null) {
                return;
            }
            GroupInfoBase group = fromJson(groupInfoJ, userId, isTablet);
            EventTracker.trackGroupId(db.context, group.groupId);
            EventTracker.trackGroupName(db.context, group.name);
            IndexImporter.getInstance(db.context).save(group, downloadPicture);

            //download group picture
            if (!StringUtils.isBlank(group.pictureUrl)) {
                // Uses the same path rule that deleteCachedPictures rebuilds, so the two must stay
                // in step.
                String filepath = StoragePaths.getInstance(db.context).getPicturesDir() + "/" + StringUtils.cacheKey(group.pictureUrl);
                if (!(new File(filepath).exists()) && downloadPicture) {
                    FileDownloader.download(group.pictureUrl, filepath, db.context);
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
    }

    //from json
    private static GroupInfoBase fromJson(JSONObject json, int userId, boolean isTablet) {
        // Missing keys give an empty string from optString, 0 from optInt and false from
        // optBoolean, so absent fields become empty strings, not null. On tablets, picture_big_x2
        // is used when it is non-blank; otherwise picture_big is used.
        GroupInfoBase res = new GroupInfoBase();
        res.groupContacts = json.optString("group_contacts");
        res.userId = userId;
        res.address1 = json.optString("address1");
        res.address2 = json.optString("address2");
        res.groupId = json.optInt("group_id");
        res.idShare = json.optInt("id");
        res.city = json.optString("city");
        res.country = json.optString("country");
        res.description = json.optString("description");
        res.email = json.optString("email");
        res.facebookPage = json.optString("fb_page");
        res.website = json.optString("website");
        res.forwardEmail = json.optString("forward_email");
        res.zip = json.optString("zip");
        res.name = json.optString("name");
        res.phone = json.optString("phone");
        res.twitterPage = json.optString("tw_page");
        res.officeId = json.optString("office_id");
        res.corporateId = json.optString("corporate_id");
        res.canReviewActivities = json.optBoolean("can_review_activities");
        res.languageCode = StringUtils.defaultIfBlank(json.optString("language_code"), "en");
        String field = "picture_big";
        if (isTablet) {
            if (!StringUtils.isBlank(json.optString("picture_big_x2"))) {
                field = "picture_big_x2";
            }
        }
        res.pictureUrl = json.optString(field);
        return res;
    }

    /**
     * Also removes ZANCILLARY rows with ZISCUSTOM = 1. Returns true even when a delete throws; the
     * error is logged, and if the first delete fails the second is skipped.
     */
    public static boolean deleteAll(Database db) {
        try {
            db.delete("ZGROUPINFO", null);
            db.delete("ZANCILLARY", "ZISCUSTOM=1");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return true;
    }

    /**
     * Always returns true. The result of each file delete is ignored, so files that are already
     * gone are skipped without notice.
     */
    public static boolean deleteCachedPictures(Database db) {
        Cursor c = null;
        try {
            //delete pictures from cache
            String picturePath = StoragePaths.getInstance(db.context).getPicturesDir();
            c = db.rawQuery("select zpictureurl from ZGROUPINFO ", null);
            while (c != null && c.moveToNext()) {
                File file = new File(picturePath + "/" + StringUtils.cacheKey(c.getString(0)));
                file.delete();
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return true;
    }

}
