/*
 * Stand-in for com.crashlytics.android.answers.AddToCartEvent of Fabric Crashlytics and Answers, which no
 * registry serves (Fabric's repository is closed). Plain stand-in: nothing is reported.
 */
package com.crashlytics.android.answers;

public class AddToCartEvent {
    private String itemId;

    public AddToCartEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }
}
