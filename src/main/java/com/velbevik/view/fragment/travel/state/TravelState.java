/*
 * Plain mutable holder for a position, a selected flag and an article.
 */
package com.velbevik.view.fragment.travel.state;

import com.velbevik.poi.Article;

public final class TravelState {

    public int position = 0;
    public boolean selected;
    public Article info;
}
