package com.velbevik.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.model.base.BaseEntity;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.dao.model.PoiPicture;
import com.velbevik.dao.model.PoiRecord;
import com.velbevik.dao.model.content.DownloadInfo;
import com.velbevik.dao.model.journal.Journal;
import com.velbevik.dao.model.journal.JournalEntry;
import com.velbevik.dao.writer.RecordWriter;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns JSON into rows and saves them through a RecordWriter: the ContentLoader used while
 * importing content, and the save calls of the journal, POI, ancillary and notification code.
 * Saves accumulate in the writer's batch; a save with commit set, or flush(), ends the batch.
 */
public abstract class JsonMapper implements ContentLoader {

    private static ObjectMapper mapper;

    protected RecordWriter writer;

    /** One shared Jackson mapper; unknown JSON properties are ignored. */
    public static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    public RecordWriter getLoader() {
        return writer;
    }

    /** Whether the mapper takes imports. */
    public abstract boolean isEnabled();

    /** Downloads made for an import go through the shared client, where they can be cancelled. */
    @Override
    public boolean isCancellable() {
        return true;
    }

    /** Adds the row to the batch; commit ends the batch at once. */
    public boolean save(Persistable row, boolean commit) throws Exception {
        boolean saved = writer.saveRecord(row, -1, this);
        if (commit) {
            flush();
        }
        return saved;
    }

    /** The journal row, then its entries (each tagged with the journal's local id). */
    public boolean writeJournal(Journal journal, boolean commit) throws Exception {
        boolean saved = writer.saveRecord(journal, -1, this);
        if (journal.journalEntries != null) {
            for (JournalEntry entry : journal.journalEntries) {
                if (entry != null) {
                    entry.journalIdLocal = journal.idLocal;
                    writer.saveRecord(entry, -1, this);
                }
            }
        }
        if (commit) {
            flush();
        }
        return saved;
    }

    /** The POI row, then its pictures. */
    public boolean savePoi(PoiRecord poi, boolean commit) throws Exception {
        boolean saved = writer.saveRecord(poi, -1, this);
        if (poi.pictures != null) {
            for (PoiPicture picture : poi.pictures) {
                if (picture != null) {
                    writer.saveRecord(picture, -1, this);
                }
            }
        }
        if (commit) {
            flush();
        }
        return saved;
    }

    /**
     * The voyage as a ZVOYAGE row. A stored row of the same id keeps its Z_PK and the columns set
     * elsewhere (main flag, main trip, offline and update flags, ship stop, description).
     */
    public boolean saveEntity(final BaseEntity voyage, boolean commit) throws Exception {
        boolean saved = writer.saveRecord(new ContentNode() {
            @Override
            public void bindValues(ParamBinder stmt, int id, ContentLoader loader) throws Exception {
                stmt.bindInt(1, voyage.id);
                stmt.bindString(2, voyage.name);
                stmt.bindInt(3, voyage.groupId);
                stmt.bindString(4, voyage.firstGuideSku);
                stmt.bindString(5, voyage.travelHeaderUrl);
                stmt.bindLong(6, voyage.dates != null && voyage.dates[0] != null ? voyage.dates[0].getTime() : 0);
                stmt.bindLong(7, voyage.dates != null && voyage.dates[1] != null ? voyage.dates[1].getTime() : 0);
                stmt.bindString(8, voyage.voyageType);
                stmt.bindInt(9, voyage.creatorId);
                stmt.bindString(10, voyage.role);
                stmt.bindString(11, voyage.travelers);
                stmt.bindString(12, voyage.json);
            }

            @Override
            public String getInsertSql() {
                String old = "(SELECT %s FROM ZVOYAGE WHERE ZIDMTRIP=?1 LIMIT 1)";
                return "insert or replace into ZVOYAGE (Z_PK, ZIDMTRIP, ZNAME, ZGROUPID, ZFIRST_PRODUCT_SKU, ZHEADERURL,"
                        + " ZSTARTDATE, ZENDDATE, ZTRAVELTYPE, ZCREATORID, ZROLE, ZDATA, ZJSON, ZISMAIN, ZMAINTRIP,"
                        + " ZISOFFLINE, ZSHOULDUPDATE, ZUSERSHIPSTOPLAT, ZUSERSHIPSTOPLON, ZUSERSHIPSTOPEXPIRATION, ZDESCRIPTION)"
                        + " select " + String.format(old, "Z_PK") + ", ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, "
                        + String.format(old, "ZISMAIN") + ", " + String.format(old, "ZMAINTRIP") + ", "
                        + String.format(old, "ZISOFFLINE") + ", " + String.format(old, "ZSHOULDUPDATE") + ", "
                        + String.format(old, "ZUSERSHIPSTOPLAT") + ", " + String.format(old, "ZUSERSHIPSTOPLON") + ", "
                        + String.format(old, "ZUSERSHIPSTOPEXPIRATION") + ", " + String.format(old, "ZDESCRIPTION");
            }
        }, -1, this);
        if (commit) {
            flush();
        }
        return saved;
    }

