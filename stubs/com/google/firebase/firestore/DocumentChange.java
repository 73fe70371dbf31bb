/*
 * Stand-in for com.google.firebase.firestore.DocumentChange (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

/** Only the server makes changes. */
public abstract class DocumentChange {
    public enum Type {
        ADDED, MODIFIED, REMOVED
    }

    public abstract Type getType();

    public abstract DocumentSnapshot getDocument();
}
