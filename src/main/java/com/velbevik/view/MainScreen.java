package com.velbevik.view;

/**
 * Marks the app's main screens (BaseMainMtripActivity); it declares no members to implement. A
 * place saved, or a trip visit added or removed, is reported to analytics only when one is passed.
 */
public interface MainScreen
{
}
