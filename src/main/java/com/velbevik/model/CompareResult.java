package com.velbevik.model;

/**
 * Results of Date.compareTo, named as in the iOS app the rules come from: -1, 0 and 1.
 */
public enum CompareResult {
    NSOrderedAscending(-1),
    NSOrderedSame(0),
    NSOrderedDescending(1);

    public final int value;

    CompareResult(int value) {
        this.value = value;
    }
}
