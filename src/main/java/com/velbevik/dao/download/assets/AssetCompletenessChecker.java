package com.velbevik.dao.download.assets;

/**
 * SQL of the guide completeness checks (GuideQueries.isGuideComplete): whether the content of a
 * guide language is recorded as imported in ZDATADOWNLOAD (the index importer records each
 * language pack as "pack_<language>" and the whole import as "index").
 */
public final class AssetCompletenessChecker {

    private AssetCompletenessChecker() {
    }

    /**
     * A column reading 1 when the guide (zguide of the query) has the pack of the language given
     * by languageColumn imported; includeAll also takes the pack without a language. Unless
     * strict, an imported index of the guide is enough. Named HAS_CONTENT_<index>.
     */
    public static String completenessColumn(String languageColumn, boolean strict, int index, boolean includeAll) {
        return " (select count(z_pk) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZSKU=zguide.zsku"
                + " and ifnull(ZDATADOWNLOAD.ZTIMESTAMP,-1)>0 and (ZDATADOWNLOAD.ZFILE='pack_' || " + languageColumn
                + (includeAll ? " or ZDATADOWNLOAD.ZFILE='pack_null'" : "")
                + (strict ? "" : " or ZDATADOWNLOAD.ZFILE='index'") + "))>0 as HAS_CONTENT_" + index;
    }
}
