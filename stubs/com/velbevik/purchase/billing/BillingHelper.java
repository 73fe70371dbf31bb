/*
 * Stand-in for the Google Play in-app billing service and the app's IabHelper-style helper over it
 * (com.velbevik.purchase.billing), which no registry serves. It answers unpaid: setup succeeds, no purchase
 * is owned, and a purchase flow ends as cancelled by the user. Only a test's own call to setPurchase makes
 * a purchase owned.
 */
package com.velbevik.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    public interface BillingListener {
        void onPaymentResult(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Purchases set by a test; empty otherwise. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    public boolean disposed;

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: marks the product as bought (state 0); null clears every purchase. */
    public static void setPurchase(String sku) {
        if (sku == null) owned.clear();
        else owned.put(sku, new Purchase(sku, 0));
    }

    public void startSetup(BillingListener listener) {
        listener.onPaymentResult(new BillingResult(0, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        return new Inventory(new HashMap<>(owned));
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        Purchase purchase = owned.get(sku);
        if (purchase != null)
            listener.onIabPurchaseFinished(new BillingResult(0, "Success"), purchase);
        else
            listener.onIabPurchaseFinished(new BillingResult(-1005, "User canceled."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void destroy() {
        disposed = true;
    }
}
