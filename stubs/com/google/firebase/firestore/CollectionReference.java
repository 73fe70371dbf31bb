/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
    }

    public Task<DocumentReference> add(Object data) {
        return Tasks.forException(FirebaseFirestore.unavailable());
    }
}
