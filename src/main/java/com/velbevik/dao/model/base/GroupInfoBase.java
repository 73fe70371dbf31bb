package com.velbevik.dao.model.base;

import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * The travel agency (group) of the user's voyages, as sent by the server and kept in ZGROUPINFO:
 * its contacts, picture, addresses and agency ids. Saved through IndexImporter.save.
 */
public class GroupInfoBase extends ContentNode {

    public int groupId;
    /** The user the group was imported for (ZUSER). */
    public int userId;
    public int idShare;
    public String name;
    public String phone;
    public String email;
    public String website;
    public String description;
    public String facebookPage;
    public String twitterPage;
    public String pictureUrl;
    public String address1;
    public String address2;
    public String city;
    public String country;
    public String zip;
    public String forwardEmail;
    /** JSON object of the group's contacts (website, email, phone). */
    public String groupContacts;
    public String officeId;
    public String corporateId;
    public String languageCode;
    public boolean canReviewActivities;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, groupId);
        stmt.bindInt(2, userId);
        stmt.bindInt(3, idShare);
        stmt.bindString(4, name);
        stmt.bindString(5, phone);
        stmt.bindString(6, email);
        stmt.bindString(7, website);
        stmt.bindString(8, description);
        stmt.bindString(9, facebookPage);
        stmt.bindString(10, twitterPage);
        stmt.bindString(11, pictureUrl);
        stmt.bindString(12, address1);
        stmt.bindString(13, address2);
        stmt.bindString(14, city);
        stmt.bindString(15, country);
        stmt.bindString(16, zip);
        stmt.bindString(17, forwardEmail);
        stmt.bindString(18, groupContacts);
        stmt.bindString(19, officeId);
        stmt.bindString(20, corporateId);
        stmt.bindInt(21, canReviewActivities ? 1 : 0);
    }

    /** A stored row of the same group keeps its Z_PK. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZGROUPINFO (Z_PK, ZGROUPID, ZUSER, ZIDSHARE, ZNAME, ZPHONE, ZEMAIL, ZWEBSITE,"
                + " ZDESCRIPTION, ZFB_PAGE, ZTWPAGE, ZPICTUREURL, ZADDRESS1, ZADDRESS2, ZCITY, ZCOUNTRY, ZZIP,"
                + " ZFORWARD_EMAIL, ZGROUPCONTACTS, ZOFFICEID, ZCORPORATEID, ZHAS_REVIEW_ACTIVITIES)"
                + " select (select Z_PK from ZGROUPINFO where ZGROUPID=?1 limit 1), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9,"
                + " ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, ?21";
    }
}
