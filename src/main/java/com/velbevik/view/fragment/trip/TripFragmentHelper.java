/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.velbevik.view.fragment.trip;

public final class TripFragmentHelper {
}
