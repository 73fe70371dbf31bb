package com.velbevik;

/**
 * A job whose downloads can be cancelled: HttpDownloader sends its requests through the shared,
 * cancellable client only when isCancellable is true.
 */
public interface Cancellable {

    boolean isCancellable();
}
