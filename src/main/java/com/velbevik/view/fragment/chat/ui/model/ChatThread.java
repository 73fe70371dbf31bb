package com.velbevik.view.fragment.chat.ui.model;

import com.velbevik.view.fragment.chat.data.documents.ThreadDoc;

import java.util.Map;

/**
 * The conversation shown on the chat screen.
 */
public class ChatThread {

    public final String threadId;
    /**
     * True for a thread created on this device and not yet stored.
     */
    public final boolean local;
    public final String voyageID;
    public final String displayName;
    public final Map<String, Map<String, Object>> users;
    private final String type;

    public ChatThread(String threadId, boolean local, ThreadDoc doc) {
        this.threadId = threadId;
        this.local = local;
        this.voyageID = doc != null ? doc.voyageID : null;
        this.displayName = doc != null ? doc.displayName : null;
        this.users = doc != null ? doc.users : null;
        this.type = doc != null ? doc.type : null;
    }

    public boolean isWall() {
        return "wall".equalsIgnoreCase(type);
    }
}
