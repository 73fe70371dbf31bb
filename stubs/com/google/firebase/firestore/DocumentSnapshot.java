/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

/** Only the server makes snapshots. */
public abstract class DocumentSnapshot {
    public abstract String getId();

    public abstract boolean exists();

    public abstract Object get(String field);

    public abstract <T> T toObject(Class<T> valueType);
}
