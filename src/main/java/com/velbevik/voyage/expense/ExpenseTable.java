/*
 * Maps each expense option kind to its table name string, kept in tableName.
 */
package com.velbevik.voyage.expense;

public enum ExpenseTable
{
    PAYMENT_METHOD("payment_modes"), //$NON-NLS-1$
    EXPENSE_CATEGORIES("expense_categories"); //$NON-NLS-1$

    final String tableName;

    ExpenseTable(String name)
    {
        this.tableName = name;
    }
}
