package com.velbevik.dao.model;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * A POI the voyage hides in one guide (ZEXCLUDEDPOI row), from the voyage's excluded_pois.
 */
public class ExcludedPoi extends ContentNode {

    public String guideSku;
    /** zidmtrip of the POI. */
    public String poiId;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, poiId);
        stmt.bindString(2, guideSku);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZEXCLUDEDPOI (ZPOIID, ZGUIDESKU) select ?1, ?2";
    }
}
