package com.velbevik.osm.model;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.osm.views.overlay.MarkerFactory;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.mapsforge.core.GeoPoint;

import java.util.List;

/**
 * An item placed on the OSM maps: a gate of an airport map (IATA code, terminal, gate name and
 * position, read from ZGATE), or a point of interest or journal entry with its subject look.
 */
public class GateGuide extends GeoPoint {

    private static final String COLUMNS = "SELECT Z_PK, ZIATA, ZTERMINAL, ZNAME, ZLATITUDE, ZLONGITUDE FROM ZGATE ";

    public int id;
    public String name;
    public float rating;
    public int subjectId;
    public int color;
    public String symbol;
    public boolean showRating;
    public String subjectType;
    public boolean favorite;
    public boolean highlighted;

    public String iata;
    public String terminal;
    /** True for the gate a flight arrives at, false for a departure gate. */
    public boolean arrival;

    public GateGuide() {
    }

    public GateGuide(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /** The marker of a journal entry: its place, its POI name (else its text) and subject look. */
    public GateGuide(JournalItem entry) {
        super(entry.getLatitude(), entry.getLongitude());
        this.name = !StringUtils.isEmpty(entry.code) ? entry.code : entry.prefix;
        this.subjectId = entry.provider;
        this.symbol = entry.subjectSymbol;
        this.color = entry.subjectColor;
    }

    /**
     * The gate of the airport with that name (letter case and outer blanks ignored), preferring
     * the one in the given terminal; null when the airport has no such gate.
     */
    public static GateGuide find(String gate, String iata, String terminal, boolean isArrival, Database db) {
        if (StringUtils.isEmpty(gate) || StringUtils.isEmpty(iata)) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(COLUMNS + " WHERE lower(ZIATA)=lower(?) AND upper(trim(ZNAME))=upper(?) "
                            + " ORDER BY ifnull(ZTERMINAL,'')=? DESC LIMIT 1",
                    new String[]{iata, gate.trim(), StringUtils.nullToEmpty(terminal)});
            if (c != null && c.moveToFirst()) {
                final GateGuide guide = read(c);
                guide.arrival = isArrival;
                return guide;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * For a gate that is not on the map, adds the gates where it may be: those of its concourse
     * (the same leading letters, "B" for "B12"), within its terminal when one is given. When a
     * single gate qualifies, the listener is told it is the selected gate.
     */
    public static void collectCandidates(List<GeoPoint> candidates, String gate, String iata, String terminal,
                                         MarkerFactory.BalloonListener listener, Database db) {
        final String name = StringUtils.nullToEmpty(gate).trim();
        int end = 0;
        while (end < name.length() && !Character.isDigit(name.charAt(end))) {
            end++;
        }
        final String concourse = name.substring(0, end);
        final String inTerminal = StringUtils.nullToEmpty(terminal).trim();
        if (StringUtils.isEmpty(iata) || (concourse.isEmpty() && inTerminal.isEmpty())) {
            return;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(COLUMNS + " WHERE lower(ZIATA)=lower(?) "
                            + " AND (?='' OR upper(substr(trim(ZNAME),1,length(?)))=upper(?)) "
                            + " AND (?='' OR ifnull(ZTERMINAL,'')=?) ORDER BY ZNAME",
                    new String[]{iata, concourse, concourse, concourse, inTerminal, inTerminal});
            GateGuide only = null;
            int found = 0;
            while (c != null && c.moveToNext()) {
                only = read(c);
                candidates.add(only);
                found++;
            }
            if (found == 1 && listener != null) {
                listener.onGateSelected(only);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    private static GateGuide read(Cursor c) {
        final GateGuide guide = new GateGuide(c.getDouble(4), c.getDouble(5));
        guide.id = c.getInt(0);
        guide.iata = c.getString(1);
        guide.terminal = c.getString(2);
        guide.name = c.getString(3);
        return guide;
    }
}
