/*
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur of support-mode RenderScript, which the build tools
 * make and no registry serves. The blur is done in plain Java.
 */
package androidx.renderscript;

/** A box blur of each colour channel over (2 * radius + 1) pixels, across then down. */
public class ScriptIntrinsicBlur {
    private Allocation input;
    private int radius = 5;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        this.radius = Math.max(1, Math.round(radius));
    }

    public void forEach(Allocation out) {
        int w = input.width;
        int h = input.height;
        int[] across = new int[w * h];
        pass(input.pixels, across, w, h, 1, w);
        pass(across, out.pixels, h, w, w, 1);
    }

    /** Blurs lines of length n; step moves along a line, lineStep from one line to the next. */
    private void pass(int[] src, int[] dst, int n, int lines, int lineStep, int step) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(n - 1, i + radius); k++) {
                    int p = src[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                dst[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
