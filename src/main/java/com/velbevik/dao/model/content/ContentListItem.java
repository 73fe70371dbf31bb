package com.velbevik.dao.model.content;

/**
 * One downloadable item of a guide's content list (a POI picture): its id and download URL.
 */
public class ContentListItem {

    public int id;

    public String url;

    @Override
    public String toString() {
        return id + " " + url;
    }
}
