/*
 * Lists expense table columns, each tied to a string resource used as its label.
 */
package com.velbevik.voyage.expense;

import com.velbevik.guides.R;

public enum ExpenseColumn
{
    DATE(R.string.Date),
    PAYMENT_METHOD(R.string.Payment_method),
    CURRENCY(R.string.Currency),
    TYPE(R.string.Type);

    public final int labelRes;

    ExpenseColumn(int labelRes)
    {
        this.labelRes = labelRes;
    }

    /**
     * Finds the column by label resource id, falling back to DATE when none matches.
     */
    public static ExpenseColumn fromLabelRes(int labelRes)
    {
        for (ExpenseColumn col : values())
        {
            if (col.labelRes == labelRes)
                return col;
        }
        return DATE;
    }
}
