package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;
import com.velbevik.tools.DateFormats;

/**
 * One ZJOURNALENTRY row: a note or picture of a travel journal, as stored locally and as sent
 * by the journal API (times in seconds there, in milliseconds here).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalEntry extends ContentNode {

    @JsonProperty("id")
    public int idShare;
    @JsonProperty("id_local")
    public String idLocal;
    public String journalIdLocal;
    @JsonProperty("journal_id")
    public int journalIdShare;
    /** "picture" or "note". */
    @JsonProperty("type")
    public String entryType;
    public boolean isNote;
    @JsonProperty("text")
    public String text;
    @JsonProperty("image_file_name")
    public String imageFileName;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
    @JsonProperty("poi_id")
    public int poiId;
    @JsonProperty("user_poi_id")
    public int userPoiId;
    @JsonProperty("user_poi_local_id")
    public String poiIdLocal;
    /** ZTIME, the moment of the entry. */
    public long time;
    /** ZDATE, the day of the entry as formatted text. */
    public String date;
    public long createdAt;
    public long updatedAt;
    public boolean synced;

    @JsonProperty("date")
    public void setTimeSeconds(long seconds) {
        time = seconds * 1000;
    }

    @JsonProperty("created_at")
    public void setCreatedAtSeconds(long seconds) {
        createdAt = seconds * 1000;
    }

    @JsonProperty("updated_at")
    public void setUpdatedAtSeconds(long seconds) {
        updatedAt = seconds * 1000;
        synced = true;
    }

    @Override
    public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, idLocal);
        stmt.bindInt(2, idShare);
        stmt.bindString(3, journalIdLocal);
        stmt.bindInt(4, journalIdShare);
        stmt.bindString(5, entryType);
        stmt.bindString(6, text);
        stmt.bindString(7, imageFileName);
        stmt.bindDouble(8, latitude);
        stmt.bindDouble(9, longitude);
        stmt.bindInt(10, poiId);
        stmt.bindInt(11, userPoiId);
        stmt.bindString(12, poiIdLocal);
        stmt.bindLong(13, time);
        // Entries from the API carry only the time; the day text is derived as JournalEntries does.
        stmt.bindString(14, date != null ? date : DateFormats.getDayFormat().format(time));
        stmt.bindLong(15, createdAt);
        stmt.bindLong(16, updatedAt);
        stmt.bindInt(17, synced ? 1 : 0);
    }

    /** Parameter 1 (ZIDLOCAL) finds the stored row, whose Z_PK is kept. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZJOURNALENTRY (Z_PK, ZIDLOCAL, ZIDSHARE, ZJOURNALIDLOCAL, ZJOURNALIDSHARE, ZTYPE,"
                + " ZTEXT, ZIMAGEFILENAME, ZLATITUDE, ZLONGITUDE, ZPOIIDMTRIP, ZPOIIDSHARE, ZPOIIDLOCAL, ZTIME, ZDATE,"
                + " ZCREATEDAT, ZUPDATEDAT, ZISSYNC, ZREMOVED)"
                + " select (select Z_PK from ZJOURNALENTRY where ZIDLOCAL=?1 limit 1), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9,"
                + " ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, 0";
    }
}
