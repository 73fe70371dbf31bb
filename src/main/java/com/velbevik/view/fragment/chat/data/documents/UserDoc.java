package com.velbevik.view.fragment.chat.data.documents;

/**
 * Firestore document of a chat user (apps/mtrip_guides/users/{uid}).
 */
public class UserDoc {

    public String userName;

    public UserDoc() {
    }
}
