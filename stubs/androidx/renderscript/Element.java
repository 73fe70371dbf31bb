/*
 * Stand-in for androidx.renderscript.Element, which no registry serves.
 * androidx.renderscript (support-mode RenderScript, made by the build tools, not a Maven artifact).
 * The blur is done in plain Java.
 */
package androidx.renderscript;

public class Element {
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
