/*
 * Looks up a sort key's display name in the language chosen for the selected guide. A default
 * language comes from the selected guide's language configuration. If that configuration item
 * names no language, the default is taken from the first 'app' guide's configuration. The user's
 * language replaces the default when it belongs to the selected guide's configuration. The
 * 'sort_key' translation in that language and the base zname are passed to
 * LocalizedColumn.localize to form the single selected column.
 */
package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.tools.AppUtils;

public final class SortKeyLookup {

    // Returns the localized name of the given sort key, or null when none is found.
    public static String getSortKeyName(Database database, String sortKey) {
        String sql = " SELECT "
                + LocalizedColumn.localize("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                + " FROM ZSORTKEY "
                + " left join zguide on zguide.zisselected=1 "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                + " from ZLANGUAGECONFITEM "
                + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                + " from zguide "
                + " where  zguide.zguidetype = 'app' "
                + " limit 1 "
                + " ) "
                + " limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when "
                + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                + " AND ul. zcode == ( "
                + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                + " ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + " left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key' "
                + " and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID "
                + " and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE "
                + " WHERE ZSORTKEY.ZSORTKEY= ? ";
        // The sort key is bound as a parameter, and try-with-resources closes the cursor. Only the
        // first row's first column is read. The method returns null when no row matches or when
        // the query throws, after logging the error.
        try (Cursor c = database.rawQuery(sql, new String[]{sortKey})) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }
}
