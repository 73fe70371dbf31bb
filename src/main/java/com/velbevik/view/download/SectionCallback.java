package com.velbevik.view.download;

/**
 * A section of a POI page: onResult hands it the value it shows, onFinished releases it.
 */
public interface SectionCallback<T>
{
    void onFinished();
    
    void onResult(final T p0);
}
