package com.velbevik.voyage.expense;

import android.content.ContentValues;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

public final class ExpenseCategoryLinker 
{
    /**
     * Lie une nouvelle catégorie de dépense à un voyage.
     * 
     * @param database Base de données à utiliser.
     * @param json Catégorie de dépense au format JSON, à lier au voyage.
     * @param tripId Identifiant du voyage.
     * @return {@code true} si la nouvelle catégorie de dépense a été liée avec succès au voyage,
     * {@code false} sinon.
     */
    public static boolean linkCategory(Database database, JSONObject json, int tripId)
    {
        try
        {
            ContentValues values = new ContentValues();
            // A missing id gives 0, and a missing active flag gives inactive.
            values.put("ZEXPENSECATEGORY", json.optInt("id")); // $NON-NLS-1$ $NON-NLS-2$
            values.put("ZVOYAGEID", tripId); // $NON-NLS-1$
            values.put("ZACTIVE", json.optBoolean("active") ? 1 : 0); // $NON-NLS-1$ $NON-NLS-2$

            // Category links share ZPMCRELATION with payment mode links and are told apart by the
            // ZEXPENSECATEGORY column. A non-positive row id counts as failure.
            long rowId = database.insert("ZPMCRELATION", values); // $NON-NLS-1$
            return rowId > 0;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }
        return false;
    }
}
