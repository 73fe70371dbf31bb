/*
 * Loads lightweight id-and-title article entries, and related article values, from the selected
 * guide's article tables. Each title query resolves two languages through the same join chain: the
 * guide's default language, and the user's language when the guide's configuration offers it. Each
 * lookup that can come up empty in the user's language first queries that language, then repeats
 * the query against the default language. The static methods share no state. Failures are logged
 * and turned into null, -1 or an empty list rather than thrown.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Lightweight article entry holding only an id and a title.
 */
public final class ArticleTitle extends Article {

    /**
     * Returns the sub-articles of the given parents in the user's language,
     * falling back to the guide's default language when nothing is found.
     */
    public static Cursor hasSubArticlesFallback(String parentIds, Database db) {
        // LANGUAGEDEFAULT is the default item of the selected guide's language configuration; when
        // that item has no language, the default of the first 'app' guide's configuration is used
        // instead. LANGUAGE joins the user-language rows when a user language's code appears in
        // the guide's configuration, and otherwise the default language. Descriptions are then
        // matched on LANGUAGE's code, so titles come in the user's language when possible.
        String joins = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.zcode ";
        Cursor cursor;
        try {
            // The id column is the parent (ZSUPERARTICLE), not the child, so each row reports a
            // parent that has at least one child with a non-empty text or subject. A parent with
            // several such children yields several rows. parentIds is pasted verbatim into IN
            // (...) and must already be a comma-separated list of ids.
            cursor = db.query("ZARTICLE", joins, new String[]{"zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"}, " ZARTICLE.ZSUPERARTICLE IN ( " + parentIds + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ", null, "ARTICLEPARENT.ZPOSITION asc ");
        } catch (Throwable th) {
            // A failing first query ends the method with null and never reaches the
            // default-language query.
            AppUtils.logError(th, false);
            return null;
        }
        Cursor fallback;
        try {
            // A non-empty cursor is handed to the caller, which then owns it and must close it.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }
            // Reached when the user-language query gave no rows or a null cursor; the empty cursor
            // is still open at this point.
            fallback = queryChildArticlesFallback(parentIds, db);
        } catch (Throwable th) {
            // If the fallback query throws, the empty first cursor is closed here, and any close
            // error is attached to the original throwable so both appear in the single log entry.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
            }
            AppUtils.logError(th, false);
            return null;
        }
        try {
            // The empty first cursor is closed only after the fallback cursor has been obtained,
            // so nothing here depends on it any longer.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
        // Whatever the default-language query produced is returned, including an empty cursor or
        // null; the caller owns it.
        return fallback;
    }

    /**
     * Same shape and columns as the first query in hasSubArticlesFallback, but descriptions are
     * matched on the default language's code. The category is joined on the child article itself
     * rather than its parent. Returns null on any failure.
     */
    private static Cursor queryChildArticlesFallback(String parentIds, Database db) {
        try {
            return db.query("ZARTICLE", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE", new String[]{"zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"}, " ZARTICLE.ZSUPERARTICLE IN ( " + parentIds + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ", null, "ARTICLEPARENT.ZPOSITION asc ");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Returns one ArticleTitle per child article of the ids in inClause, in the user's language.
     * If that yields nothing, the default-language list is returned instead.
     */
    public static ArrayList<Article> getArticlesCursorFallback(String inClause, Database db) {
        ArrayList<Article> articles = new ArrayList<>();
        Cursor cur = null;
        try {
            // A row qualifies when its user-language description has non-empty text or subject.
            // The title CASE then only falls back when the subject is blank after trimming. For
            // example, a subject of three spaces with non-empty text gives the default-language
            // subject as the title. Rows are restricted to the selected guide and ordered by the
            // article's position, then by the parent's.
            cur = db.rawQuery(" SELECT ZARTICLE.zidmtrip AS ZARTICLE_Z_PK, ( CASE WHEN ( ifnull(DESCRIPTION.ZSUBJECT,'')!='' AND length(trim(DESCRIPTION.ZSUBJECT))>0 ) THEN DESCRIPTION.ZSUBJECT ELSE (select ZDESCRIPTION.ZSUBJECT FROM ZDESCRIPTION  WHERE ZDESCRIPTION.zarticle=DESCRIPTION.zarticle AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE LIMIT 1 ) END ) AS ZARTICLE_ZTITLE FROM ZARTICLE  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ZARTICLE.ZSUPERARTICLE=zarticle.zidmtrip LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION DESCRIPTION ON DESCRIPTION.zarticle=zarticle.zidmtrip AND DESCRIPTION.ZLANGUAGE =LANGUAGE.ZCODE  WHERE ZARTICLE.ZGUIDE=zguide.zidmtrip  AND ZARTICLE.ZSUPERARTICLE IN ( " + inClause + ") AND (ifnull(DESCRIPTION.ZTEXTHTML, '')!='' OR ifnull(DESCRIPTION.ZSUBJECT, '')!='') ORDER BY ZARTICLE.ZPOSITION asc, ARTICLEPARENT.ZPOSITION asc", null);
            // A null cursor simply yields no entries; column 0 is the article id and column 1 the
            // title, which may be null.
            while (cur != null && cur.moveToNext()) {
                ArticleTitle article = new ArticleTitle();
                article.id = cur.getInt(0);
                article.title = cur.getString(1);
                articles.add(article);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        // An exception after some rows were read leaves a non-empty partial list, which is
        // returned as is. Only a completely empty result triggers the default-language query.
        return !articles.isEmpty() ? articles : loadArticleTitlesFallback(inClause, db);
    }

    /**
     * Loads the article titles in the guide's default language.
     */
    private static ArrayList<Article> loadArticleTitlesFallback(String inClause, Database db) {
        ArrayList<Article> articles = new ArrayList<>();
        // Uses the same language resolution as the other queries, but descriptions are joined only
        // on the default language's code, so titles never come from the user's language.
        String joins = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zcity on zcity.zguide=zguide.zidmtrip and zcity.zidmtrip=zarticle.zcity  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE ";
        // try-with-resources closes the cursor and tolerates a null one. Results are ordered by
        // the child article's position only.
        try (Cursor cursor = db.query("ZARTICLE", joins, new String[]{"ZARTICLE.zidmtrip AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"}, " ZARTICLE.ZGUIDE=zguide.zidmtrip  AND ZARTICLE.ZSUPERARTICLE IN ( " + inClause + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ", null, "ZARTICLE.ZPOSITION asc ")) {
            // On an exception, the rows read so far stay in the list; the result is empty, never
            // null.
            while (cursor != null && cursor.moveToNext()) {
                ArticleTitle article = new ArticleTitle();
                article.id = cursor.getInt(0);
                article.title = cursor.getString(1);
                articles.add(article);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return articles;
    }

    /**
     * Returns the parent id (ZSUPERARTICLE) of the given article in the selected guide, not a
     * count. The result is -1 when the article has no positive parent, isn't found, or the query
     * fails.
     */
    public static int countArticlesInCategory(int articleId, Database db) {
        // ZSUPERARTICLE>0 drops top-level articles, so they fall through to -1. LIMIT 1 keeps the
        // result to a single parent even if the joins multiply rows.
        try (Cursor cursor = db.rawQuery(" SELECT ZARTICLE.ZSUPERARTICLE FROM ZARTICLE" + SqlFragments.joinCity("zarticle.zcity") + " LEFT JOIN zguide ON zguide.zidmtrip=city.zguide WHERE zguide.zisselected=1  AND ZARTICLE.ZSUPERARTICLE>0 AND zarticle.zidmtrip=" + articleId + " LIMIT 1" , null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return -1;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return -1;
        }
    }

    /**
     * The id is compared with zsubject.zidmtrip, the subject joined through zarticle.zsubject, not
     * with the article's own id. The result is the HTML text of the first matching description
     * that is non-empty, or null.
     */
    public static String findArticleText(Database db, int articleId) {
        // Ids of zero or below are rejected before any query runs.
        if (articleId <= 0) {
            return null;
        }
        // Only articles whose city belongs to the selected guide qualify. Rows with an empty or
        // null ZTEXTHTML are filtered out, so a returned string is never empty.
        try (Cursor cursor = db.rawQuery("SELECT zdescription.ZTEXTHTML FROM zarticle LEFT JOIN zsubject ON zsubject.zidmtrip=zarticle.zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + SqlFragments.joinDescription() + " WHERE  zarticle.zcity=city.zidmtrip AND zsubject.zidmtrip=" + articleId + " AND ifnull( zdescription.ZTEXTHTML , '') != '' " , null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    @Override
    public final boolean equals(Object object) {
        // Equality depends on the id alone, so two entries with different titles but the same id
        // are equal; anything that is not an ArticleTitle is never equal.
        return (object instanceof ArticleTitle) && this.id == ((ArticleTitle) object).id;
    }
}
