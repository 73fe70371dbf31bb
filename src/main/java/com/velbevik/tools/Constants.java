package com.velbevik.tools;

/**
 * Fallback texts of the lists.
 */
public final class Constants {

    /** Symbol shown for a subject that has none of its own. */
    public static final String DEFAULT_SYMBOL = "\u2022";

    /** Text shown for a subject without a name. */
    public static final String EMPTY = "-";

    private Constants() {
    }
}
