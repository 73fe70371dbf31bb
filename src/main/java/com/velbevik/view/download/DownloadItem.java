/*
 * Holds one download entry's title, url, size and flags, filled either from explicit values or by
 * copying fields from a SubjectItem.
 */
package com.velbevik.view.download;

import com.velbevik.poi.SubjectItem;

public class DownloadItem
{
    public int limit;
    public boolean enabled;
    public boolean cached;
    public int size;
    public String title;
    public String url;
    public int offset;
    
    public DownloadItem(final String title, final String url, final int size) {
        this(title, url, size, true);
    }
    
    public DownloadItem(final String title, final String url, final int size, final boolean b) {
        this(title, url, size, b, (byte)0);
    }
    
    private DownloadItem(final String title, final String url, final int size, final boolean enabled, final byte b) {
        super();
        this.title = title;
        this.url = url;
        this.size = size;
        this.enabled = enabled;
        // Explicitly built items start with offset and limit at -1 and cached false.
        this.offset = -1;
        this.cached = false;
        this.limit = -1;
    }
    
    /**
     * The delegated constructor sets cached to true, so the argument here replaces it, even when
     * subjectItem is null.
     */
    public DownloadItem(final boolean b, final SubjectItem subjectItem, final boolean cached) {
        this(b, subjectItem);
        this.cached = cached;
    }
    
    public DownloadItem(final boolean b, final SubjectItem subjectItem) {
        super();
        // A null subjectItem leaves every field at its Java default, so offset and limit are 0
        // here rather than -1, and title and url stay null.
        if (subjectItem == null) {
            return;
        }
        this.title = subjectItem.symbol;
        this.url = subjectItem.name;
        this.size = subjectItem.subjectId;
        this.enabled = b;
        this.offset = subjectItem.color;
        this.cached = true;
        this.limit = subjectItem.secondaryColor;
    }
}
