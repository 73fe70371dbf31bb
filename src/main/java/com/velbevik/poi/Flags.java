/*
 * Plain mutable holder for a timestamp, a count and an on/off flag.
 */
package com.velbevik.poi;

public final class Flags {
    public long timestamp;
    public int count;
    public boolean enabled;
}
