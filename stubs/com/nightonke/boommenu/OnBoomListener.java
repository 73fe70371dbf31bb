/*
 * Stand-in for com.nightonke.boommenu.OnBoomListener (obfuscated as boommenu.d_2) of BoomMenu
 * (com.nightonke:boommenu) as changed by the app, which no registry serves. Plain stand-in: the menu keeps
 * its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu;

import com.nightonke.boommenu.BoomButtons.BoomButton;

public interface OnBoomListener {
    void onClicked(BoomButton boomButton);
}
