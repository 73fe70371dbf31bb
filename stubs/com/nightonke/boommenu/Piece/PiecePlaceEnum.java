/*
 * Stand-in for com.nightonke.boommenu.Piece.PiecePlaceEnum (obfuscated as boommenu.c.d_2) of BoomMenu
 * (com.nightonke:boommenu) as changed by the app, which no registry serves. Plain stand-in: the menu keeps
 * its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    DOT_1, DOT_2_1, DOT_3_1, DOT_4_1, DOT_5_1
}
