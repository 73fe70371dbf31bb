/*
 * Orders points of interest: null first, then favourites, then by update date from oldest to
 * newest with a missing date first, then by name.
 */
package com.velbevik.view.sort;

import com.velbevik.poi.Poi;

import java.util.Comparator;

public final class SubjectComparator implements Comparator {

    public final int compare(Object o1, Object o2) {

        Poi p1 = (Poi) o1;
        Poi p2 = (Poi) o2;

        if (p1 == null && p2 == null) {
            return 0;
        }
        if (p2 == null) {
            return 1;
        }
        if (p1 == null) {
            return -1;
        }


        if (p1.favorite && !p2.favorite) {
            return -1;
        }
        if (!p1.favorite && p2.favorite) {
            return 1;
        }

        // Two entries with no update date are equal here, and their names are not compared.
        if (p1.updateDate == null && p2.updateDate == null) {
            return 0;
        }
        if (p1.updateDate == null) {
            return -1;
        }
        if (p2.updateDate == null) {
            return 1;
        }

        // A later update date returns 1, so newer entries sort after older ones.
        if (p1.updateDate.after(p2.updateDate)) {
            return 1;
        }
        if (p1.updateDate.before(p2.updateDate)) {
            return -1;
        }

        return p1.name.compareTo(p2.name);
    }
}
