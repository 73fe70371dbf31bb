package com.velbevik.tasks;

/**
 * Has no members; the background task in this package is BackgroundTasks$1.
 */
public final class BackgroundTasks {
}
