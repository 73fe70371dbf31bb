/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth), which no registry serves.
 * Plain stand-in for a sign-in service: nobody is signed in and sign-in fails.
 */
package com.google.firebase.auth;

/** Only the sign-in service makes users. */
public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract boolean isAnonymous();
}
