/*
 * Reads and changes which tags are selected for the POIs of tour subjects, using raw SQL strings
 * run through Database. buildTagSelectionSql produces a probe query that hasUnselectedTags runs.
 * updateTagSelection uses that result to choose between selecting and deselecting, then writes
 * ZISSELECTED with one UPDATE whose subquery repeats the same joins. queryTagTranslations returns
 * a live cursor of localized tag names, hasMultipleTags counts its rows, and queryVisitColumn
 * reads one value for the main trip's current day. No state is kept between calls, ids are
 * concatenated into the SQL as integers, and most failures are logged through AppUtils.logError
 * and turned into fallback results.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;

/** Queries tags liées à une POI. */
public final class TagQueries {

    // ---------------------------------------------------------------------
    // queryVisitColumn
    // Récupère la colonne renvoyée par TripVisits.travelTagsColumn() pour la
    // visite du jour courant du trip principal correspondant au POI partagé.
    // ---------------------------------------------------------------------
    public static String queryVisitColumn(int selectedPoiId, Database database) {
        // Declared outside the try so the finally block can hand it to AppUtils.closeCursor; it is
        // still null if query throws before returning.
        Cursor cursor = null;
        try {
            // Only the main trip (zismain=1) counts, with its visit whose zdaynumber equals
            // ZCURRENTDAYNUMBER and whose zpoiidshare is selectedPoiId. Because the WHERE tests
            // zvisit columns, trips without such a visit drop out despite the LEFT JOIN. LANGUAGE
            // resolves to the row flagged ZUSERLANGUAGE=1 when that language's code is in the app
            // guide's language configuration, otherwise to LANGUAGEDEFAULT, the configuration's
            // default item.
            cursor = database.query(
                    " select  " + TripVisits.travelTagsColumn()
                            + " from ztrip  left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip  left join zguide on zguide.zguidetype ='app'   left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " where  ztrip.zismain=1  AND zvisit.zdaynumber = ztrip.ZCURRENTDAYNUMBER  and zvisit.zpoiidshare = " + selectedPoiId,
                    null);
            // Only the first row is read, so if several visits match the same day the others are
            // ignored; no row falls through to the null return.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so to the caller a failed query looks the
            // same as no matching visit: null.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // updateTagSelection
    // Met à jour zisSelected des tags liés au POI/tour donné selon l'état
    // actuel ou un filtre explicite.
    // ---------------------------------------------------------------------
    public static void updateTagSelection(int subjectId, boolean isPoi, int selectedPoiId, Database database, Boolean shouldBeSelectedFilter) {
        try {
            ContentValues values = new ContentValues();
            boolean target;
            // A non-null filter forces the state; with null the current state is toggled.
            // hasUnselectedTags returns true when its probe finds no unselected tag, so the
            // negation gives false (deselect) when everything is selected. Example: the probe
            // returns tag 57 with ZISSELECTED=0, getInt gives 57, hasUnselectedTags returns false,
            // target becomes true, and every matching tag is set to 1. A probe error also returns
            // true, so the toggle then deselects.
            if (shouldBeSelectedFilter != null) {
                target = shouldBeSelectedFilter;
            } else {
                // Tous sélectionnés : on désélectionne, sinon on sélectionne tout.
                target = !hasUnselectedTags(subjectId, isPoi, selectedPoiId, database);
            }
            values.put("ZISSELECTED", Integer.valueOf(target ? 1 : 0));

            String table = "ztag";
            // Both subqueries keep only tags whose ZISSELECTED differs from this value, so the
            // UPDATE touches just the rows that change.
            int newState = target ? 1 : 0;
            // A positive selectedPoiId takes precedence. Tags come from active, non-hidden POIs
            // whose ZPOIRELATION.ztopoi is selectedPoiId and whose zmodeltag row has ztag 202.
            // Neither subjectId nor isPoi appears in this branch's SQL.
            if (selectedPoiId > 0) {
                // A POI's tag can be attached by zmodelid (MODELTAGTO) or by ZMODELIDSHARE
                // (MODELTAGTOIDSHARE), so both joins are made. GROUP BY on whichever of them is
                // set collapses the duplicate rows the joins produce. ZTAGCONFITEM.ztag > 0 keeps
                // only tags listed in the selected guide's tag configuration.
                String subQuery = "SELECT TAGTO.zidmtrip   FROM zsubject        LEFT JOIN        ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        LEFT JOIN        zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf        LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip" +
                        "  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
                        "   LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip" +
                        "         WHERE  zguide.zisselected = 1   AND TAGTO. ZISSELECTED != " + newState + "     AND  ZTAGCONFITEM.ztag > 0    AND    TAGTO.zidmtrip>0   " +
                        "    AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    AND ZPOIRELATION.ztopoi =" + selectedPoiId + " AND zmodeltag.ztag =202 GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END";
                // The subquery yields TAGTO ids, so ztag rows are matched by zidmtrip membership;
                // when no tag qualifies the IN list is empty and nothing is updated.
                database.update(table, "ztag.zidmtrip in ( " + subQuery + ")", values);
            } else {
                // Branch tour : filtre par le zidmtrip de la subject.
                String subQuery = "SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN" +
                        "       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN" +
                        "       zpoi ON zpoi.zcity = city.zidmtrip" +
                        "       LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip" +
                        "         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != " + newState + "     AND  ZTAGCONFITEM.ztag > 0        AND  TAGTO.zidmtrip > 0        AND zsubject.zidmtrip = " + subjectId +
                        "     " +
                        "    AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1        AND  ifnull(zpoi.ZHIDDEN, 0) != 1         AND (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END";
                // Same UPDATE shape for the subject branch: the tags are those of the active,
                // non-hidden POIs that belong to subjectId itself in the selected guide.
                database.update(table, "ztag.zidmtrip in ( " + subQuery + ")", values);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers get no signal that the update did
            // not happen.
            AppUtils.logError(e, false);
        }
    }

    /** Renvoie true si la requête ne trouve aucun tag non sélectionné, ou en cas d'erreur. */
    public static boolean hasUnselectedTags(int subjectId, boolean isPoi, int selectedPoiId, Database database) {
        Cursor cursor = null;
        try {
            // Runs the limit-1 probe (asCount false); with selectedPoiId > 0 this is the
            // related-POI query whatever isPoi is.
            cursor = database.query(buildTagSelectionSql(subjectId, isPoi, selectedPoiId, false), null);
            if (cursor != null && cursor.moveToFirst()) {
                // The probe selects a tag id, so a row with a positive id means an unselected tag
                // exists and the method returns false; an id of 0 or below counts as none found.
                return cursor.getInt(0) <= 0;
            }
            // An empty result means no unselected tag matched: either everything in scope is
            // selected or nothing is in scope.
            return true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Errors also report true, which makes a toggle in updateTagSelection deselect.
            return true;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /** Construit la requête SQL cherchant un tag non sélectionné (limit 1), ou avec asCount
     * la comparaison du nombre total de tags et du nombre de tags sélectionnés.
     * Avec selectedPoiId > 0, la requête des tags de la POI liée est toujours renvoyée. */
    public static String buildTagSelectionSql(int subjectId, boolean isPoi, int selectedPoiId, boolean asCount) {
        // This branch does not look at isPoi or asCount. It always filters ZISSELECTED != 1 with
        // limit 1, so no count comparison is ever built when selectedPoiId is positive.
        if (selectedPoiId > 0) {
            return "  SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'         LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip" +
                    "         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != 1  AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   ifnull(zpoi.ZHIDDEN, 0) != 1    AND ZPOIRELATION.ztopoi ="
                    + selectedPoiId + " AND zmodeltag.ztag =202 limit 1 ";
        }
        // Emplacement rempli par String.format dans buildCountComparisonQuery.
        String formatPlaceholder = " %s ";
        // asCount swaps the selected expression for a count, so the same FROM/WHERE text serves
        // both the existence probe and the two counts built by buildCountComparisonQuery.
        String countOrId = asCount ? " count(TAGTO.zidmtrip) " : " TAGTO.zidmtrip";
        // With isPoi, the tags come from tour POIs that relate through ZPOIRELATION to an active,
        // non-hidden POI of subjectId in the same city; otherwise they come from subjectId's own
        // POIs.
        if (isPoi) {
            // The zancillary subquery yields one value from the first active row with id 4 or 55.
            // With no such row it yields NULL, MODELTAGTO.ztag = NULL is never true, and nothing
            // matches. In count mode the ZISSELECTED filter is replaced by the %s slot, so the
            // base must hold no other format specifier for String.format to work.
            String base = " SELECT " + countOrId + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    "  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide" +
                    "  left join zpoi on zpoi.zcity=city.zidmtrip" +
                    "  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
                    "  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi" +
                    "  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip" +
                    "  WHERE  zsubject.ztype='tour'" + (asCount ? formatPlaceholder : " AND TAGTO.ZISSELECTED != 1") + " AND zsubject.zisactive=1 AND zguide.zisselected=1" +
                    "  AND zpoi.zsubject=zsubject.zidmtrip" +
                    "  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
                    " ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" + subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND ifnull(TOPOIRELATION.ZHIDDEN,0)!=1  )";
            // In probe mode limit 1 is enough, because hasUnselectedTags only checks whether a row
            // exists.
            return asCount ? buildCountComparisonQuery(base) : base + " limit 1 ";
        } else {
            // Unlike the isPoi branch, this one also requires the tag to appear in the guide's
            // ZTAGCONFITEM and to have a positive id.
            String base = "  SELECT " + countOrId + "  FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM " +
                    "ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf " +
                    "      LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip " +
                    "      LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN" +
                    "       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip" +
                    "         WHERE zguide.zisselected = 1  " + (asCount ? formatPlaceholder : " AND TAGTO.ZISSELECTED != 1") + "     AND  ZTAGCONFITEM.ztag > 0" +
                    " AND        TAGTO.zidmtrip > 0 AND        zsubject.zidmtrip = " + subjectId + " AND        zpoi.zsubject = zsubject.zidmtrip" +
                    " AND        ZPOI.ZISACTIVE = 1 AND        ifnull(zpoi.ZHIDDEN, 0) != 1 AND        (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag) ";
            return asCount ? buildCountComparisonQuery(base) : base + " limit 1 ";
        }
    }

    /**
     * Wraps two scalar subqueries over the same base. With the slot empty it counts all matching
     * tags, and with a ZISSELECTED = 1 condition it counts the selected ones. The outer select
     * yields 1 when the counts differ, meaning at least one tag is unselected, and 0 when they are
     * equal. Example: 5 tags with 3 selected gives 5 != 3, so 1; 4 of 4 gives 0; an empty scope
     * gives 0 != 0, so 0.
     */
    private static String buildCountComparisonQuery(String baseQuery) {
        return "select  COUNT_ALL!=COUNT_UNSELECTED  from  (" +
                "            select    (    " + String.format(baseQuery, "") + " )  as COUNT_ALL " +
                " ,    (    " + String.format(baseQuery, "AND TAGTO.ZISSELECTED  = 1") + ") as COUNT_UNSELECTED ) ";
    }

    /** Indique si la requête des traductions de tags renvoie plus d'une ligne. */
    public static boolean hasMultipleTags(int selectedPoiId, Database database) {
        try {
            // try-with-resources closes the cursor obtained from queryTagTranslations. The outer
            // try catches failures both from the query and from closing, logs them, and reports
            // false.
            try (Cursor cursor = queryTagTranslations(selectedPoiId, database)) {
                // Rows are grouped per tag, so more than one row means at least two distinct tags;
                // a null cursor gives false.
                return cursor != null && cursor.getCount() > 1;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Récupère les tags traduits (nom, identifiant, état de sélection), triés par nom. */
    public static Cursor queryTagTranslations(int selectedPoiId, Database database) {
        // The caller owns the returned cursor and must close it, and nothing here catches
        // exceptions. The columns are the localized name aliased ZCATEGORYTRANSLATION_zname, then
        // the tag id, then ZISSELECTED. selectedPoiId is compared with TOPOIRELATION.zsubject, so
        // the tags belong to tour POIs related to a POI of that subject. GROUP BY keeps one row
        // per tag, and COLLATE NOCASE sorts names while ignoring ASCII case.
        return database.query(
                " SELECT " + LocalizedColumn.localized("TAGTRANSLATIONIDSHARE.zname", "(" + LocalizedColumn.localized("TAGTRANSLATION.zname", "TAGTO.zname") + ")") + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED" +
                " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip " +
                SqlFragments.modelTagJoin("MODELTAGTO.ztag") + SqlFragments.modelTagIdShareJoin("MODELTAGTOIDSHARE.ztag") +
                " WHERE  zsubject.ztype='tour' AND zsubject.zisactive=1" +
                " AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip" +
                "  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
                " ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" + selectedPoiId + " AND TOPOIRELATION.ZISACTIVE=1 AND ifnull(TOPOIRELATION.ZHIDDEN,0)!=1  )" +
                " GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END " +
                " order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc", null);
    }
}
