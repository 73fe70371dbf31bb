package com.velbevik.model;

/**
 * Parts of a trip day. value is the ZPERIODTYPE of the visits planned in that part; the hours
 * bound the time a point of interest must be open to be visited then.
 */
public enum DayPeriod {
    ALL(0, 9, 19),
    MORNING(1, 9, 13),
    AFTERNOON(2, 13, 19),
    /** The period of the visit that stands for a whole destination day. */
    DAY(7, 9, 19);

    public final int value;
    public final int id;
    public final int startHour;
    public final int endHour;

    DayPeriod(int value, int startHour, int endHour) {
        this.value = value;
        this.id = value;
        this.startHour = startHour;
        this.endHour = endHour;
    }

    /** The period with this value; ALL for any other value. */
    public static DayPeriod fromValue(int value) {
        for (DayPeriod period : values()) {
            if (period.value == value) {
                return period;
            }
        }
        return ALL;
    }
}
