/*
 * Stand-in for com.gpx.parser.core.Parser of the GPX parser library that the app used, which no registry
 * serves.
 */
package com.gpx.parser.core;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/** Reads the track segments (trkseg) of a GPX document; each trkpt gives one coordinate pair. */
public final class Parser {
    private Parser() {
    }

    public static Track parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(in, null);
        Track track = new Track();
        StringBuilder points = null;
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("trkseg".equals(xml.getName())) {
                    points = new StringBuilder();
                } else if ("trkpt".equals(xml.getName()) && points != null) {
                    if (points.length() > 0) {
                        points.append(' ');
                    }
                    points.append(xml.getAttributeValue(null, "lon")).append(',')
                            .append(xml.getAttributeValue(null, "lat"));
                }
            } else if (event == XmlPullParser.END_TAG && "trkseg".equals(xml.getName()) && points != null) {
                Segment segment = new Segment();
                segment.coordinates = points.toString();
                track.segments.add(segment);
                points = null;
            }
        }
        return track;
    }
}
