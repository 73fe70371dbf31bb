/*
 * Reads and writes ZDESCRIPTION rows through a Database: it finds an article's HTML description, a
 * point's external link, whether an article has text and a category's combined text, and it saves
 * or deletes a point's descriptions. Most lookups are chains of queries that go from the most
 * specific language to broader ones, each run only when the one before found nothing. The first is
 * LANGUAGE, which is the user-language row when the selected guide's configuration lists its code
 * and otherwise the guide's default. Then come the default language (LANGUAGEDEFAULT), and for
 * links also 'en' and then any language. Every query catches and logs its own errors through
 * AppUtils.logError, so a failure shows up as null, false or an empty string rather than as an
 * exception.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.net.URL;

/**
 * Plain holder for one description row; its public fields are filled directly by the static
 * loaders below.
 */
public final class Description extends DbColumns {

    /**
     * Set by readRow from ZDESCRIPTION_ZARTICLE, or by loadArticle from ZARTICLE.zidmtrip.
     */
    public int articleId;
    /**
     * Starts empty rather than null, but readRow and loadArticle overwrite it with whatever the
     * cursor returns.
     */
    public String textHtml = "";
    public String subject;
    /**
     * Only loadArticle sets this, from a positive ZARTICLE.ZSUPERARTICLE.
     */
    public boolean hasSuperArticle;

    public Description() {
    }

