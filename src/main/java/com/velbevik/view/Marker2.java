package com.velbevik.view;

/**
 * Marker interface: it declares no members to implement.
 */
public interface Marker2
{
}
