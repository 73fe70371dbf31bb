/*
 * Reads guide articles from the local SQLite schema and turns them into counts, yes/no flags,
 * cursors or lists of Article objects. Most queries resolve two languages inside the SQL: LANGUAGE
 * for the reader and LANGUAGEDEFAULT for the selected guide. Several public lookups, when their
 * first query yields nothing, call a private sibling that repeats the search against the default
 * language only. Methods that read their own cursor close it in finally, while the two
 * cursor-returning searches hand it to the caller, who must close it. Each method catches any
 * Throwable, logs it through AppUtils.logError and returns 0, false, an empty list, an empty
 * string or null instead of throwing. Every comma-separated id string from a caller goes through
 * idList before it reaches an IN clause.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;

/**
 * One article as the list and detail code sees it: id and parentId are article ids, title is the
 * description subject, detail is free text and html is the description body, loaded only in some
 * lookups.
 */
public class Article {

    public int parentId;
    /**
     * No constructor assigns this, so it stays 0 until the caller sets it, and equals compares
     * nothing else.
     */
    public int id;
    public String title;
    public String detail;
    public String html;

    /**
     * Leaves every field at its default, which is 0 for the ids and null for the strings.
     */
    public Article() {

    }

    /**
     * Delegates with a null html, for callers that have no description body.
     */
    public Article(int parentId, String title, String detail) {
        this(parentId, title, detail, null);
    }

    /**
     * id is not a parameter, so two objects built here compare equal, both having id 0, until each
     * is given its own id.
     */
    public Article(int parentId, String title, String detail, String html) {
        this.parentId = parentId;
        this.title = title;
        this.detail = detail;
        this.html = html;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by id alone, so title, html and parentId play no part; because instanceof
        // accepts subclasses, an ArticleTitle added to the lists below equals any Article that has
        // the same id.
        return o instanceof Article && id == ((Article) o).id;
    }

    /**
     * Rebuilds a comma-separated id list from numbers alone, so only parsed long values reach the
     * IN clauses below; for example " 12, abc , ,007" becomes "12,7". If no token parses, or ids
     * is null, the result is an empty string and the IN list has no values.
     */
    private static String idList(final String ids) {
        final StringBuilder builder = new StringBuilder();
        if (ids == null) {
            return "";
        }
        // String.split drops trailing empty pieces, and the isEmpty check below skips leading or
        // doubled commas, so ",,5," yields just "5".
        for (final String part : ids.split(",")) {
            final String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            try {
                // Parsing and then appending the long, not the raw token, normalizes the text:
                // "+5" is written as 5 and "007" as 7, and tokens such as "1 OR 1" are dropped.
                final long value = Long.parseLong(token);
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(value);
            } catch (final NumberFormatException e) {
                // not an id
            }
        }
        return builder.toString();
    }

