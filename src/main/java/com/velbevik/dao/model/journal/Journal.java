package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.PoiRecord;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

import java.util.HashMap;

/**
 * One ZJOURNAL row: a travel journal with its entries and the user POIs they point at, as
 * stored locally and as exchanged with the journal API (times in seconds there, in milliseconds
 * here).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Journal extends ContentNode {

    /** Share (server) id. */
    @JsonProperty("id")
    public int id;
    @JsonProperty("id_local")
    public String idLocal;
    @JsonProperty("name")
    public String name;
    @JsonProperty("journal_privacy")
    public int privacy;
    @JsonProperty("user_id")
    public int userId;
    @JsonProperty("voyage_id")
    public int voyageId;
    public boolean isMain;
    public long createdAt;
    public long updatedAt;
    @JsonProperty("journal_entries")
    public JournalEntry[] journalEntries;
    @JsonProperty("user_pois")
    public PoiRecord[] user_pois;

    @JsonProperty("isMain")
    public void setMain(int main) {
        isMain = main == 1;
    }

    @JsonProperty("created_at")
    public void setCreatedAtSeconds(long seconds) {
        createdAt = seconds * 1000;
    }

    @JsonProperty("updated_at")
    public void setUpdatedAtSeconds(long seconds) {
        updatedAt = seconds * 1000;
    }

    /** The entries keyed by local id; empty when there are none. */
    public HashMap<String, JournalEntry> getEntriesById() {
        HashMap<String, JournalEntry> map = new HashMap<>();
        if (journalEntries != null) {
            for (JournalEntry entry : journalEntries) {
                if (entry != null) {
                    map.put(entry.idLocal, entry);
                }
            }
        }
        return map;
    }

    @Override
    public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, idLocal);
        stmt.bindInt(2, this.id);
        stmt.bindString(3, name);
        stmt.bindInt(4, privacy);
        stmt.bindInt(5, userId);
        stmt.bindInt(6, voyageId);
        stmt.bindInt(7, isMain ? 1 : 0);
        stmt.bindLong(8, createdAt);
        stmt.bindLong(9, updatedAt);
        stmt.bindInt(10, this.id > 0 ? 1 : 0);
    }

    /** Parameter 1 (ZIDLOCAL) finds the stored row, whose Z_PK is kept. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZJOURNAL (Z_PK, ZIDLOCAL, ZIDSHARE, ZNAME, ZTRIPJOURNALPRIVACY, ZUSERID, ZVOYAGEID,"
                + " ZISMAIN, ZCREATEDAT, ZUPDATEDAT, ZISSYNC, ZREMOVED)"
                + " select (select Z_PK from ZJOURNAL where ZIDLOCAL=?1 limit 1), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, 0";
    }
}
