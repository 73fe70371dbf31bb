package com.velbevik.database;

import android.database.DatabaseUtils;

/**
 * SQL snippets shared by the queries of the Core Data style schema. The join snippets expect the
 * usual LANGUAGE alias (the resolved user or default language) and ZGUIDE to be joined already,
 * and define these aliases:
 * POITRANSLATION, CATEGORYTRANSLATION, SUBJECTTRANSLATION, ARTICLECATEGORYTRANSLATION,
 * TAGTRANSLATION / TAGTRANSLATIONIDSHARE (ZTRANSLATION rows of the model), CITY with
 * CITYTRANSLATION, CITYAREA (a ZCITY row of region type 'city_area') with CITYAREATRANSLATION,
 * ZSUBJECTCONFITEM, ZDESCRIPTION, modeltagpoimtrip / modeltagpoishare (ZMODELTAG rows of a POI).
 * Condition snippets start with " AND " when they may be empty. Several callers name the same
 * snippet differently; those names return the same text.
 */
public final class SqlFragments {

    /** Subject id of the favorites pseudo-subject. */
    private static final int FAVORITES = 900001;

    private SqlFragments() {
    }

    private static String translationJoin(String alias, String modelType, String idColumn) {
        return " LEFT JOIN ZTRANSLATION " + alias + " ON " + alias + ".ZMODELTYPE='" + modelType + "' AND "
                + alias + ".zlanguage=LANGUAGE.ZCODE AND " + alias + ".ZMODELID=" + idColumn + " ";
    }

    // ---- POI translation (POITRANSLATION)

    public static String poiTranslationJoin(String poiIdColumn) {
        return translationJoin("POITRANSLATION", "poi", poiIdColumn);
    }

