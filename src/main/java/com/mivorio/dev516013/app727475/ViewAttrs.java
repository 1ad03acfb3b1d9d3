package com.mivorio.dev516013.app727475;

/**
 * The styleable attribute arrays of the custom views (one attribute each, so the arrays are sorted).
 */
final class ViewAttrs {
    static final class styleable {
        /** Index 0: slideDuration, an integer in ms (default 300). */
        static final int[] SlidingPanel = { R.attr.slideDuration };
        /** Index 0: imageTintColor, a colour or a colour state list. */
        static final int[] TintableImageView = { R.attr.imageTintColor };
    }

    private ViewAttrs() {
    }
}
