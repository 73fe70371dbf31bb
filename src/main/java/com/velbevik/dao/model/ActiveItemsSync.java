package com.velbevik.dao.model;

import com.velbevik.dao.writer.BatchWriter;
import com.velbevik.database.IndexImporter;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;

/**
 * Keeps the active items of a voyage as received, one entry per voyage, replacing the previous
 * list.
 */
public final class ActiveItemsSync {

    public static void saveActiveItems(IndexImporter importer, JSONArray items, int voyageId) {
        try {
            AppPreferences preferences = AppPreferences.getInstance(((BatchWriter) importer.getLoader()).context);
            if (items == null) {
                preferences.removeKeyPersistent("ACTIVE_ITEMS_" + voyageId);
            } else {
                preferences.writeStringPersistent("ACTIVE_ITEMS_" + voyageId, items.toString());
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
