/*
 * Orders strings by String.compareTo, which compares UTF-16 code units and is case-sensitive, so
 * "B" sorts before "a"; a null first argument throws.
 */
package com.velbevik.cursor;

import java.util.Comparator;

/**
 * Sorts strings alphabetically.
 */
final class StringComparator implements Comparator<String> {

    public static final StringComparator INSTANCE = new StringComparator();

    public StringComparator() {
    }

    @Override
    public final int compare(String arr, String results) {
        return arr.compareTo(results);
    }

}
