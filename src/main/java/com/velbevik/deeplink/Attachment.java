/*
 * Mutable holder of an attachment's url and title plus cached and hidden flags.
 */
package com.velbevik.deeplink;

public final class Attachment {
    public boolean cached;
    public String url;
    public String title;
    public boolean hidden = false;
}
