/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
