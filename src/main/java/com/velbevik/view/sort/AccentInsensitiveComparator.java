/*
 * Orders package entries in tiers: expanded first, then hidden entries placed by the availability
 * of the other entry, then available before unavailable, and finally by title with accents
 * removed.
 */
package com.velbevik.view.sort;

import com.velbevik.poi.PackageEntry;

import java.text.Normalizer;
import java.util.Comparator;

public final class AccentInsensitiveComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        PackageEntry p1 = (PackageEntry) o1;
        PackageEntry p2 = (PackageEntry) o2;
        
        if (p1.expanded && !p2.expanded) {
            return -1;
        }
        if (p2.expanded && !p1.expanded) {
            return 1;
        }

        // A hidden entry compared with a visible one goes after it if the visible one is
        // available, and before it otherwise.
        if (p1.hidden && !p2.hidden) {
            if (p2.available) {
                return 1;
            } else {
                return -1;
            }
        }
        if (p2.hidden && !p1.hidden) {
            if (p1.available) {
                return -1;
            } else {
                return 1;
            }
        }
        
        if (p1.available && !p2.available) {
            return -1;
        }        
        if (p2.available && !p1.available) {
            return 1;
        }
        
        // Missing titles sort ahead of present ones.
        if (p2.title==null&&p1.title==null) {
            return 0;
        }
        if (p2.title==null) {
            return 1;
        }
        if (p1.title==null) {
            return -1;
        }
        
        // strip diacritics so accented titles sort with their plain letters
        String ts1 = Normalizer.normalize(p1.title, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        String ts2 = Normalizer.normalize(p2.title, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        
        // For example, École normalizes to E plus a combining accent; the accent is dropped, so it
        // sorts as Ecole. The comparison remains case-sensitive.
        return (ts1.compareTo(ts2));
        
        
    }

}
