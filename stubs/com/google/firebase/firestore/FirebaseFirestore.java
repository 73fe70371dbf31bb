/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    static final ListenerRegistration NO_REGISTRATION = new ListenerRegistration() {
        @Override
        public void remove() {
        }
    };

    static FirebaseFirestoreException unavailable() {
        return new FirebaseFirestoreException("No Firestore server", FirebaseFirestoreException.Code.UNAVAILABLE);
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }
}
