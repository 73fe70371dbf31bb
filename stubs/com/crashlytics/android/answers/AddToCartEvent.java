/*
 * Stand-in for com.crashlytics.android.answers.AddToCartEvent, which no registry serves.
 * Fabric Crashlytics and Answers (Fabric repository closed). Plain stand-in: nothing is reported.
 */
package com.crashlytics.android.answers;

public class AddToCartEvent {
    private String itemId;

    public AddToCartEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }
}
