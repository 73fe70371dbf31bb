package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * One picture of a POI (ZPICTURE row), saved with its POI by JsonMapper.savePoi. parentId is
 * the server id of the user POI the picture came with; shareId, when set, takes its place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PoiPicture extends ContentNode {

    @JsonProperty("id")
    public int id;
    @JsonProperty("poi_id")
    public int poi;
    public int parentId;
    public int shareId;
    public String localId;
    @JsonProperty("image_file_name")
    public String imageFileName;
    @JsonProperty("image_path")
    public String uri;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;

    @Override
    public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, imageFileName == null ? "" : imageFileName);
        stmt.bindInt(2, this.id);
        stmt.bindInt(3, poi);
        stmt.bindInt(4, shareId > 0 ? shareId : parentId);
        stmt.bindString(5, localId == null ? "" : localId);
        stmt.bindString(6, uri == null ? "" : uri);
        stmt.bindDouble(7, latitude);
        stmt.bindDouble(8, longitude);
    }

    /** The stored row of the same file (or, for a file-less picture, the same id) keeps its Z_PK. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZPICTURE (Z_PK, ZIMAGEFILENAME, ZIDMTRIP, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZURI,"
                + " ZLATITUDE, ZLONGITUDE) select (select Z_PK from ZPICTURE where (?1!='' and ZIMAGEFILENAME=?1)"
                + " or (?1='' and cast(?2 as integer)>0 and ZIDMTRIP=?2) limit 1), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8";
    }
}
