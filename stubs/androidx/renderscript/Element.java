/*
 * Stand-in for androidx.renderscript.Element of support-mode RenderScript, which the build tools make and no
 * registry serves. The blur is done in plain Java.
 */
package androidx.renderscript;

public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
