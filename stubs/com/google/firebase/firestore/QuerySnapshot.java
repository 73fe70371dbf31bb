/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): a query's documents and what changed since the last one.
 */
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
