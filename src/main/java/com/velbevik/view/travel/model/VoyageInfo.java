package com.velbevik.view.travel.model;

/**
 * Header data of the trips screen: the traveller's name, the agency group logo or name, and the
 * countdown to the next voyage. Empty fields are not shown.
 */
public final class VoyageInfo {

    public String userName;
    public String logoFileName;
    public String logoUrl;
    public String groupName;
    public String timeLeftText;
}
