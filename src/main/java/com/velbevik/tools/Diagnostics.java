package com.velbevik.tools;

/**
 * Marks a traced section of code. The tracing the app once did here is not part of this source,
 * so a marker records nothing; the variants only keep the call forms used across the app.
 */
public final class Diagnostics {

    public Diagnostics() {
    }

    public Diagnostics(int tag) {
    }
}
