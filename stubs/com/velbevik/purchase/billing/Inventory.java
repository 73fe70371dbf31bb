/*
 * Stand-in for the inventory of the Google Play in-app billing service (see BillingHelper), which no registry
 * serves: the owned purchases by product id (none unless a test set one).
 */
package com.velbevik.purchase.billing;

import java.util.Map;

public class Inventory {
    public final Map<String, Purchase> purchases;

    public Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }
}
