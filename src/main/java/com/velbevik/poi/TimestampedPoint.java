package com.velbevik.poi;

import com.velbevik.tools.StringUtils;

import java.util.Date;

/**
 * A point with an optional timestamp.
 */
public abstract class TimestampedPoint extends org.mapsforge.core.GeoPoint {
    public Date timestamp;

    public TimestampedPoint() {
        super();
    }

    public TimestampedPoint(final double latitude,final double longitude) {

        super(latitude, longitude);

    }

    /**
     * Stores the millis unchanged, without normalizeTime; zero and negatives are accepted.
     */
    public final void setTimestamp(final long timestamp) {
        this.timestamp = new Date(timestamp);
    }

    /**
     * Timestamp of the point. If no timestamp is stored, the current date-time when calling this method
     * is returned.
     * 
     * @return timestamp of the point, or the current date-time if none is stored.
     */
    public final Date getTimestamp() {

        // Stored timestamp, or null.
        final Date ts = this.getStoredTimestamp();
        // When unset, each call returns a new "now", so two calls can differ.
        return ts == null ? new Date() : ts;
    }

    /**
     * Stored timestamp after conversion, or null if none is set.
     */
    public final Date getStoredTimestamp() {

        // convertTime runs on every read, and each call returns a new Date.
        return this.timestamp == null ? null : new Date(StringUtils.toLocalTime(this.timestamp.getTime(), true));
    }

    /**
     *  Sets the timestamp if it is positive.
     *
     * @param timestamp the timestamp
     */
    public void setStoredTimestamp(long timestamp) {
        // Non-positive values leave any earlier timestamp as it was.
        if (timestamp > 0) {
            this.timestamp = new Date(StringUtils.toLocalTime(timestamp, false));
        }

    }
}
