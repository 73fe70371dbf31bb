/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore), which no registry serves.
 * Plain stand-in: there is no Firestore server, so reads and writes fail with UNAVAILABLE and
 * snapshot listeners are never called.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        UNAVAILABLE
    }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
