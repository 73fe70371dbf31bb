/*
 * Orders dates ascending for use in sorts, with null placed before any date and two nulls treated
 * as equal; the static method can also be called directly.
 */
package com.velbevik.view.sort;

import java.util.Comparator;
import java.util.Date;

public final class DateComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        return DateComparator.compareDates((Date) o1, (Date) o2);
    }

    public static int compareDates(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return 0;
        }
        if (d2 == null) {
            return 1;
        }
        if (d1 == null) {
            return -1;
        }
        return d1.compareTo(d2);
    }
}
