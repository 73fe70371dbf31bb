package com.velbevik.view.fragment.chat.ui.model;

import com.velbevik.view.fragment.chat.data.documents.MessageDoc;

import java.util.Date;

/**
 * A message shown in the conversation.
 */
public class ChatMessage {

    public final String id;
    public final String text;
    public final int type;
    public final String creatorID;
    public final boolean delivered;
    public final Date createdAt;

    public ChatMessage(String id, MessageDoc doc) {
        this.id = id;
        this.text = doc.text;
        this.type = doc.type;
        this.creatorID = doc.creatorID;
        this.delivered = doc.delivered;
        this.createdAt = doc.createdAt;
    }

    /** The same message is the same document: the conversation finds a changed or removed one by its id. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ChatMessage && id.equals(((ChatMessage) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
