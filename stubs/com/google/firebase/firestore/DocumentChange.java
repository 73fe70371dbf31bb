/*
 * Stand-in for com.google.firebase.firestore.DocumentChange (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): one document added to, changed in or removed from a
 * query's result.
 */
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type {
        ADDED, MODIFIED, REMOVED
    }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }
}
