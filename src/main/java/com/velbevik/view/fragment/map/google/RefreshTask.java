/*
 * Posted with a delay by showDate; when run, it reloads the journal fragment's markers.
 */
package com.velbevik.view.fragment.map.google;

final class RefreshTask implements Runnable
{
    private final JournalMapFragment fragment;

    public RefreshTask(JournalMapFragment fragment)
    {
        this.fragment = fragment;
    }

   @Override
    public final void run() { fragment.reloadMarkers(); }
}
