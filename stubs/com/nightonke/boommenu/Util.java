/*
 * Stand-in for com.nightonke.boommenu.Util of BoomMenu (com.nightonke:boommenu) as changed by the app, which
 * no registry serves. Plain stand-in: the menu keeps its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu;

import android.content.res.Resources;

public class Util {
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
