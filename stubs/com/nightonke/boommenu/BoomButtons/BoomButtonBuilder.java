/*
 * Stand-in for com.nightonke.boommenu.BoomButtons.BoomButtonBuilder of BoomMenu (com.nightonke:boommenu) as
 * changed by the app, which no registry serves. Plain stand-in: the menu keeps its buttons and listener;
 * there is no boom animation.
 */
package com.nightonke.boommenu.BoomButtons;

import android.graphics.Typeface;

/** What a boom button shows: an icon glyph in a typeface, colours and a label. */
public abstract class BoomButtonBuilder {
    public String iconText;
    public Typeface iconTypeface;
    public int buttonId;
    public int iconSize;
    public int normalColor;
    public int highlightedColor;
    public int normalTextRes;

    public BoomButtonBuilder normalColor(int color) {
        normalColor = color;
        return this;
    }

    public BoomButtonBuilder highlightedColor(int color) {
        highlightedColor = color;
        return this;
    }

    public BoomButtonBuilder normalTextRes(int textRes) {
        normalTextRes = textRes;
        return this;
    }
}
