/*
 * Stand-in for com.nightonke.boommenu.BoomButtons.BoomButton (obfuscated as boommenu.b.a_2) of BoomMenu
 * (com.nightonke:boommenu) as changed by the app, which no registry serves. Plain stand-in: the menu keeps
 * its buttons and listener; there is no boom animation.
 */
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.FrameLayout;

/** A button of the open menu; its view id is the builder's buttonId. */
public class BoomButton extends FrameLayout {
    public BoomButton(Context context, BoomButtonBuilder builder) {
        super(context);
        setId(builder.buttonId);
    }
}
