/*
 * Stand-in for com.crashlytics.android.answers.Answers of Fabric Crashlytics and Answers, which no registry
 * serves (Fabric's repository is closed). Plain stand-in: nothing is reported.
 */
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logAddToCart(AddToCartEvent event) {
    }
}
