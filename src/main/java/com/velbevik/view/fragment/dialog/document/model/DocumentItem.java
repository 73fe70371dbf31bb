package com.velbevik.view.fragment.dialog.document.model;

import java.util.Locale;

/**
 * One trip document of the local document index: its server id (negative for a document created
 * on the device), its names and where its file lies. The type, read from the address, picks the
 * viewer: 1 photo, 2 text, 3 PDF, 4 web page, 11 card with front and back photos, 0 other.
 */
public class DocumentItem {
    public final int id;
    public String name;
    public String description;
    public String fileName;
    public String absolutePath;
    public String directory;
    public String url;
    public int type;
    public int segmentId;
    public int userId;
    public int creatorId;
    public int position;
    public int tripId;
    public int index;

    public DocumentItem(int id) {
        this.id = id;
    }

    /**
     * The viewer type of a document from the extension of its address or path, e.g.
     * "mtrip:local/ticket.pdf" gives 3; 0 when there is none or it is unknown.
     */
    public static int typeOf(String address) {
        if (address == null) {
            return 0;
        }
        String path = address.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")
                || path.endsWith(".bmp") || path.endsWith(".webp")) {
            return 1;
        }
        if (path.endsWith(".txt")) {
            return 2;
        }
        if (path.endsWith(".pdf")) {
            return 3;
        }
        if (path.endsWith(".html") || path.endsWith(".htm")) {
            return 4;
        }
        if (path.endsWith(".json") || path.endsWith(".emjpg")) { // the virtual card's two sides (AppUtils.getMimeType: image/emjpg)
            return 11;
        }
        return 0;
    }
}
