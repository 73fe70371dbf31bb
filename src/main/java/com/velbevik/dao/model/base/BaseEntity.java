package com.velbevik.dao.model.base;

import java.util.Date;

/**
 * A voyage as received from the voyage list and kept in ZVOYAGE: ids, name, dates and the
 * user's role in it.
 */
public class BaseEntity {
    public int id;
    public String name;
    public int groupId;
    public String firstGuideSku;
    public String travelHeaderUrl;
    /**
     * Start and end date; either slot may be null.
     */
    public Date[] dates;
    public String voyageType;
    public int creatorId;
    public String role;
    public String travelers;
    /**
     * The voyage object as received.
     */
    public String json;
    public String details;
    public String accessLevel;
}
