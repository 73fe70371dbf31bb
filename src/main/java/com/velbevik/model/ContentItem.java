package com.velbevik.model;

import com.velbevik.guides.R;

/**
 * Parts of a point of interest's details that can be reported as wrong. content is the string id
 * of the report category; it comes back as the action id of the text dialog.
 */
public enum ContentItem {
    TRANSPORT_INFOS(R.string.Transport),
    OPENING_HOURS(R.string.Opening_Hours),
    PRICING_INFOS(R.string.Prices),
    CONTACT_INFOS(R.string.Address___Contact);

    public final int content;

    ContentItem(int content) {
        this.content = content;
    }
}
