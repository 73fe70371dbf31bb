/*
 * Stand-in for com.google.firebase.firestore.ServerTimestamp (firebase-firestore), which no registry serves.
 * Part of the in-memory store (see FirebaseFirestore), which has no server.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Date field the server fills with its own time. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}