    public boolean flush() throws Exception {
        return writer.flush();
    }

    // ---- ContentLoader

    @Override
    public ArrayList<Integer> queryGuideIds(String sku, boolean onlyDownloaded) {
        return writer.queryGuideIds(sku, onlyDownloaded);
    }

    /** The stored download records of a guide, keyed by DownloadInfo.getKey(). */
    @Override
    public HashMap<String, DownloadInfo> loadIndex(String sku) throws Exception {
        return writer.loadDownloads(sku);
    }

    @Override
    public void saveItem(Persistable item, int parentId) throws Exception {
        writer.saveRecord(item, parentId, this);
    }

    @Override
    public void saveItems(Persistable[] items, int parentId) throws Exception {
        writer.saveRecords(items, parentId, this);
    }

    @Override
    public void saveItemsTo(Persistable[] items, String sku) throws Exception {
        writer.saveRecordsFor(items, sku);
    }

    @Override
    public void saveDownloadRecord(DownloadInfo record) throws Exception {
        writer.saveRecord(record, -1, this);
    }

    /** Parses one JSON object into type and saves it; false when nothing was saved. */
    @Override
    public <T extends Persistable> boolean hasRecord(String json, Class<T> type) throws Exception {
        if (StringUtils.isEmpty(json)) {
            return false;
        }
        T record = getMapper().readValue(json, type);
        return record != null && writer.saveRecord(record, -1, this);
    }

    /** Saves the rows of a JSON array file into the batch. */
    @Override
    public <T extends Persistable> void importRecords(JSONArray session, Class<T> type, String table, String file,
                                                     String title) throws Exception {
        Object rows = getMapper().readValue(new File(file), Array.newInstance(type, 0).getClass());
        saveItems((Persistable[]) rows, -1);
    }

    /** Whether the guide's content is complete in the database. */
    @Override
    public boolean isReady(String sku, boolean downloaded, boolean delete) {
        return writer.purgeTable(sku, downloaded, delete);
    }

    /** True when a download record is stored for the guide. */
    @Override
    public Boolean getFlag(String sku) {
        try {
            return !loadIndex(sku).isEmpty();
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public void copyFile(String from, String to, boolean overwrite) throws Exception {
        if (overwrite || !new File(to).exists()) {
            StringUtils.copyFile(from, to);
        }
    }

    @Override
    public String[] filterNames(String[] columns, String id) throws Exception {
        return writer.findByColumn(columns, id);
    }

    /** The language codes of the database. */
    @Override
    public String[] listNames() {
        return writer.getLanguageCodes();
    }

    @Override
    public String[] listNamesFor(String sql) throws Exception {
        return writer.queryColumn(sql);
    }

    @Override
    public void reset() throws Exception {
        writer.resetDatabase();
    }

    /** Runs the given delete statement. */
    @Override
    public boolean removeRecord(String sql) throws Exception {
        return writer.execSql(sql);
    }

    @Override
    public void close() throws Exception {
        writer.flush();
    }
}
