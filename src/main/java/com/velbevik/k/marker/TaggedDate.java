/*
 * A Date carrying a text tag and an index; equality compares only the millisecond time, so dates
 * with different tags are equal.
 */
package com.velbevik.k.marker;

import com.velbevik.tools.StringUtils;

public final class TaggedDate extends java.util.Date {
    public final String tag;
    public int index;

    public TaggedDate(java.util.Date date, String tag) {
        super(date.getTime());
        this.tag = StringUtils.nullToEmpty(tag);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof java.util.Date && getTime() == ((java.util.Date) o).getTime();
    }
}
