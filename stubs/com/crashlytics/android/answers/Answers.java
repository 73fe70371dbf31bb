/*
 * Stand-in for com.crashlytics.android.answers.Answers, which no registry serves.
 * Fabric Crashlytics and Answers (Fabric repository closed). Plain stand-in: nothing is reported.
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
