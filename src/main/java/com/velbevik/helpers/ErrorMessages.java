package com.velbevik.helpers;

/**
 * Contact number formatting for the contact options.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * The digits of a phone number, as SMS and wa.me links take it: "+33 6 12-34" gives "3361234";
     * null gives "".
     */
    public static String formatPhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
