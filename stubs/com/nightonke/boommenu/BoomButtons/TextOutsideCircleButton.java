/*
 * Stand-in for com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton (obfuscated as boommenu.b.l) of
 * BoomMenu (com.nightonke:boommenu) as changed by the app, which no registry serves. Plain stand-in: the menu
 * keeps its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu.BoomButtons;

public class TextOutsideCircleButton {
    public static class Builder extends BoomButtonBuilder {
    }
}