    /**
     * Counts the described articles of the fixed category 22 in the reader's language. The count
     * is the number of rows the cursor holds, one per matching description, not a SQL count()
     * value.
     */
    public static int countArticles(final Database databse) {
        // LANGUAGEDEFAULT is the default language of the selected guide's language configuration
        // or, when that item has no language, the default of the first guide of type 'app'.
        // LANGUAGE uses the rows flagged ZUSERLANGUAGE=1 when such a user language has a code
        // listed in the guide's configuration, and otherwise the same row as LANGUAGEDEFAULT. This
        // join text recurs in most methods below.
        final String sql = " LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory"
                + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip "
                + " left join zguide on zguide.zisselected=1 "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
        Cursor cursor = null;

        try {
            // Global article category has hardcoded id = 22 (for local sqlite db)
            cursor = databse.query("ZARTICLECATEGORY", sql, new String[]{"ZDESCRIPTION.Z_PK "},
                    " ZARTICLECATEGORY.ZIDMTRIP=22"
                            + " AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null'"
                            + " AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE",
                    null, "ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");
            // A non-null cursor returns its count even when that count is 0, so the
            // default-language count below runs only when query returned null or threw.
            if (cursor != null) {
                // Returning here still runs the finally block, so the cursor is closed after
                // getCount has been read.
                return cursor.getCount();
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Falls back to descriptions in the default language
        return countArticlesInCategory(22, databse);
    }

    /**
     * Counts the described articles of one category in the default language and returns 0 on a
     * null cursor or any error.
     */
    private static int countArticlesInCategory(final int categoryId, final Database databse) {
        // Unlike the other joins, this LANGUAGEDEFAULT comes only from the selected guide's
        // configuration item, with no substitute from the 'app' guide and no user-language step.
        final String sql = " left join zguide on zguide.zisselected=1 "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                + " LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory"
                + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip ";
        Cursor cursor = null;
        int result = 0;

        try {
            // categoryId is an int, so concatenating it adds only digits, or a leading minus sign,
            // to the WHERE text.
            cursor = databse.query("ZARTICLECATEGORY", sql, new String[]{"ZDESCRIPTION.Z_PK "},
                    " ZARTICLECATEGORY.ZIDMTRIP=" + categoryId
                            + " AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null'"
                            + " AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE",
                    null, "ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");
            if (cursor != null) {
                result = cursor.getCount();
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * Answers whether any article whose super-article id is in the comma list has text (html or
     * subject) in the reader's language and a category translation in that language. It returns
     * true as soon as the first count is positive; a zero count, a null cursor or an exception all
     * lead to the default-language check.
     */
    public static boolean hasSubArticles(final String articleCategoryIds, final Database databse) {
        Cursor cursor = null;
        final String sql = " left join zguide on zguide.zisselected=1 "
                + " left join zcity on zcity.zguide=zguide.zidmtrip "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY"
                + " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' " +
                " AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID " +
                " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ";
        try {
            // Besides the language match, the article must belong to the selected guide, and when
            // that guide has ZHASCITYFILTER set, its city must be one of the guide's cities joined
            // through zcity; otherwise the CASE yields 1=1 and the city is ignored.
            cursor = databse.query("ZARTICLE",
                    sql,
                    new String[]{"count(ZARTICLE.zidmtrip)"},
                    " ZARTICLE.ZSUPERARTICLE IN ( " + idList(articleCategoryIds) + ") AND ARTICLECATEGORYTRANSLATION.zlanguage=language.zcode AND ZDESCRIPTION.ZLANGUAGE=language.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' )" + (" and zarticle.zguide=zguide.zidmtrip " + " and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then   zarticle.zcity=zcity.zidmtrip     else 1=1 end  "),
                    null,
                    "ZARTICLE.ZPOSITION asc ");
            if (cursor != null) {
                // moveToFirst is false on an empty cursor, which protects getInt(0); count()
                // normally yields one row, so the test is on its value.
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    return true;
                }
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Nothing found in the user's language: check the default language
        return hasSubArticlesFallback(articleCategoryIds, databse);

    }

    /**
     * Same joins as hasSubArticles, but matches the category translation and description against
     * LANGUAGEDEFAULT and drops the guide and city conditions. It returns false when the cursor is
     * null or empty, or on error.
     */
    private static boolean hasSubArticlesFallback(final String articleCategoryIds, final Database databse) {
        final String sql = " left join zguide on zguide.zisselected=1 "
                + " left join zcity on zcity.zguide=zguide.zidmtrip "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY"
                + " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' " +
                " AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID " +
                " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ";
        Cursor cursor = null;
        boolean result = false;

        try {
            // count() returns one row even with no matches, so a result of 0 here makes the method
            // return false.
            cursor = databse.query("zarticle", sql, new String[]{"count(ZARTICLE.zidmtrip)"},
                    " ZARTICLE.ZSUPERARTICLE IN ( " + idList(articleCategoryIds) + ") AND ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGEDEFAULT.zcode AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) ",
                    null, "ZARTICLE.ZPOSITION asc ");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0) > 0;
                }
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns an open cursor with columns _id and ZARTICLE_ZTITLE listing the top-level articles
     * of the given category ids, in the reader's language, for the selected guide. The caller owns
     * the cursor and must close it; null means the fallback query failed or an error occurred.
     */
    public static Cursor getArticlesCursor(final String categoriesNames, final Database databse) {
        try {

            // The ZDESCRIPTION join already pins the language in its ON clause, and the WHERE
            // below requires the same match, so articles without a description in LANGUAGE drop
            // out.
            final String sql = " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join zcity on zcity.zguide=zguide.zidmtrip " + " LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory "
                    + (" and zarticle.zguide=zguide.zidmtrip ") + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip "
                    + " AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE";
            // The _id alias is the column name Android's CursorAdapter expects. A top-level
            // article has a null or non-positive ZSUPERARTICLE. An article with no city or a city
            // below 1 matches every joined zcity row, so GROUP BY _id collapses those repeats into
            // one row per article.
            Cursor result = databse.query("ZARTICLECATEGORY",
                    sql,
                    new String[]{
                            "ZARTICLE.zidmtrip AS _id",
                            "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"},
                    "( ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 )"
                            + "  AND   (       ZARTICLE.ZCITY = zcity.zidmtrip "
                            + "  or zarticle.zcity is null "
                            + "  or zarticle.zcity <1)"

                            + "     AND ZARTICLECATEGORY.ZIDMTRIP IN ( " + idList(categoriesNames)
                            + ")" + "  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE" + " AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') GROUP BY _id ", null,
                    "ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC");

            // getCount runs the query; an empty result is closed here before being replaced, so
            // the caller never receives a cursor that is then discarded.
            if (result == null || result.getCount() <= 0) {
                if (result != null) {
                    result.close();
                }
                // Nothing in the user's language: use the guide's default language
                result = getArticlesCursorFallback(categoriesNames, databse);
            }
            return result;
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Default-language version of getArticlesCursor with the same _id and ZARTICLE_ZTITLE columns
     * and the same top-level, city and category rules. Here LANGUAGE is simply the selected
     * guide's default language, and the description join comes from SqlFragments.descriptionJoin;
     * the caller closes the cursor, and null means an error.
     */
    private static Cursor getArticlesCursorFallback(final String categoriesNames, final Database databse) {
        try {
            return databse.query((" SELECT ZARTICLE.zidmtrip AS _id " + ",ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ")
                            + " FROM ZARTICLECATEGORY "
                            + " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " left join ZLANGUAGE LANGUAGE on LANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " left join zcity on zcity.zguide=zguide.zidmtrip " + " LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory "
                            + " and zarticle.zguide=zguide.zidmtrip "
                            + SqlFragments.descriptionJoin()
                            + " where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 "

                            + "  AND   (       ZARTICLE.ZCITY = zcity.zidmtrip"
                            + "  or zarticle.zcity is null"
                            + "  or zarticle.zcity <1)"
                            + "     AND ZARTICLECATEGORY.ZIDMTRIP IN ( "
                            + idList(categoriesNames) + ")"

                            + "  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') "
                            + " GROUP BY ZARTICLE.zidmtrip "
                            + " ORDER BY  ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC "
                    , null);
        } catch (final Throwable th) {
            AppUtils.logError(th, false);

            return null;
        }

    }

    /**
     * Returns an open cursor of articles whose description html or subject contains searchText, or
     * null for blank text or on error. The caller must close it.
     */
    public static Cursor searchArticlesCursor(final String searchText, final Database databse) {
        if (StringUtils.isBlank(searchText)) {
            return null;
        }

        try {

            // Each row carries two computed columns. hasArticleDescription counts the article's
            // descriptions with html in LANGUAGE and, when that count is 0, counts those in
            // LANGUAGEDEFAULT instead. hasSubActicleCategories does the same for sub-articles with
            // html or a subject. A row is kept when either value is above 0, its own description
            // in LANGUAGE has text, and the html or subject matches. Single quotes are doubled
            // before the text is placed inside the LIKE literals, so O'Hara becomes '%O''Hara%'.
            // The html is matched against the raw text and the subject against
            // StringUtils.normalize of it.
            return databse.query((" SELECT ZARTICLE.zidmtrip AS _id"

                            + ",ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"
                            + " ,(  SELECT CASE WHEN articleDescCount > 0 THEN articleDescCount ELSE ( "
                            + " SELECT count(ZDESCRIPTION.z_pk) "
                            + "  FROM ZDESCRIPTION "
                            + " WHERE "
                            + " LANGUAGEDEFAULT.zcode = ZDESCRIPTION.ZLANGUAGE "
                            + "  AND ZDESCRIPTION.zarticle = zarticle.zidmtrip "
                            + "    AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '') "
                            + "  LIMIT 1 "
                            + " ) "
                            + " END "

                            + " FROM ( "
                            + " ( "
                            + " SELECT count(ZDESCRIPTION.z_pk) AS articleDescCount "
                            + " FROM ZDESCRIPTION "
                            + " WHERE ZDESCRIPTION.zarticle = zarticle.zidmtrip "
                            + "   AND ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE "
                            + "    AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' "
                            + "    AND ZDESCRIPTION.ZTEXTHTML != 'null')"
                            + "   LIMIT 1 "
                            + " ) "
                            + " ) "
                            + " ) "
                            + " AS hasArticleDescription"
                            + " , (  SELECT CASE WHEN subArticleCategoriesCount > 0 THEN subArticleCategoriesCount ELSE ( "
                            + " SELECT count(SUBARTICLE.zidmtrip)"
                            + "  FROM ZARTICLE SUBARTICLE "
                            + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY "
                            + " LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE ='article_category' "
                            + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip AND  ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.zcode "
                            + " WHERE "
                            + " SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip"
                            + "   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '') "
                            + " ) "
                            + " END "
                            + " FROM ( "
                            + " ( "
                            + " SELECT count(SUBARTICLE.zidmtrip) AS subArticleCategoriesCount"
                            + "  FROM ZARTICLE SUBARTICLE"
                            + "  LEFT JOIN  ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY "
                            + " LEFT JOIN  ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE = 'article_category'"
                            + "  AND ARTICLECATEGORYTRANSLATION.zlanguage = LANGUAGE.ZCODE and zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.zmodelid "
                            + " LEFT JOIN  ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE"
                            + " AND ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip"
                            + "  WHERE SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip AND"
                            + "  (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '') "
                            + " ) "
                            + " ) "
                            + " ) "
                            + " AS hasSubActicleCategories"
                            + "  FROM ZARTICLECATEGORY"
                            + " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory "
                            + SqlFragments.translatedClause("zarticlecategory.zidmtrip")
                            + " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE" + " " +
                            " AND  ZDESCRIPTION.zarticle = zarticle.zidmtrip" + " " +

                            "  WHERE (hasArticleDescription>0 OR hasSubActicleCategories>0 ) AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' )"
                            + " AND (ZDESCRIPTION.ZTEXTHTML like '%" + searchText.replaceAll("'", "''")
                            + "%' OR ZDESCRIPTION.ZSUBJECT like '%" + StringUtils.normalize(searchText.replaceAll("'", "''"))
                            + "%' " + ")"
                            + "  ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC")
                    , null);
        } catch (final Throwable th) {
            AppUtils.logError(th, false);
        }

        return null;
    }

    /**
     * Lists the articles of one category for a guide, using the reader's language. An id of 0 or
     * below returns an empty list without querying.
     */
    public static ArrayList<Article> getArticles(final int categoryId, final String guideName, final Database databse) {
        final ArrayList<Article> articles = new ArrayList<Article>();
        if (categoryId <= 0) {
            return articles;
        }
        // A blank guideName selects the guide flagged zisselected; otherwise the guide whose zsku
        // equals the lower-cased name, with quotes doubled. Articles with no guide or a guide
        // below 1 join to every guide, so they appear whichever guide is chosen. Only rows with a
        // non-empty description html are kept.
        final String sql = " SELECT ZARTICLE.zidmtrip , ZDESCRIPTION.zsubject , zarticle.zidmtrip , ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML "
                + " FROM zguide "
                + " LEFT JOIN zarticle ON zguide.zidmtrip=zarticle.zguide  or zarticle.zguide <1 or zarticle.zguide is null  "
                + " left join ZARTICLECATEGORY on zarticlecategory.zidmtrip=zarticle.zarticlecategory "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + SqlFragments.descriptionJoin()
                + " WHERE "
                + (StringUtils.isBlank(guideName) ? " zguide.zisselected=1 " : (" zguide.zsku='" + guideName.toLowerCase().replace("'", "''") + "'"))
                + " AND ZARTICLECATEGORY.ZIDMTRIP=" + categoryId
                + " AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
                + ("  order by ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ");

        Cursor cursor = null;
        try {
            // The four selected columns are read by position: 0 id, 1 subject, 2 the article id
            // again, and 3 the html body.
            cursor = databse.query(sql, null);
            // The html text is only loaded when there is a single article
            final boolean loadTextHtml = (cursor != null && cursor.getCount() == 1);
            while (cursor != null && cursor.moveToNext()) {
                final ArticleTitle articleTitle = new ArticleTitle();
                articleTitle.id = cursor.getInt(0);
                articleTitle.title = cursor.getString(1);

                // Column 2 selects zarticle.zidmtrip, the same value as column 0, so parentId ends
                // up equal to id for every row.
                articleTitle.parentId = cursor.getInt(2);

                // With two or more rows html is never read and keeps whatever value ArticleTitle
                // starts with; with exactly one row it holds the body.
                if (loadTextHtml) {
                    articleTitle.html = cursor.getString(3);
                }
                articles.add(articleTitle);
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An exception part-way through still returns the articles read before it.
        return articles;
    }

    /**
     * Returns the category's name as chosen by LocalizedColumn from the translation and the base
     * name, or an empty string when no row matches or an error occurs. A NULL column value comes
     * back as null, since Cursor.getString returns null for NULL.
     */
    public static String getCategoryName(Database database, int categoryId, final String languageCode) {
        String result = "";
        Cursor cursor = null;

        try {
            String localizedName = LocalizedColumn.localizedColumn("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname");
            // languageCode is concatenated into the join without quoting, so the caller must pass
            // text that is already a valid SQL expression, such as a quoted literal code.
            String translatedNameFrom = " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' " +
                    " AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID " +
                    " AND ARTICLECATEGORYTRANSLATION.zlanguage=" + languageCode;
            String query = " SELECT " + localizedName +
                    " FROM ZARTICLECATEGORY " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + translatedNameFrom
                    + " WHERE " +
                    " ZARTICLECATEGORY.zidmtrip=" + categoryId;
            // categoryId is an int, so only digits reach the WHERE clause; moveToFirst below
            // guards against no matching row.
            cursor = database.query(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Lists the top-level articles of the category ids given in guideID (read through idList) in
     * the reader's language, as ArticleTitle objects holding id and title only. onlyFirstArticle
     * limits the list to at most one entry, the first in position order.
     */
    public static ArrayList<Article> getArticlesByGuide(Database database, String guideID, boolean onlyFirstArticle,
                                                        boolean excludeCityForFirstArticle) {
        final ArrayList<Article> articles = new ArrayList<Article>();

        Cursor cursor = null;
        try {
            // When excludeCityForFirstArticle is true the guide and city conditions are left out,
            // so articles of any guide and any city in these categories qualify; otherwise the
            // article must belong to the selected guide and, if that guide filters by city, to one
            // of its cities.
            final String sql = " SELECT " +
                    " ZARTICLE.ZIDMTRIP" +
                    " ,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE "
                    + " FROM ZARTICLECATEGORY " +
                    " left join zguide on zguide.zisselected=1 "
                    + " left join zcity on zcity.zguide=zguide.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory " +
                    " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP"
                    + " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE " +
                    " WHERE "
                    + " ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 "
                    + " AND ZARTICLECATEGORY.ZIDMTRIP IN ( " + idList(guideID) + ") "
                    + " AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') "

                    + (excludeCityForFirstArticle ? ""
                    : " and zarticle.zguide=zguide.zidmtrip "
                    + " and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then "
                    + " zarticle.zcity=zcity.zidmtrip "
                    + " else 1=1 "
                    + " end "
            )
                    + " GROUP BY ZARTICLE.ZIDMTRIP "
                    + " ORDER BY ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC";

            // GROUP BY ZARTICLE.ZIDMTRIP keeps one row per article even though the zcity join
            // repeats rows for each city of the guide.
            cursor = (database.query(sql,
                    null));

            while (cursor != null && cursor.moveToNext()) {
                final ArticleTitle articleTitle = new ArticleTitle();
                articleTitle.id = cursor.getInt(0);
                articleTitle.title = cursor.getString(1);
                articles.add(articleTitle);

                // Breaking after the first add means the ORDER BY decides which article is
                // returned.
                if (onlyFirstArticle) {
                    break;
                }
            }

        } catch (Throwable tx) {
            AppUtils.logError(tx, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An empty list can mean no match or a caught exception; either way the default-language
        // query runs, and it always applies the guide and city conditions because
        // excludeCityForFirstArticle is not passed on.
        if (articles.isEmpty()) {
            return getArticlesByGuideFallback(database, guideID, onlyFirstArticle);
        }
        return articles;
    }

    /**
     * Default-language version of getArticlesByGuide; LANGUAGEDEFAULT comes only from the selected
     * guide's configuration, and an empty list means nothing matched or an error was logged.
     */
    private static ArrayList<Article> getArticlesByGuideFallback(Database database, String guideID, boolean onlyFirstArticle) {
        final ArrayList<Article> articles = new ArrayList<Article>();

        Cursor cursor = null;
        try {
            // GROUP BY uses the result alias ZARTICLE_Z_PK, which names the same article id as the
            // first column.
            final String sql = " SELECT"
                    + " ZARTICLE.ZIDMTRIP AS ZARTICLE_Z_PK"
                    + ",ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE "
                    + " FROM ZARTICLECATEGORY "
                    + " LEFT JOIN zguide ON zguide.zisselected=1 "
                    + " left join zcity on zcity.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory " +
                    " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE " +
                    " where" + " ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1" + "  AND ZARTICLECATEGORY.ZIDMTRIP IN ( "
                    + idList(guideID) + ")" + "  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') " +
                    " and zarticle.zguide=zguide.zidmtrip " +
                    " and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then " +
                    " zarticle.zcity=zcity.zidmtrip " +
                    " else 1=1 " +
                    " end " +
                    " GROUP BY ZARTICLE_Z_PK "
                    + " ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ";
            cursor = database.query(sql, null);

            while (cursor != null && cursor.moveToNext()) {
                final ArticleTitle articleTitle = new ArticleTitle();
                articleTitle.id = cursor.getInt(0);
                articleTitle.title = cursor.getString(1);

                articles.add(articleTitle);

                // As in getArticlesByGuide, onlyFirstArticle stops after the lowest-positioned
                // article.
                if (onlyFirstArticle) {
                    break;
                }
            }

        } catch (Throwable tx) {
            AppUtils.logError(tx, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

}
