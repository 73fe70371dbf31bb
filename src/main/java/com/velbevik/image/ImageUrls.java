/*
 * Builds a CDN image URL from a sharing id and a path, percent-encoding the path byte by byte.
 */
package com.velbevik.image;

import com.velbevik.tools.StringUtils;

/**
 * Static helpers for building CDN image URLs.
 */
public final class ImageUrls {

    /**
     * Builds the CDN URL for an image of <code>sharingId</code> at <code>path</code>.
     */
    public static String buildImageUrl(int sharingId, String path) {
        return "https://cdn.photohost.example/img/" + sharingId + "/original/" + encodePath(path);
    }

    public static String encodePath(String path) {
        try {
            if (StringUtils.isEmpty(path)) {
                return "";
            }
            // Encoding works on UTF-8 bytes, so a character outside ASCII becomes several %XX
            // escapes; a path that StringUtils.isEmpty accepts gives an empty string.
            final byte[] bytes = path.getBytes("UTF-8");
            final StringBuilder sb = new StringBuilder(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i];
                // Java bytes are signed, so a byte of -61 becomes 195 and is later written as %C3.
                if (b < 0) {
                    b += 256;
                }
                // Printable ASCII passes through except the listed bytes; control bytes and bytes
                // above 0x7e are escaped as two uppercase hex digits.
                if (b > 0x20 && b < 0x7f
                        && b != 0x22 && b != 0x25 && b != 0x3c && b != 0x3e
                        && b != 0x20 && b != 0x5b && b != 0x5c && b != 0x5d
                        && b != 0x5e && b != 0x60 && b != 0x7b && b != 0x7c && b != 0x7d) {
                    sb.append((char) b);
                } else {
                    sb.append(String.format("%%%02X", b));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return path;
        }
    }
}
