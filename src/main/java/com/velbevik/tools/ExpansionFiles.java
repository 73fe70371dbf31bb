package com.velbevik.tools;

import com.velbevik.poi.Flags;

/**
 * APK expansion files shipped with the app: main or patch (enabled) and version code (count).
 * This build ships none.
 */
public final class ExpansionFiles {

    public static final Flags[] files = new Flags[0];

    private ExpansionFiles() {
    }
}
