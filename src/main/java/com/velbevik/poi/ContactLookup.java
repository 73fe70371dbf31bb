package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

/**
 * Classe permettant d'interroger la table des informations de contact.
 * 
 */
public final class ContactLookup 
{
    /**
     * Obtient les informations de contact d'un POI.
     * 
     * @param idPoi Identifiant du POI.
     * @param database Instance de la base de données à utiliser.
     * @return Le contact du POI, ou {@code null} s'il n'en a pas ou en cas d'erreur.
     */
    public static LocalizedText loadContactInfo(int idPoi, Database database)
    {
        // Non-positive ids return null without touching the database. The id is an int
        // concatenated straight into the SQL text.
        if (idPoi <= 0)
            return null; // Pas de contact pour ce POI.

        try (Cursor c = database.rawQuery("SELECT ZPHONE,ZWEBSITE,ZEMAIL" +
                " FROM ZBOOKINGINFO" +
                " WHERE " + 
                " ZPOI =" + idPoi + " AND " + 
                "((ZPHONE is not null AND ZPHONE != '') OR " +
                "(ZWEBSITE is not null AND ZWEBSITE != '') OR " + 
                "(ZEMAIL is not null AND ZEMAIL != '') " + 
                ") ", 
                null))
        {
            // Rows whose phone, website and email are all null or empty are filtered out by the
            // query. Only the first matching row is read.
            if (c == null || !c.moveToFirst())
                return null; // Le POI n'a pas de contact.

            LocalizedText contact = new LocalizedText();
            int colPhone = 0;
            int colWebsite = 1;
            int colEmail = 2;
            // Indexes follow the SELECT order. The phone goes to subtitle, the website to
            // description and the email to title.
            contact.subtitle = c.getString(colPhone);
            contact.description = c.getString(colWebsite);
            contact.title = c.getString(colEmail);

            return contact;
        }
        catch (Throwable e)
        {
            // Any Throwable, Errors included, is logged and ends as a null return.
            AppUtils.logError(e, false);
        }

        return null;
    }
}
