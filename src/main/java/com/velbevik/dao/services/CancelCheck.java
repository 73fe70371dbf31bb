package com.velbevik.dao.services;

/**
 * Polled by long imports between items; they stop once isRunning turns false.
 */
public interface CancelCheck {

    boolean isRunning();

}
