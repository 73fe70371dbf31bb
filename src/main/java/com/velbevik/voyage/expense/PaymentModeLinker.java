package com.velbevik.voyage.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

public final class PaymentModeLinker
{
    /**
     * Lie un nouveau mode de paiement à un voyage.
     * 
     * @param database Base de données à utiliser.
     * @param json Mode de paiement au format JSON, à lier au voyage.
     * @param tripId Identifiant du voyage.
     * @return {@code true} si le nouveau mode de paiement a été lié avec succès au voyage,
     * {@code false} sinon.
     */
    public static boolean linkPaymentMode(Database database, JSONObject json, int tripId)
    {
        try
        {
            ContentValues values = new ContentValues();
            // A missing id gives 0, and a missing active flag gives inactive. queryPaymentModes
            // skips rows whose id is not above 0.
            values.put("ZPAYMENTMODES", json.optInt("id")); // $NON-NLS-1$ $NON-NLS-2$
            values.put("ZVOYAGEID", tripId); // $NON-NLS-1$
            values.put("ZACTIVE", json.optBoolean("active") ? 1 : 0); // $NON-NLS-1$ $NON-NLS-2$

            // A non-positive row id counts as failure.
            long rowId = database.insert("ZPMCRELATION", values); // $NON-NLS-1$
            return rowId > 0;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Obtient les modes de paiement liés au voyage d'identifiant -1, avec leur nom traduit.
     * 
     * @param database Base de données à utiliser.
     * @return Le curseur vers les modes de paiement.
     * En cas d'erreur, {@code null} est renvoyé.
     */
    public static Cursor queryPaymentModes(Database database)
    {
        // The caller owns the returned cursor and must close it.
        try
        {
            // The name is coalesced from the translation and ZPAYMENTMODES.ZNAME, so a mode
            // without a translation keeps its base name.
            String q = 
                "select  " +
                LocalizedColumn.coalesce("ztranslation.zname", "ZPAYMENTMODES.ZNAME") +  // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                " as " + "ZPAYMENTMODES" + "_" + "ZNAME" +   // $NON-NLS-1$ $NON-NLS-2$
                " ,ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP" +  // $NON-NLS-1$
                ", " + " " + "ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL" + // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                " from " + "ZPMCRELATION" + " " +  // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                " or " + " ZLANGUAGECONFITEM.ZLANGUAGE is null " + " and " + " LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                " select ZLANGUAGECONFITEM.ZLANGUAGE " + " from ZLANGUAGECONFITEM " +
                " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( " +
                "select ZGUIDE.ZLANGUAGECONF " + " from zguide " + " where " + " zguide.zguidetype = 'app' " +
                " limit 1 " + " ) " + " limit 1 ) " +
                " left join ZLANGUAGE LANGUAGE on case when " +
                " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
                " ul.ZUSERLANGUAGE = 1 " + " AND ul. zcode == ( " +
                " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                " ) ==1 " + " then LANGUAGE.ZUSERLANGUAGE =1 "+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " + "end " +

                " left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES " +
                " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes' " +
                " and case when ifnull( LANGUAGE.ZCODE , '') = '' " + " then " +
                " ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE" + " else ztranslation.zlanguage=LANGUAGE.ZCODE end  where " +
                " ZPMCRELATION.ZPAYMENTMODES>0 and ZPMCRELATION.ZVOYAGEID=-1" + // $NON-NLS-1$
                " order by " + "ZPAYMENTMODES" + "_" + "ZNAME asc ";  // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

            // The query takes no arguments.
            return database.rawQuery(q, null);
        }
        catch (Exception e)
        {
            // Any error is logged and yields null rather than a cursor.
            AppUtils.logError(e, false);
        }
        return null;
    }
}
