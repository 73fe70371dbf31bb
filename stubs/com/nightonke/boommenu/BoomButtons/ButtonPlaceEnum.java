/*
 * Stand-in for com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum (obfuscated as boommenu.b.e_2) of BoomMenu
 * (com.nightonke:boommenu) as changed by the app, which no registry serves. Plain stand-in: the menu keeps
 * its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    SC_1, SC_2_1, SC_3_1, SC_4_2, SC_5_3
}
