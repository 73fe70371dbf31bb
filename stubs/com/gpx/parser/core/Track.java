/*
 * Stand-in for the parse result of, which no registry serves.
 * the GPX parser library the app used (com.gpx.parser.core, not found in any registry).
 */
package com.gpx.parser.core;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public final List<Segment> segments = new ArrayList<>();
}
