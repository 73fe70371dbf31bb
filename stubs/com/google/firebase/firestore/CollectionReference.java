/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): adds documents under a generated id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore store, String path) {
        super(store, path);
    }

    /** Stores a map, or an object's public fields, as a new document with a random 20-character id. */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        DocumentReference document = store.document(path + "/" + id);
        store.write(document.path, data);
        return FirebaseFirestore.complete(document, null);
    }
}
