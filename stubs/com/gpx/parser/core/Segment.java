/*
 * Stand-in for com.gpx.parser.core.Segment of the GPX parser library that the app used, which no registry
 * serves.
 */
package com.gpx.parser.core;

/** One track segment; coordinates are "longitude,latitude" pairs separated by spaces. */
public class Segment {
    public String coordinates;
}