    public static String poiJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String joinByPoi(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String joinByPoiId(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String joinPoiTranslation(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String localizedPoiJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String translationJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String poiLocalizationJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String joinOnPoiId(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String poiIdJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String poiIdColumn(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String poiIdFilter(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String poiIdFragment(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String idAlias(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    public static String languageJoin(String poiIdColumn) {
        return poiTranslationJoin(poiIdColumn);
    }

    // ---- category translation (CATEGORYTRANSLATION)

    public static String categoryJoin(String categoryIdColumn) {
        return translationJoin("CATEGORYTRANSLATION", "category", categoryIdColumn);
    }

    public static String joinCategoryTranslation(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String joinByCategory(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String joinCategory(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String categoryColumn(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String categoryAlias(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String modelJoin(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    // ---- cities and city areas

    public static String cityJoin(String cityIdColumn) {
        return " LEFT JOIN ZCITY CITY ON CITY.zidmtrip=" + cityIdColumn + " "
                + translationJoin("CITYTRANSLATION", "city", "CITY.zidmtrip");
    }

    public static String joinCity(String cityIdColumn) {
        return cityJoin(cityIdColumn);
    }

    /** City areas are ZCITY rows whose region type is 'city_area'. */
    public static String cityAreaJoin(String cityAreaIdColumn) {
        return " LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku='city_area' "
                + " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=" + cityAreaIdColumn
                + " AND CITYAREA.ZREGIONTYPE=CITYAREAregiontype.ZIDMTRIP "
                + translationJoin("CITYAREATRANSLATION", "city", "CITYAREA.zidmtrip");
    }

    public static String cityAreaJoinAlt(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String joinByCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String joinCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String leftJoinCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    // ---- subjects

    public static String subjectJoin(String subjectIdColumn) {
        return translationJoin("SUBJECTTRANSLATION", "subject", subjectIdColumn);
    }

    public static String subjectTranslationJoin(String subjectIdColumn) {
        return subjectJoin(subjectIdColumn);
    }

    public static String joinSubjectTranslation(String subjectIdColumn) {
        return subjectJoin(subjectIdColumn);
    }

    /** The subject's configuration item; callers match its ZSUBJECTCONF with the guide's. */
    public static String subjectConfJoin(String subjectIdColumn) {
        return " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn + " ";
    }

    public static String joinSubjectDetails(String subjectIdColumn) {
        return subjectJoin(subjectIdColumn) + subjectConfJoin(subjectIdColumn);
    }

    /** Continues the ON clause of the POI join: only POIs of the subject. */
    public static String filterByIdSql(String subjectIdColumn) {
        return " AND ZPOI.zsubject=" + subjectIdColumn + " ";
    }

    // ---- articles and descriptions

    public static String articleCategoryJoin(String articleCategoryIdColumn) {
        return translationJoin("ARTICLECATEGORYTRANSLATION", "article_category", articleCategoryIdColumn);
    }

    public static String translatedClause(String articleCategoryIdColumn) {
        return articleCategoryJoin(articleCategoryIdColumn);
    }

    /** The article's description in the resolved language. */
    public static String descriptionJoin() {
        return " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZARTICLE=ZARTICLE.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE ";
    }

    public static String joinDescription() {
        return descriptionJoin();
    }

    // ---- tags

    public static String poiTagMtripJoin(String poiIdColumn) {
        return " LEFT JOIN ZMODELTAG modeltagpoimtrip ON modeltagpoimtrip.zmodeltype='poi' AND modeltagpoimtrip.zmodelid="
                + poiIdColumn + " ";
    }

    public static String poiTagShareJoin(String poiShareIdColumn) {
        return " LEFT JOIN ZMODELTAG modeltagpoishare ON modeltagpoishare.zmodeltype='poi' AND modeltagpoishare.ZMODELIDSHARE="
                + poiShareIdColumn + " ";
    }

    public static String poiTagJoin(String poiIdColumn) {
        return poiTagMtripJoin(poiIdColumn);
    }

    public static String tagFilter(String poiIdColumn) {
        return poiTagMtripJoin(poiIdColumn);
    }

    public static String poiShareJoin(String poiShareIdColumn) {
        return poiTagShareJoin(poiShareIdColumn);
    }

    public static String tagFilterShare(String poiShareIdColumn) {
        return poiTagShareJoin(poiShareIdColumn);
    }

    public static String modelTagJoin(String tagIdColumn) {
        return translationJoin("TAGTRANSLATION", "tag", tagIdColumn);
    }

    public static String modelTagIdShareJoin(String tagIdColumn) {
        return translationJoin("TAGTRANSLATIONIDSHARE", "tag", tagIdColumn);
    }

    /** Travel tags are translated by share id. */
    public static String joinTagTranslation(String tagShareIdColumn) {
        return " LEFT JOIN ZTRANSLATION TAGTRANSLATION ON TAGTRANSLATION.ZMODELTYPE='tag_travel'"
                + " AND TAGTRANSLATION.zlanguage=LANGUAGE.ZCODE AND TAGTRANSLATION.ZMODELIDSHARE=" + tagShareIdColumn + " ";
    }

    // ---- pictures (PICTUREMTRIP, PICTURESHARE, PICTURELOCAL joined by the caller)

    /** The POI's picture file: the guide picture, else the shared one, else the local one. */
    public static String pictureColumn() {
        return " coalesce(nullif(PICTUREMTRIP.zimagefilename,''), nullif(PICTURESHARE.zimagefilename,''),"
                + " nullif(PICTURELOCAL.zimagefilename,''), '') ";
    }

    public static String pictureExpr() {
        return pictureColumn();
    }

    public static String pictureIdExpr() {
        return " PICTUREMTRIP.zidmtrip ";
    }

    // ---- conditions

    /**
     * The POI's name, in any language, contains the text. The text is written as an escaped SQL
     * literal because the snippet is appended to the caller's WHERE text.
     */
    public static String searchFilter(String text) {
        String like = DatabaseUtils.sqlEscapeString("%" + (text == null ? "" : text.trim()) + "%");
        return " (ZPOI.ZNAME LIKE " + like + " OR ZPOI.ZIDMTRIP IN (SELECT ZTRANSLATION.ZMODELID FROM ZTRANSLATION"
                + " WHERE ZTRANSLATION.ZMODELTYPE='poi' AND ZTRANSLATION.ZNAME LIKE " + like + ")) ";
    }

    public static String whereClause(String text) {
        return searchFilter(text);
    }

    public static String filterCondition(String text) {
        return searchFilter(text);
    }

    public static String subjectCondition(String text) {
        return searchFilter(text);
    }

    public static String subjectFilter(String text) {
        return searchFilter(text);
    }

    /** " AND column=subjectId"; empty for no subject (0 or less) and for the favorites. */
    public static String subjectFilter(int subjectId, String subjectIdColumn) {
        return subjectId <= 0 || subjectId == FAVORITES ? "" : " AND " + subjectIdColumn + "=" + subjectId + " ";
    }

    public static String subjectCondition(int subjectId, String subjectIdColumn) {
        return subjectFilter(subjectId, subjectIdColumn);
    }

    public static String idCondition(int subjectId, String subjectIdColumn) {
        return subjectFilter(subjectId, subjectIdColumn);
    }

    /** For the favorites pseudo-subject, only favorite POIs; otherwise nothing. */
    public static String specialSubjectCondition(boolean favorites) {
        return favorites ? " AND ZPOI.zfavorite=1 " : "";
    }

    public static String visibilityCondition(boolean favorites) {
        return specialSubjectCondition(favorites);
    }

    public static String subjectTypeFilter(boolean favorites) {
        return specialSubjectCondition(favorites);
    }

    public static String typeFilter(boolean favorites) {
        return specialSubjectCondition(favorites);
    }

    public static String extraCondition(boolean favorites) {
        return specialSubjectCondition(favorites);
    }
}
