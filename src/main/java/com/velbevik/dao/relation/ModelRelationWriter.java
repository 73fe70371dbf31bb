package com.velbevik.dao.relation;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;

/**
 * The related POIs of a user POI (ZUSER_POI_RELATIONS: the user POI's share id, the related
 * POI's id, the position in the list).
 */
public final class ModelRelationWriter {

    private ModelRelationWriter() {
    }

    public static boolean insertRelation(int poiShareId, int relatedPoiId, int position, Database database) {
        ContentValues values = new ContentValues();
        values.put("ZPOI_SHARE_ID", poiShareId);
        values.put("ZPOI_ID_MTRIP_RELATION", relatedPoiId);
        values.put("ZPOSITION", position);
        return database.insert("ZUSER_POI_RELATIONS", values) > 0;
    }

    /**
     * The related POIs of the user POI, in list order: _id, ZA_ZNAME, ZSYMBOL, ZA_ZPICTURE,
     * ZA_ZIDMTRIP.
     */
    public static Cursor queryRelations(Integer poiShareId, Database database) {
        return database.rawQuery("SELECT POIRELATED.Z_PK AS _id, "
                + LocalizedColumn.localized("(SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='poi'"
                + " AND T.ZMODELID=POIRELATED.ZIDMTRIP AND T.zlanguage=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1) LIMIT 1)",
                "POIRELATED.ZNAME") + " AS ZA_ZNAME,"
                + " zsubject.ZSYMBOL AS ZSYMBOL, PICTURE.ZIMAGEFILENAME AS ZA_ZPICTURE, POIRELATED.ZIDMTRIP AS ZA_ZIDMTRIP"
                + " FROM ZUSER_POI_RELATIONS JOIN ZPOI POIRELATED ON POIRELATED.ZIDMTRIP=ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION"
                + " LEFT JOIN zsubject ON zsubject.zidmtrip=POIRELATED.zsubject"
                + " LEFT JOIN zpicture PICTURE ON PICTURE.zidmtrip=POIRELATED.zpicture"
                + " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID=? ORDER BY ZUSER_POI_RELATIONS.ZPOSITION ASC",
                new String[]{String.valueOf(poiShareId)});
    }
}
