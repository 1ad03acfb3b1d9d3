/*
 * Int constants 1 to 4 for the moment an action runs relative to an interstitial ad. The private
 * constructor keeps the holder class from being instantiated.
 */
package com.mivorio.dev516013.app727475;

/**
 * When an interstitial helper runs the action it was given (compared with its getState()).
 */
public final class InterstitialState {

    /** The action runs at once, before the ad. */
    public static final int ACTION_BEFORE_AD = 1;
    /** The action runs at once, after the ad is shown. */
    public static final int ACTION_AFTER_SHOW = 2;
    /** The action runs when the ad closes, whether dismissed or not. */
    public static final int ACTION_ON_CLOSE = 3;
    /** The action runs when the ad is closed or dismissed. */
    public static final int ACTION_ON_DISMISS = 4;

    private InterstitialState() {
    }
}
