package com.velbevik.view.fragment.chat.data.documents;

import java.util.Date;

/**
 * Firestore document of a chat message (apps/mtrip_guides/threads/{thread}/messages/{id}).
 */
public class MessageDoc {

    public String text;
    /**
     * 0 for a text message.
     */
    public int type;
    public String creatorID;
    public boolean delivered;
    public Date createdAt;

    public MessageDoc() {
    }
}
