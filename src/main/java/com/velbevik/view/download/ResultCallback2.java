package com.velbevik.view.download;

/**
 * Receives a value through onResult and a separate completion signal through onFinished.
 */
public interface ResultCallback2<T>
{
    void onFinished();
    
    void onResult(final T p0);
}
