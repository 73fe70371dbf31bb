/*
 * Stand-in for com.google.firebase.firestore.Query (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final String path;

    Query(String path) {
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        return this;
    }

    public Query orderBy(String field, Direction direction) {
        return this;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forException(FirebaseFirestore.unavailable());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.NO_REGISTRATION;
    }
}
