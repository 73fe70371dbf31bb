/*
 * Stand-in for a purchase of the Google Play in-app billing service (see BillingHelper), which no registry
 * serves: the product id and its purchase state (0 = purchased).
 */
package com.velbevik.purchase.billing;

public class Purchase {
    private final String sku;
    public final int state;

    public Purchase(String sku, int state) {
        this.sku = sku;
        this.state = state;
    }

    public String getSku() {
        return sku;
    }
}