    /**
     * findByArticleLocalized already tries LANGUAGE and then the default language. Only when it
     * gives null or blank text does the query below run. Its LANGUAGEDEFAULT join also covers a
     * configuration item whose language is null, by taking the default language of the first 'app'
     * guide. The result is the text found here, or else the earlier blank result or null.
     */
    public static Description findByArticle(final int articleId, final Database db) {
        Description description = findByArticleLocalized(articleId, db);
        if (description != null && !StringUtils.isBlank(description.textHtml)) {
            return description;
        }
        // No text in the user's language: try the guide's default language
        try (Cursor cursor = db.query("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                LocalizedColumn.DESCRIPTION_COLUMNS,
                "zarticle=" + articleId + " AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[0], null)) {
            // Only the first row is read; the WHERE clause already drops rows whose ZTEXTHTML is
            // NULL or empty.
            if (cursor != null && cursor.moveToFirst()) {
                description = readRow(cursor);
            }
        } catch (Throwable th) {
            // On an error, the result of findByArticleLocalized is kept and returned.
            AppUtils.logError(th, false);
        }
        return description;
    }

    /**
     * Matches ZDESCRIPTION.ZLANGUAGE against LANGUAGE. The CASE in the join checks whether the
     * user-language row's code appears among the selected guide's configuration items and, if not,
     * points LANGUAGE at LANGUAGEDEFAULT. No row or an error leads to findByArticleDefault.
     */
    public static Description findByArticleLocalized(final int articleId, final Database db) {
        try (Cursor cursor = db.query("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                LocalizedColumn.DESCRIPTION_COLUMNS,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[0], null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return findByArticleDefault(articleId, db);
    }

    /**
     * Matches only the selected guide's default language. Its join has no branch for a
     * configuration item whose language is null: then LANGUAGEDEFAULT stays unmatched, ZCODE
     * compares as NULL and the query finds nothing. Returns null when no row has text.
     */
    private static Description findByArticleDefault(final int articleId, final Database db) {
        try (Cursor cursor = db.query("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ",
                LocalizedColumn.DESCRIPTION_COLUMNS,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[0], null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return null;
    }

    /**
     * Same lookup as findByArticleLocalized, but the guide row is picked by a fixed SKU instead of
     * the selected flag, so LANGUAGE follows that guide's configuration. The null-language branch
     * still reads the 'app' guide. Falls back to findByGuideSkuDefault.
     */
    public static Description findByGuideSku(final int articleId, final Database db) {
        try (Cursor cursor = db.query("ZDESCRIPTION",
                "left join zguide on zguide.zsku='mtrip_guides' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                LocalizedColumn.DESCRIPTION_COLUMNS,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[0], null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return findByGuideSkuDefault(articleId, db);
    }

    /**
     * Matches the SKU guide's default language through a plain join on the configuration item's
     * language; returns null when no row has text.
     */
    private static Description findByGuideSkuDefault(final int articleId, final Database db) {
        try (Cursor cursor = db.query("ZDESCRIPTION",
                "left join zguide on zguide.zsku='mtrip_guides' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ",
                LocalizedColumn.DESCRIPTION_COLUMNS,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[0], null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return readRow(cursor);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return null;
    }

    /**
     * Returns the point's external link by trying LANGUAGE here, then LANGUAGEDEFAULT, then 'en',
     * then any language. Each step runs only if the one before gave no valid link. In the SQL, the
     * '---affiliate_id---' placeholder is replaced with the affiliate id reached through the
     * description's source and source type, or with '' when there is none. The source type name
     * comes back as the second column for buildAffiliateLink.
     */
    public static String findLinkByPoi(int poiId, Database db) {
        try (Cursor cursor = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI="
                + poiId + " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ", null)) {
            // Only the first row is checked. If its link fails AppUtils.isValidUri, the chain
            // moves to the next language step instead of scanning later rows.
            if (cursor != null && cursor.moveToNext()) {
                final String link = cursor.getString(0);
                if (AppUtils.isValidUri(link)) {
                    return buildAffiliateLink(link, cursor.getString(1));
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        // Reached on no row, an invalid first link or a caught error.
        return findLinkByPoiLocalized(poiId, db);
    }

    /**
     * Turns a Viator product link into the link of its booking page; other links are returned unchanged.
     */
    private static String buildAffiliateLink(String link, String sourceType) {
        // The source type name is compared case-insensitively with one fixed name. A null
        // sourceType makes equalsIgnoreCase return false, so the link comes back unchanged.
        if ("viator".equalsIgnoreCase(sourceType)) {
            try {
                // The code is the text between the last '/0-' and the last '/info.htm'. For a link
                // ending in '/0-5501ABC/info.htm', the start is just after '/0-' and the end is at
                // '/info.htm', which gives '5501ABC'. If '/info.htm' is absent, the end is -1 and
                // substring throws, which the catch turns into the unchanged link.
                String code = link.substring(link.lastIndexOf("/0-") + 3, link.lastIndexOf("/info.htm"));
                if (!StringUtils.isBlank(code)) {
                    // Keeps the host of the original link and always builds an https link. new URL
                    // throws MalformedURLException for a link it cannot parse, and that is caught
                    // too.
                    return String.format("https://%s/selectPaxAndDate.php?code=%s", new URL(link).getHost(), code);
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
        }

        // Reached for other source types, a blank code or any caught parse error.
        return link;
    }

    /**
     * Second link step: the same query as findLinkByPoi, but matched against LANGUAGEDEFAULT, the
     * selected guide's default language.
     */
    private static String findLinkByPoiLocalized(int poiId, Database db) {
        try (Cursor cursor = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI="
                + poiId + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE ", null)) {
            if (cursor != null && cursor.moveToNext()) {
                final String link = cursor.getString(0);
                if (AppUtils.isValidUri(link)) {
                    return buildAffiliateLink(link, cursor.getString(1));
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return findLinkByPoiEnglish(poiId, db);
    }

    /**
     * Third link step: drops the language-configuration joins and asks for the 'en' row directly.
     */
    private static String findLinkByPoiEnglish(int poiId, Database database) {
        try (Cursor cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription left join zguide on zguide.zisselected=1  LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI="
                + poiId + "  AND ZDESCRIPTION.zlanguage='en'", null)) {
            if (cursor != null && cursor.moveToNext()) {
                String link = cursor.getString(0);
                if (AppUtils.isValidUri(link)) {
                    return buildAffiliateLink(link, cursor.getString(1));
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return findLinkByPoiAny(poiId, database);
    }

    /**
     * Last link step. There is no language filter and no ORDER BY, so the first row SQLite returns
     * for the point is used. Returns null when that row is missing or its link is not a valid URI.
     */
    private static String findLinkByPoiAny(int poiId, Database database) {
        try (Cursor cursor = database.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription left join zguide on zguide.zisselected=1  LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip  LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE ZDESCRIPTION.ZPOI="
                + poiId, null)) {
            if (cursor != null && cursor.moveToNext()) {
                String link = cursor.getString(0);
                if (AppUtils.isValidUri(link)) {
                    return buildAffiliateLink(link, cursor.getString(1));
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return null;
    }

    /**
     * True when a description with text exists in LANGUAGE; here the literal text 'null' also
     * counts as missing. Otherwise the answer comes from hasDescriptionAny.
     */
    public static boolean hasDescription(int articleId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  WHERE ZDESCRIPTION.zarticle="
                + articleId
                + " AND ZDESCRIPTION.ZLANGUAGE =language.zcode AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' LIMIT 1 ",
                null)) {
            // count always yields one row, so the test is on its value; LIMIT 1 does not change
            // the count.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return hasDescriptionAny(articleId, database);
    }

    /**
     * Checks the selected guide's default language only and, unlike hasDescription, does not
     * reject the text 'null'. Returns false on no row or an error.
     */
    private static boolean hasDescriptionAny(int articleId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  WHERE LANGUAGEDEFAULT.ZCODE=ZDESCRIPTION.ZLANGUAGE AND ZDESCRIPTION.zarticle="
                + articleId + " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != '' LIMIT 1 ", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return false;
    }

    /**
     * Stores the text, escaped by StringUtils.escapeHtml, as the point's description in one
     * statement. The language is computed inside SQL, so no language is passed in. Returns false
     * only when an error is caught.
     */
    public static boolean saveDescription(String text, String poiId, Database db) {
        try {
            // The language code is built by LocalizedColumn.coalesce from the user-language row,
            // the selected guide's default language and 'en', in that order. Unlike the read
            // queries, LANGUAGE here is the user-language row whatever the guide's configuration
            // lists.
            String idLang = " SELECT " + LocalizedColumn.coalesce("LANGUAGE.zcode", "LANGUAGEDEFAULT.zcode", "'en'") + " FROM zguide  left join ZLANGUAGE LANGUAGE ON LANGUAGE.ZUSERLANGUAGE=1  left join ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE where zguide.zisselected=1 LIMIT 1";
            // keeps the original creation date when the row is replaced
            String date = "COALESCE((select ZCREATEDAT FROM zdescription WHERE zpoiidlocal=? AND zlanguage = (" + idLang + ")), ?)";
            // The date subquery is evaluated inside the VALUES list, before INSERT OR REPLACE
            // removes a conflicting row, so the old ZCREATEDAT is still readable. With no earlier
            // row, it falls back to the bound current timestamp.
            String sql = " INSERT OR replace into ZDESCRIPTION (ZTEXTHTML,ZUPDATEDAT,ZPOIIDLOCAL,ZLANGUAGE,ZCREATEDAT ) VALUES (?,?,?,(" + idLang + "),(" + date + ") ) ";
            // Arguments bind in placeholder order: text, update time and ZPOIIDLOCAL for the row,
            // then poiId and a creation time for the date subquery. Reordering them would shift
            // every value.
            db.execSql(sql, new String[]{StringUtils.escapeHtml(text), "" + StringUtils.currentTimestamp(), poiId, poiId, "" + StringUtils.currentTimestamp()});
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
        return true;
    }

    /**
     * Loads one article's text, subject, super-article value and id in a single query that starts
     * from ZARTICLE. When several rows match, ordering by ZARTICLE.zcity and then zguide, both
     * descending, decides which row is read. textHtml and subject are null when those columns are
     * NULL. Returns null on no row or an error.
     */
    public static Description loadArticle(Database database, int articleId) {
        String sql = " SELECT ZDESCRIPTION.ZTEXTHTML , ZDESCRIPTION.zsubject , ZARTICLE.ZSUPERARTICLE, zARTICLE.zidmtrip FROM ZARTICLE  left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY "
                + SqlFragments.descriptionJoin() + " WHERE  ZARTICLE.zidmtrip=" + articleId
                + " order by ZARTICLE.zcity desc, ZARTICLE.zguide desc";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Description description = new Description();
                description.textHtml = cursor.getString(0);
                description.subject = cursor.getString(1);
                // A NULL or 0 ZSUPERARTICLE reads as 0 and gives false; any positive value gives
                // true.
                description.hasSuperArticle = cursor.getInt(2) > 0;
                // The WHERE clause fixes this column to the requested articleId.
                description.articleId = cursor.getInt(3);
                return description;
            }
        } catch (Throwable th2) {
            AppUtils.logError(th2, false);
        }
        return null;
    }

    /**
     * Deletes by the first usable key, in this order: poiPrimaryKey, poiId, poiShareId,
     * poiLocalId; once one applies, the later ones are ignored. For example, keys 0, 0 and 7
     * delete the rows with ZPOIIDSHARE=7. Returns the result of db.delete, or false when no key is
     * usable or an error is caught.
     */
    public static boolean deleteDescriptions(int poiPrimaryKey, int poiId, int poiShareId, String poiLocalId, Database db) {
        try {
            if (poiPrimaryKey > 0) {
                // With a primary key, rows match on any of the three ids read from that zpoi row,
                // so descriptions linked by id, share id or local id all go.
                return db.delete("zdescription",
                        " ( zdescription.ZPOI IN (select zidmtrip FROM zpoi WHERE z_pk=" + poiPrimaryKey + " )) OR ( zdescription.ZPOIIDSHARE IN (select zidshare FROM zpoi WHERE z_pk=" + poiPrimaryKey + " ))" +
                        " OR ( zdescription.ZPOIIDLOCAL IN (select zidlocal FROM zpoi WHERE z_pk=" + poiPrimaryKey + " )) ", null);
            } else if (poiId > 0) {
                return db.delete("zdescription", "zdescription.ZPOI=" + poiId, null);
            } else if (poiShareId > 0) {
                return db.delete("zdescription", "zdescription.ZPOIIDSHARE=" + poiShareId, null);
            } else if (!StringUtils.isBlank(poiLocalId)) {
                // The string local id is bound as a parameter, while the numeric keys are
                // concatenated into the SQL.
                return db.delete("zdescription", "zdescription.ZPOIIDLOCAL=?", new String[]{poiLocalId});
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }
        return false;
    }

    /**
     * Each attempt runs the full loadCategoryText query, so a blank first category costs two
     * queries. The result is never null because loadCategoryText returns '' as its fallback.
     */
    public static String loadIntroText(Database database) {
        String text = loadCategoryText(database, 52);
        if (!StringUtils.isBlank(text))
            return text;

        return loadCategoryText(database, 23);
    }

    /**
     * Joins the texts of all articles in the category with '<br><br>' into one string. Only
     * articles of the 'app' guide or with no guide (zguide NULL or below 1) are used. Each
     * contributes its text from descriptionJoin, or else the 'app' guide's default-language
     * description, or else ''. Returns '' when the result is blank or the query fails.
     */
    public static String loadCategoryText(Database database, int categoryId) {
        String sql = " SELECT GROUP_CONCAT(ZDESCRIPTION_ZTEXTHTML, '<br><br>')   FROM (  SELECT coalesce(ZDESCRIPTION.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION    left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=guide_app.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on LANGUAGEDEFAULT.ZIDMTRIP     where zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage=LANGUAGEDEFAULT.zcode  ) ,'')  AS ZDESCRIPTION_ZTEXTHTML  FROM ZARTICLE LEFT JOIN  zguide guide_app on  guide_app.zguidetype = 'app'  left join ZLANGUAGE LANGUAGE on LANGUAGE.ZUSERLANGUAGE =1 "
                + SqlFragments.descriptionJoin() + " WHERE ZARTICLE.ZARTICLECATEGORY=" + categoryId
                + "  AND (   ZARTICLE.zguide = guide_app.zidmtrip or ZARTICLE.zguide <1 or ZARTICLE.zguide is null  ) group by zarticle.zidmtrip  order by    ZARTICLE.zguide desc , ZARTICLE.zposition asc , case when ZARTICLE.zguide>0 then 1 else 0 end asc)";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            // The outer query is an aggregate without GROUP BY, so it yields exactly one row and
            // the loop reads at most one value; with no matching articles, GROUP_CONCAT gives
            // NULL.
            while (cursor != null && cursor.moveToNext()) {
                String text = cursor.getString(0);
                if (!StringUtils.isBlank(text)) {
                    return text;
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return "";
    }

    /**
     * Maps the current row by column alias through Database.getInt and Database.getString; the
     * find methods pass LocalizedColumn.DESCRIPTION_COLUMNS as the projection. hasSuperArticle is
     * left false.
     */
    private static Description readRow(final Cursor cursor) {

        final Description description = new Description();
        description.articleId = Database.getInt(cursor, "ZDESCRIPTION_ZARTICLE");
        description.textHtml = Database.getString(cursor, "ZDESCRIPTION_ZTEXTHTML");
        description.subject = Database.getString(cursor, "ZDESCRIPTION_ZSUBJECT");
        return description;
    }


}
