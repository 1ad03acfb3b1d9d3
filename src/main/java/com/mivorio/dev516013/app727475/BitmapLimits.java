/*
 * Process-wide bitmap size limits kept in two mutable static fields that start at 2048 each until
 * a recorded value replaces them.
 */
package com.mivorio.dev516013.app727475;

/**
 * The largest bitmap the hardware canvas takes, recorded by MaxTextureSizeLinearLayout from its
 * first hardware-accelerated draw.
 */
public final class BitmapLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private BitmapLimits() {
    }
}
