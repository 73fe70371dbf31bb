/*
 * Stand-in for androidx.renderscript.RenderScript, which no registry serves.
 * androidx.renderscript (support-mode RenderScript, made by the build tools, not a Maven artifact).
 * The blur is done in plain Java.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
