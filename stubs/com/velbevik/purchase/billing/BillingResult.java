/*
 * Stand-in for the result type of the Google Play in-app billing helper (see BillingHelper), which no
 * registry serves: a response code (0 = OK, negative = helper errors such as -1005 user cancelled) and a message.
 */
package com.velbevik.purchase.billing;

public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + response + ")";
    }
}
