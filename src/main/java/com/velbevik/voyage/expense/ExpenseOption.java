/*
 * Holds one expense choice such as a category or payment mode, keyed by id.
 */
package com.velbevik.voyage.expense;

public final class ExpenseOption
{
    public int id;
    public String code;
    public String name;
    public String symbol;
    public boolean active;

    public ExpenseOption(int id)
    {
        this.id = id;
    }
}
