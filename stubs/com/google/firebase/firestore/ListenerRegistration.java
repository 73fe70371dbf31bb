/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore), which has no server.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
