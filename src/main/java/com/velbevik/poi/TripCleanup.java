package com.velbevik.poi;

import com.velbevik.database.Database;

/**
 * Clean-up before a voyage is imported again from the server (VoyageSync.saveVoyageData).
 */
public final class TripCleanup {

    private TripCleanup() {
    }

    /**
     * Removes the translations of the voyage's server destinations (those without a local id),
     * which the import then deletes and writes again with their translations.
     */
    public static void clearVoyageData(Database db, int voyageId) {
        db.delete("ZTRANSLATION", "zmodeltype='Destination' AND ZMODELID IN (SELECT ZIDMTRIP FROM ZDESTINATIONS"
                        + " WHERE ZVOYAGEID=? AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null'))",
                new String[]{String.valueOf(voyageId)});
    }
}
