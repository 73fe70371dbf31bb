/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): reads, updates and watches the document at its path.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore store;
    final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.complete(new DocumentSnapshot(getId(), store.read(path)), null);
    }

    /** Fails with NOT_FOUND when there is no document, as Firestore's update does. */
    public Task<Void> update(Map<String, Object> data) {
        return store.update(path, data) ? FirebaseFirestore.complete(null, null)
                : FirebaseFirestore.complete(null, new FirebaseFirestoreException("No document to update: " + path,
                FirebaseFirestoreException.Code.NOT_FOUND));
    }

    /** Called with the document as it is, then each time a write changes it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Object[] shown = {new Object()};
        return store.watch(() -> {
            Map<String, Object> data = store.read(path);
            if (!Objects.equals(shown[0], data)) {
                shown[0] = data;
                listener.onEvent(new DocumentSnapshot(getId(), data), null);
            }
        });
    }
}
