/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

import java.util.List;

/** Only the server makes snapshots. */
public abstract class QuerySnapshot {
    public abstract List<DocumentChange> getDocumentChanges();

    public abstract List<DocumentSnapshot> getDocuments();
}
