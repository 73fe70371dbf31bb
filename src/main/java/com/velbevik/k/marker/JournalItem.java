/*
 * Represents journal entries built from nothing, from a Poi, or copied from another entry, on top
 * of a timestamped point whose coordinates start at the no-location value. The Poi and copy
 * constructors transfer position and descriptive fields, and the copy always becomes a type 1
 * entry. Storing a timestamp also refreshes createdAt and the display text. Equality and hashing
 * follow the uid alone, ignoring case.
 */
package com.velbevik.k.marker;

import android.graphics.Bitmap;
import android.location.Location;

import com.velbevik.poi.Poi;
import com.velbevik.poi.TimestampedPoint;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;

import java.util.Date;

/**
 * A journal entry, a picture (type 1) or a note (type 2), as the journal screens and maps use it;
 * identity is its uid, and -500.0 on either axis means no location.
 */
public final class JournalItem extends TimestampedPoint {
    public int rank = -1;
    public String prefix = "";
    public java.lang.String name;
    public int sortKey = -1;
    public java.lang.String source = "";
    public java.lang.String code = "";
    public int ordinal = -1;
    public int groupId = -1;
    public Bitmap icon;
    public String caption;
    public String uid = StringUtils.generateId();
    public String photoUrl;
    public int radius;
    public int kind = 0;
    public String layer;
    public int type;
    public long position;
    public long goal;
    public boolean flagged;
    public long createdAt;
    public String timeText;
    public int provider;
    public String suffix = "";
    public String separator = "_";
    public int idShare;
    public int journalIdShare;
    public long time;
    public long updatedAt;
    public String typeName;
    public String subjectSymbol;
    public int subjectColor;

    public JournalItem() {
        super(-500.0, -500.0);
        // The no-argument form makes a note.
        type = 2;
    }

    public JournalItem(int type, String name) {
        super(-500.0, -500.0);

        this.type = type;
        this.name = name;
    }

    public JournalItem(Poi poi, int type, String name) {
        this(type, name);

        // A null poi leaves the location unset, but createdAt is still stamped below.
        if (poi != null) {
            provider = poi.subjectId;
            setLatitude(poi.getLatitude());
            setLongitude(poi.getLongitude());

            layer = poi.localId;
            ordinal = poi.mtripId;
            code = poi.name;
            photoUrl = poi.categoryName;
            radius = poi.categoryId;
            groupId = poi.shareId;

            // source gets a "local_" prefix unless it is empty or already starts with "local":
            // "a.jpg" becomes "local_a.jpg", while "local_a.jpg" stays as it is.
            if (!StringUtils.isEmpty(poi.picture) && !poi.picture.startsWith("local")) {
                source = "local_" + poi.picture;
            } else {
                source = poi.picture;
            }

            // This overwrites the default "_" separator with the poi's value.
            separator = poi.yelpUrl;
        }

        createdAt = new Date().getTime();
    }

    public JournalItem(JournalItem marker) {
        // uid is not copied; it comes from this object's own initializer, and createdAt keeps its
        // default.
        this(1, marker.name);

        provider = 900002;
        setLatitude(marker.getLatitude());
        setLongitude(marker.getLongitude());
        layer = marker.layer;
        ordinal = marker.ordinal;
        code = marker.code;
        photoUrl = marker.photoUrl;
        radius = marker.radius;
        source = marker.source;

        // The fixed provider stays unless the source has a positive provider.
        if (marker.provider > 0) {
            provider = marker.provider;
        }
    }

    public final void setLocation(Location location) {
        if (location == null) return; // with no last known location, the entry is saved without coordinates
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    public final boolean hasLocation() {
        // Either axis at -500.0 counts as no location, so a point with only one real coordinate
        // still reports false.
        return getLongitude() != -500.0 && getLatitude() != -500.0;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof JournalItem && ((JournalItem) o).uid.equalsIgnoreCase(uid);
    }

    @Override
    public final int hashCode() {
        // Pairs with equals, which compares uids ignoring case.
        return StringUtils.hashIgnoreCase(uid);
    }

    @Override
    public final void setStoredTimestamp(long storedTimestamp) {
        // createdAt and timeText are set before the base class stores the value.
        createdAt = storedTimestamp;
        timeText = DateFormats.getDateTimeFormat().format(storedTimestamp);
        super.setStoredTimestamp(storedTimestamp);
    }

    public final boolean isComplete() {
        // A new item is complete, with rank -1 and position and goal both 0; any positive rank
        // makes it incomplete.
        return rank <= 0 && position == goal;
    }
}
