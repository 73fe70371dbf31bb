package com.velbevik.view.fragment.chat.data.documents;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.view.fragment.chat.ui.model.ChatMessage;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Firestore document of a chat thread (apps/mtrip_guides/threads/{id}). users maps each
 * participant uid to its state: "active", "lastReadMessage".
 */
public class ThreadDoc {

    public String voyageID;
    public String displayName;
    /**
     * "wall" for a group wall, otherwise a conversation between two travellers.
     */
    public String type;
    public String lastCreatedMessage;
    public Date updatedAt;
    public Map<String, Map<String, Object>> users;

    public ThreadDoc() {
    }

    /**
     * Records the last message the user has read in the thread.
     */
    public static void updateReadStatus(String threadId, String userId, ChatMessage message, FirebaseFirestore db) {
        db.document(String.format("apps/mtrip_guides/threads/%s", threadId))
                .update(Collections.<String, Object>singletonMap("users." + userId + ".lastReadMessage", message.id));
    }

    /**
     * Records the message just sent by the user as the thread's last message.
     */
    public static void updateLastCreatedMessage(String messageId, String userId, String threadId, FirebaseFirestore db) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("lastCreatedMessage", messageId);
        fields.put("updatedAt", new Date());
        fields.put("users." + userId + ".lastReadMessage", messageId);
        db.document(String.format("apps/mtrip_guides/threads/%s", threadId)).update(fields);
    }
}
