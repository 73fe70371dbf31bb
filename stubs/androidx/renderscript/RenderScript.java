/*
 * Stand-in for androidx.renderscript.RenderScript of support-mode RenderScript, which the build tools make
 * and no registry serves. The blur is done in plain Java.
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
