/*
 * Deletes schedule-notification relation rows, either for one voyage or for all of them. Each
 * method returns the database delete's result and turns any exception into a logged false.
 */
package com.velbevik.poi;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

public final class ScheduleRelations {

    public static boolean deleteRelationsForVoyage(int voyageId, Database database) {
        try {
            return database.delete("ZSCHEDULENOTIFICATIONRELATION",
                    "zvoyageid=" + voyageId, null);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    public static boolean deleteAllRelations(Database database) {
        try {
            // A null where clause removes every relation row, across all voyages.
            return database.delete("ZSCHEDULENOTIFICATIONRELATION",
                    null,
                    null);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }
}
