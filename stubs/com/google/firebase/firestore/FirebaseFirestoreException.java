/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore): an update of a document that is not there fails with
 * NOT_FOUND.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        NOT_FOUND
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
