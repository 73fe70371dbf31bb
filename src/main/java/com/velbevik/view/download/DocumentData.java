package com.velbevik.view.download;

/**
 * A document as one viewer shows it: its title, viewer type (see DocumentItem.typeOf), local file
 * name and directory, address, and for a card the data of its photos.
 */
public class DocumentData {
    public String title;
    public int type;
    public String imageFileName;
    public String path;
    public String url;
    public boolean front;
    public boolean encrypted;
    /** The card data loaded for an encrypted document, handed to the two-photo viewer. */
    public String blobData;
}
