/*
 * Stand-in for com.nightonke.boommenu.OnBoomListener (obfuscated as boommenu.d_2), which no registry serves.
 * BoomMenu (com.nightonke:boommenu), as changed by the app. Plain stand-in: the menu keeps its
 * buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu;

import com.nightonke.boommenu.BoomButtons.BoomButton;

public interface OnBoomListener {
    void onClicked(BoomButton boomButton);
}
