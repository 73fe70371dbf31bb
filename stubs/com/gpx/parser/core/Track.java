/*
 * Stand-in for the parse result (com.gpx.parser.core.Track) of the GPX parser library that the app used,
 * which no registry serves.
 */
package com.gpx.parser.core;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public final List<Segment> segments = new ArrayList<>();
}
