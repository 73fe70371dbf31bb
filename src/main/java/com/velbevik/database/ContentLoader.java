/*
 * Declares the cancellable contract for a store of guide content: reading guide ids and per-name
 * download indexes, saving single items, item arrays and download records, importing JSON records
 * into a table, copying files, and listing, filtering, resetting and removing stored names. Only
 * signatures are given, so each implementer decides where data lives and how errors surface; most
 * operations may throw.
 */
package com.velbevik.database;

import com.velbevik.Cancellable;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.model.content.DownloadInfo;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

public interface ContentLoader extends Cancellable {
    ArrayList<Integer> queryGuideIds(String table, boolean now);

    /**
     * Results are keyed by string, one DownloadInfo per key, for the named index.
     */
    HashMap<String, DownloadInfo> loadIndex(String name) throws Exception;

    void saveItem(Persistable item, int col) throws Exception;

    void prepareFiles(ContentNode node);

    void saveDownloadRecord(DownloadInfo res) throws Exception;

    void copyFile(String from, String to, boolean shouldOverwrite) throws Exception;

    <T extends Persistable> void importRecords(JSONArray session, Class<T> type, String table, String file, String title) throws Exception;

    void saveItems(Persistable[] results, int flags) throws Exception;

    void saveItemsTo(Persistable[] results, String name) throws Exception;

    <T extends Persistable> boolean hasRecord(String file, Class<T> type) throws Exception;

    boolean isReady(String s, boolean outdoor, boolean called);

    String[] filterNames(String[] names, String filter) throws Exception;

    Boolean getFlag(String key);

    String[] listNames();

    String[] listNamesFor(String name) throws Exception;

    void reset() throws Exception;

    boolean removeRecord(String name) throws Exception;

    void close() throws Exception;
}
