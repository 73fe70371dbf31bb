/*
 * Holds one trip expense; the JSON constructor fills it from an object with keys such as amount
 * and currency_id, and toJson writes a subset of the same keys back, leaving out id, status and
 * updated_at.
 */
package com.velbevik.voyage.expense;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.poi.CurrencyRate;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Expense 
{
    public String localId;
    public boolean synced;
    public boolean pending = false;
    public int id;
    public int status;
    public int voyageId;
    public int expenseIndex;
    public double amount;
    public CurrencyRate currency;
    public String note;
    public String vendor;
    public String receiptName;
    public String receiptPath;
    public Date date;
    public Date updatedAt;
    public ExpenseOption category;
    public ExpenseOption paymentMode;
    public String label;

    // Constructeur par défaut.
    public Expense()
    {
    }

    // Constructeur pour les lignes chargées depuis JSON.
    public Expense(JSONObject json, SimpleDateFormat dateFormat, SimpleDateFormat updatedDateFormat,
            int voyageId, int expenseIndex) 
    {
        // Fields are set in order inside one try, so an exception, such as a date that fails to
        // parse, is logged and leaves every later field at its default; a null updatedDateFormat
        // also ends here before localId is read.
        try
        {
            this.voyageId = voyageId;
            this.expenseIndex = expenseIndex;

            // Missing integer keys give 0, so currency, category and payment mode objects are
            // still created with id 0.
            id = json.optInt("id"); // $NON-NLS-1$
            amount = json.optDouble("amount"); // $NON-NLS-1$
            currency = new CurrencyRate(json.optInt("currency_id")); // $NON-NLS-1$
            note = StringUtils.normalize(json.optString("note")); // $NON-NLS-1$
            receiptName = StringUtils.normalize(json.optString("receipt_name")); // $NON-NLS-1$
            receiptPath = StringUtils.normalize(json.optString("receipt")); // $NON-NLS-1$

            // Sans nom de reçu, le nom du fichier est tiré du chemin.
            if (StringUtils.isEmpty(receiptName) && 
                    !StringUtils.isEmpty(receiptPath) && 
                    receiptPath.lastIndexOf("/") != -1) // $NON-NLS-1$
            {
                // For example, a receipt path a/b/ticket.jpg gives the name ticket.jpg, and a path
                // ending in a slash gives an empty name.
                receiptName = receiptPath.substring(receiptPath.lastIndexOf("/") + 1); // $NON-NLS-1$
            }

            vendor = StringUtils.normalize(json.optString("vendor")); // $NON-NLS-1$

            category = new ExpenseOption(json.optInt("voyage_expense_category_id")); // $NON-NLS-1$
            paymentMode = new ExpenseOption(json.optInt("voyage_expense_payment_mode_id")); // $NON-NLS-1$

            // A null dateFormat leaves date null, while updatedDateFormat below is always used.
            if (null != dateFormat)
            {
                date = dateFormat.parse(json.optString("date")); // $NON-NLS-1$
            }

            updatedAt = updatedDateFormat.parse(json.optString("updated_at")); // $NON-NLS-1$

            localId = StringUtils.normalize(json.optString("id_local")); // $NON-NLS-1$
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Writes amount always and the other fields only when present; date is formatted only when
     * set, so dateFormat is needed only then. An exception stops the filling and the object is
     * returned with the keys put so far.
     */
    public JSONObject toJson(SimpleDateFormat dateFormat)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("amount", amount); // $NON-NLS-1$
            if (null != currency)
                json.put("currency_id", currency.idMtrip); // $NON-NLS-1$
            if (!StringUtils.isEmpty(note))
                json.put("note", note); // $NON-NLS-1$
            if (!StringUtils.isEmpty(receiptPath))
                json.put("receipt", receiptPath); // $NON-NLS-1$
            if (!StringUtils.isEmpty(receiptName))
                json.put("receipt_name", receiptName); // $NON-NLS-1$
            if (!StringUtils.isEmpty(vendor))
                json.put("vendor", vendor); // $NON-NLS-1$
            if (null != category)
                json.put("voyage_expense_category_id", category.id); // $NON-NLS-1$
            if (null != paymentMode)
                json.put("voyage_expense_payment_mode_id", paymentMode.id); // $NON-NLS-1$

            // Written without a presence check, unlike the optional fields above.
            json.put("id_local", localId); // $NON-NLS-1$

            if (null != date)
                json.put("date", dateFormat.format(date)); // $NON-NLS-1$
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }
        return json;
    }
}
