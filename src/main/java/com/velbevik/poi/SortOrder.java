package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Sort order resolution.
 */
public final class SortOrder {

    /**
     * Returns the ascending sort order flag for a given sort key on a subject.
     *
     * <p>Lookup order:
     * <ol>
     *   <li>Per-subject default sort key configuration</li>
     *   <li>Per-guide default sort key configuration</li>
     * </ol>
     *
     * @param poiId subject id (zsubject.zidmtrip)
     * @param sortedBy sort key (ZSORTKEY.ZSORTKEY)
     * @return the ZASCEND value of the matching sort key, or 1 when none matches
     */
    public static int getSortAscend(int poiId, String sortedBy, Database db) {
        // An empty sort key or a non-positive id returns 1 without querying.
        if(!StringUtils.isEmpty(sortedBy) && poiId > 0) {
            int ascend = 1;
            Cursor ascendCursor = null;
            try {
                // The subject's own default item wins unless its id is null, empty or below 1;
                // then the guide's default item is used. The ASCEND value and the joined sort key
                // follow the same choice, so they always come from one item.
                String sql = "SELECT " +
                        "  CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  " +
                        "THEN SORTKEYCONFITEMDEFAULT.ZASCEND  ELSE SUBJECTSORTKEYCONFITEM.ZASCEND  END  as ASCEND ,zsortkey.zsortkey  " +
                        "FROM " +
                        "zsubject " +
                        " left join zguide on zguide.zisselected = 1 " +
                        "LEFT JOIN ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject " +
                        "LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF  " +
                        "AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
                        "LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF  " +
                        "AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 " +
                        "LEFT JOIN zsortkey ON  CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  " +
                        "THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY  " +
                        "ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY  " +
                        "END  " +
                        "where " +
                        " zsubject.zidmtrip= ? " ;
                ascendCursor = db.query(sql, new String[]{String.valueOf(poiId)});
                if((ascendCursor != null)) {
                    // Only the first row is compared, case-insensitively. If its key differs from
                    // sortedBy, ascend stays 1, and several config-item rows do not change that.
                    if(ascendCursor.moveToFirst() && sortedBy.equalsIgnoreCase(ascendCursor.getString(1))) {
                        ascend = ascendCursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            } finally {
                if(ascendCursor!=null) {
                    ascendCursor.close();
                }
            }
            return ascend;
        }
        return 1;
    }
}
