/*
 * Stand-in for com.gpx.parser.core.Segment of, which no registry serves.
 * the GPX parser library the app used (com.gpx.parser.core, not found in any registry).
 */
package com.gpx.parser.core;

/** One track segment; coordinates are "longitude,latitude" pairs separated by spaces. */
public class Segment {
    public String coordinates;
}
