/*
 * Holds fixed settings: the AWS region US_EAST_1 and a five-element default vector.
 */
package com.velbevik.config;

import com.amazonaws.regions.Regions;

public final class RegionConfig {

    public static final Regions region = Regions.US_EAST_1;
    public static final double[] defaultVector = new double[] { 0, 0, 0, 0, 1 };
}
