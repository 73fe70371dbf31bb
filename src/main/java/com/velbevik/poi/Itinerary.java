package com.velbevik.poi;

/**
 * How the POIs of one subject are browsed: its name, look and type, and the options of its list
 * (sorting, pictures, rating, filters). Filled by SubjectItem.getSubjectConfig and cached per
 * subject in AppSettings.
 */
public class Itinerary {

    public int subjectId;
    public String name;
    /** Subject type: "tour", "activity", "accommodation", "coupon", ... */
    public String type;
    public String symbol;
    public int color;
    public int categoryCount;
    public int tagCount;
    public boolean showPicture;
    public boolean showSort;
    public boolean showRating;
    public boolean hasDescription;
    public boolean filterable = true;
    public boolean checkable;
    public boolean poiOnly;
    public String emptyTitle;
    public String emptyText;

    /** Activities are listed by their dates. */
    public boolean isDateBased() {
        return "activity".equalsIgnoreCase(type);
    }

    public boolean isTourBased() {
        return "tour".equalsIgnoreCase(type);
    }

    /** A subject whose places carry tags: its list is filtered by tags, not by categories. */
    public boolean isSubjectBased() {
        return tagCount > 0;
    }

    /** Dated subjects can be sorted by date even with a single sort key. */
    public boolean isSortableType() {
        return isDateBased();
    }

    /** The list can be filtered by tags. */
    public boolean isFilterEnabled() {
        return tagCount > 0;
    }

    /** Neither categories nor tags to filter by. */
    public boolean isUnfiltered() {
        return categoryCount <= 1 && tagCount <= 0;
    }

    /** Whether the default sort is by date (GuideUtils.getSortField's second argument). */
    public boolean getDefaultSort() {
        return isDateBased();
    }
}
