package com.velbevik.model;

/**
 * What a step of a route asks the traveller to do.
 */
public enum TurnType {
    HEAD,
    CONTINUE,
    RIGHT,
    LEFT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    ENTER,
    EXIT,
    STOP,
    TAKEMETRO,
    TRANSIT
}
