/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth), which no registry serves.
 * Plain stand-in for a sign-in service: nobody is signed in and sign-in fails.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
